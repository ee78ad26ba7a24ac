/*
 * Drives LiveService through Robolectric. Each test starts it with a PLAY intent, either directly
 * or from MainActivity's button, then waits on its static status and title while background work
 * posts back. It then checks how the service stops, pauses, fails and reconnects. The status,
 * title and state are static and outlive a test, so reset puts them back and refills the site
 * folder before each test. ShadowMediaPlayer decides whether and when a source prepares, and
 * idling the main looper by exact millisecond counts pins the service's timers to their edges.
 */
package com.brivonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {
    /**
     * Robolectric's application, used to build intents and to reach the shadowed notification and
     * audio managers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A status left by an earlier test could let play() return at once on stale text, so state and
     * status are set back first; playable(0) then makes every source prepare with no delay.
     */
    @Before public void reset() throws Exception {
        Stand.site();
        LiveService.state = 0;
        LiveService.status = "Prêt à écouter";
        playable(0);
    }

    /**
     * Every data source reports a duration of 86,400,000 ms (24 h) and the given preparation
     * delay; a delay of -1 makes preparation never complete.
     */
    private static void playable(int preparation) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, preparation));
    }

    /**
     * Starts a fresh service with a PLAY intent as start id 1 and blocks, up to Stand.until's
     * limit, until status equals the expected text exactly.
     */
    private ServiceController<LiveService> play(String until) throws Exception {
        ServiceController<LiveService> service = Robolectric.buildService(LiveService.class,
                new Intent(app, LiveService.class).setAction(LiveService.PLAY)).create().startCommand(0, 1);
        Stand.until(() -> until.equals(LiveService.status));
        return service;
    }

    /**
     * Notification id 75 as held by the shadow NotificationManager; null when nothing was posted
     * under it.
     */
    private Notification notice() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(75);
    }

    @Test public void playButtonGoesLiveWithNotificationAndStopEndsIt() throws Exception {
        MainActivity activity = Stand.open();
        Stand.find(activity, "Écouter le direct").performClick();
        // The click only queues the start intent and Robolectric runs no service by itself, so the
        // queued intent is taken and the service is built from it.
        ServiceController<LiveService> service = Robolectric.buildService(LiveService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Stand.until(() -> "Sunset Groove – Live Mix".equals(LiveService.title) && "En direct".equals(LiveService.status));
        Notification notice = notice();
        assertEquals("Sunset Groove – Live Mix", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_radio_note, notice.getSmallIcon().getResId());
        assertEquals("Arrêter", notice.actions[0].title);
        // A second PLAY while live leaves the status at "En direct", so a repeated start does not
        // knock playback back to connecting.
        service.startCommand(0, 2);
        assertEquals("En direct", LiveService.status);
        // Runs 850 ms of posted main-thread work, as Stand.open does, before the stop label is
        // looked up.
        ShadowLooper.idleMainLooper(850, TimeUnit.MILLISECONDS);
        Stand.find(activity, "Arrêter le direct").performClick();
        // The stop click queues another start of the same service; delivered as start id 3, it
        // must end playback and make the service stop itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals("Écoute arrêtée", LiveService.status);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void notificationNullIntentSessionAndFocusLossEachStop() throws Exception {
        ServiceController<LiveService> service = play("En direct");
        // The notification's first action wraps a service intent, and its saved intent is replayed
        // as a tap would send it.
        Intent stop = shadowOf(notice().actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(0, LiveService.state);
        service = play("En direct");
        // Called directly with a null intent, which must also end playback.
        service.get().onStartCommand(null, 0, 2);
        assertEquals("Écoute arrêtée", LiveService.status);
        service = play("En direct");
        MediaSession session = ReflectionHelpers.getField(service.get(), "session");
        // The session field is private, and the framework session keeps the registered callback
        // inside a wrapper, so two reflective reads reach the callback the service set.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        callback.onPause();
        assertEquals("Écoute en pause", LiveService.status);
        play("En direct");
        // Reports a permanent focus loss through the listener of the last focus request the
        // service made.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Stand.until(() -> "Écoute interrompue".equals(LiveService.status));
    }

    @Test public void failuresEndWithTheirStatus() throws Exception {
        // With content.json reduced to {}, the start ends on "Flux indisponible. Réessaie.";
        // site() then restores the files.
        Stand.write("content.json", "{}");
        play("Flux indisponible. Réessaie.");
        Stand.site();
        // Refusing the next focus request makes the start end on the busy-audio status.
        shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play("Audio occupé. Réessaie.");
        // An action other than PLAY is ignored, and the service stops itself.
        ServiceController<LiveService> ignored = Robolectric.buildService(LiveService.class,
                new Intent(app, LiveService.class).setAction("other")).create().startCommand(0, 1);
        assertTrue(shadowOf(ignored.get()).isStoppedBySelf());
    }

    @Test public void playerErrorsRetryTwiceThenGiveUp() throws Exception {
        // Every prepare of the live stream address throws, so playback never succeeds and the
        // service goes through its retries.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://sunsetwaves.example/live.wav"), new IOException("down"));
        play("Reconnexion au direct…");
        // Still reconnecting after 7,499 ms of main-looper time; the next millisecond, 7,500 ms in
        // total, brings the give-up status.
        ShadowLooper.idleMainLooper(7499, TimeUnit.MILLISECONDS);
        assertEquals("Reconnexion au direct…", LiveService.status);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("Direct indisponible. Réessaie.", LiveService.status);
    }

    @Test public void eachDropAfterLivePlayReconnects() throws Exception {
        ServiceController<LiveService> service = play("En direct");
        for (int drop = 0; drop < 3; drop++) {
            // Read again on each pass, so the error reaches whatever player the service holds
            // after the previous reconnect.
            MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
            // A server-died error after going live shows the reconnect status at once, and 5,000
            // ms later the service is live again. All three drops in a row reconnect, whereas
            // failures before going live give up.
            shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            assertEquals("Reconnexion au direct…", LiveService.status);
            ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
            Stand.until(() -> "En direct".equals(LiveService.status));
        }
    }

    @Test public void aHangingConnectionTimesOutAfterFifteenSeconds() throws Exception {
        // A preparation delay of -1 makes prepare never complete, so the connection hangs.
        playable(-1);
        play("Connexion au direct…");
        // The title arrives from the site while still connecting; waiting for it lets that
        // background work settle before timed idling starts.
        Stand.until(() -> "Sunset Groove – Live Mix".equals(LiveService.title));
        // Still connecting at 14,999 ms; the 15,000th ms trips the connect timeout and hands over
        // to reconnecting.
        ShadowLooper.idleMainLooper(14999, TimeUnit.MILLISECONDS);
        assertEquals("Connexion au direct…", LiveService.status);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("Reconnexion au direct…", LiveService.status);
    }
}
