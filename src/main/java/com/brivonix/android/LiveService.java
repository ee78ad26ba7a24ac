/*
 * Plays a live radio stream as a foreground service, driven by PLAY and STOP intents and by
 * media-session and audio-focus callbacks. A PLAY fetches the stream address off the main thread,
 * then takes audio focus, starts a MediaPlayer and begins polling the current title. The static
 * state, status and title fields are shared with the rest of the app, and publish() mirrors them
 * into the session and the notification. A generation counter, bumped on each start and cleanup,
 * lets late background results and delayed retries recognise that they are stale and drop out.
 */
package com.brivonix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LiveService extends Service {
  static final String PLAY = "com.brivonix.android.PLAY";
  static final String STOP = "com.brivonix.android.STOP";
  /**
   * 0 means idle, 1 connecting or buffering, 2 playing; volatile because it is written on the main
   * thread and read from other threads and classes.
   */
  static volatile int state;
  static volatile String status = "Prêt à écouter";
  static volatile String title = "";
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final AudioAttributes attributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
  private AudioManager manager;
  private AudioFocusRequest focus;
  private MediaSession session;
  private MediaPlayer player;
  private boolean focused;
  // generation changes on every start and stop so that late callbacks can tell they are stale
  private int generation, retries;
  private String stream = "";

  /**
   * Posted 15 seconds after prepareAsync and cancelled once preparation succeeds or the player is
   * released, so it only fires for a connection that is still hanging.
   */
  private final Runnable failOnTimeout = () -> {
    if (state == 1) retry();
  };
  /**
   * Fetches the title on the io thread, then applies it on the main thread and reschedules itself
   * every 30 seconds, but only while its captured generation still matches and playback is not
   * stopped.
   */
  private final Runnable readTitle = new Runnable() {
    @Override public void run() {
      int gen = generation;
      if (state == 0) return;
      io.execute(() -> {
        String s = "";
        try { s = Radio.clean(Radio.fetch("now-playing").optString("title"), 220); } catch (Exception ignored) {}
        String value = s;
        handler.post(() -> {
          if (gen != generation || state == 0) return;
          title = value;
          publish();
          handler.postDelayed(this, 30000);
        });
      });
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("live", "Lecture radio", NotificationManager.IMPORTANCE_LOW));
    manager = getSystemService(AudioManager.class);
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes).setOnAudioFocusChangeListener(change -> {
          // Any loss of focus, even a transient one, ends the session instead of pausing; ducking
          // drops the volume to 20% and a regained focus restores it.
          if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            finish("Écoute interrompue");
          } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && player != null) {
            player.setVolume(.2f, .2f);
          } else if (change == AudioManager.AUDIOFOCUS_GAIN && player != null) {
            player.setVolume(1, 1);
          }
        }, handler).build();
    session = new MediaSession(this, "BrivoNix");
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPause() { finish("Écoute en pause"); }
      @Override public void onStop() { finish("Écoute arrêtée"); }
    }, handler);
    session.setSessionActivity(openApp());
    session.setActive(true);
  }

  PendingIntent openApp() {
    return PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Uses the same channel and id 75 as startForeground, so each publish() replaces the foreground
   * notification instead of adding a second one.
   */
  Notification notice() {
    Intent stop = new Intent(this, LiveService.class).setAction(STOP);
    PendingIntent stopIntent = PendingIntent.getService(this, 1, stop,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, "live")
        .setSmallIcon(R.drawable.ic_radio_note)
        .setContentTitle("Ibiza Beach Radio")
        .setContentText(title.isEmpty() ? status : title)
        .setContentIntent(openApp())
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .addAction(new Notification.Action.Builder(null, "Arrêter", stopIntent).build())
        .setStyle(new Notification.MediaStyle()
            .setMediaSession(session.getSessionToken())
            .setShowActionsInCompactView(0))
        .build();
  }

  void publish() {
    // Skipped once stopped, so a late callback cannot bring back a notification that finish()
    // removed.
    if (session == null || state == 0) return;
    session.setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title.isEmpty() ? "Ibiza Beach Radio" : title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "Ibiza Beach Radio").build());
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE)
        .setState(state == 2 ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_BUFFERING,
            PlaybackState.PLAYBACK_POSITION_UNKNOWN, state == 2 ? 1 : 0).build());
    getSystemService(NotificationManager.class).notify(75, notice());
  }

  @Override public int onStartCommand(Intent input, int flags, int start) {
    // A null intent, such as a system restart, is handled like STOP.
    String action = input == null ? STOP : input.getAction();
    if (STOP.equals(action)) { finish("Écoute arrêtée"); return START_NOT_STICKY; }
    if (!PLAY.equals(action)) { stopSelf(); return START_NOT_STICKY; }
    // A repeated PLAY while connecting or playing is ignored, so no second player starts.
    if (state != 0) return START_NOT_STICKY;
    state = 1; status = "Connexion au direct…"; title = ""; retries = 0;
    startForeground(75, notice());
    int gen = ++generation;
    io.execute(() -> {
      String s = "";
      // Any failure leaves the address empty, which the main-thread step below turns into a stop
      // with an error status.
      try { s = Radio.https(Radio.fetch("content").optString("stream"), false); } catch (Exception ignored) {}
      String value = s;
      handler.post(() -> {
        if (gen != generation || state == 0) return;
        if (value.isEmpty()) { finish("Flux indisponible. Réessaie."); return; }
        stream = value;
        focused = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!focused) { finish("Audio occupé. Réessaie."); return; }
        connect();
        handler.post(readTitle);
      });
    });
    return START_NOT_STICKY;
  }

  private void connect() {
    if (state == 0) return;
    // Releases the previous player first, which also cancels its pending timeout.
    releasePlayer();
    state = 1;
    // Retries is non-zero only when called from retry(), so the status tells a first connection
    // from a reconnection.
    status = retries == 0 ? "Connexion au direct…" : "Reconnexion au direct…";
    publish();
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(attributes);
      player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
      player.setOnPreparedListener(mp -> {
        // The player != mp check drops callbacks from a player that has since been released or
        // replaced.
        if (player != mp || state == 0) return;
        handler.removeCallbacks(failOnTimeout);
        try {
          mp.start();
          state = 2; status = "En direct"; retries = 0; publish();
        } catch (RuntimeException e) { retry(); }
      });
      // Returning true marks the error as handled, so the completion listener is not also called
      // and retry() runs once per failure.
      player.setOnErrorListener((mp, what, extra) -> { if (player == mp) retry(); return true; });
      player.setOnCompletionListener(mp -> { if (player == mp) retry(); });
      player.setDataSource(stream);
      player.prepareAsync();
      handler.postDelayed(failOnTimeout, 15000);
    } catch (Exception e) { retry(); }
  }

  private void retry() {
    if (state == 0) return;
    releasePlayer();
    // Allows two reconnections: with delays of 2500 and 5000 ms, the third failure in a row ends
    // playback. Retries is reset on a new PLAY and once playback starts.
    if (++retries > 2) { finish("Direct indisponible. Réessaie."); return; }
    state = 1; status = "Reconnexion au direct…"; publish();
    int gen = generation;
    handler.postDelayed(() -> { if (gen == generation && state != 0) connect(); }, retries * 2500L);
  }

  private void releasePlayer() {
    handler.removeCallbacks(failOnTimeout);
    // Clears player before releasing, so any callback from the old player fails its
    // player == mp check.
    MediaPlayer old = player; player = null;
    if (old != null) old.release();
  }

  private void finish(String value) { status = value; cleanup(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }

  private void cleanup() {
    // Bumping generation and clearing every handler callback stops readTitle, the timeout and any
    // pending reconnect from running after a stop.
    generation++;
    state = 0; title = ""; handler.removeCallbacksAndMessages(null); releasePlayer();
    if (focused) { manager.abandonAudioFocusRequest(focus); focused = false; }
  }

  /**
   * shutdownNow drops queued fetches; any result still posted back is ignored because cleanup
   * changed the generation.
   */
  @Override public void onDestroy() { cleanup(); io.shutdownNow(); session.release(); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
