/*
 * Builds the single-screen player interface in code and keeps it in step with a background
 * playback service and a remote API. A main-thread handler runs the tick runnable every 850 ms
 * while the activity is started. Each tick reads LiveService.state and LiveService.status to label
 * the play button and status line, updates the current show, and starts a refresh once 30 s have
 * passed since the last one. refresh fetches on the io thread and posts results back to the
 * handler, where content, zone and slots are replaced together and drawSchedule rebuilds the day
 * tabs and slot rows. Cover images download on a separate thread so they never queue behind API
 * calls.
 */
package com.brivonix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ARGB colours with full alpha; BG is also the text colour of primary buttons so it reads
     * against their PINK fill.
     */
    private static final int BG = 0xFF0F0B19;
    private static final int PANEL = 0xFF21172E;
    private static final int PINK = 0xFFFF4DC5;
    private static final int TEXT = 0xFFFFF5FB;
    private static final int MUTED = 0xFFCBBBD5;
    /**
     * Indexed 0 = Monday to 6 = Sunday, the same numbering as Radio.radioDay and the schedule's
     * day field; drawSchedule reads exactly seven entries.
     */
    private static final String[] DAYS = {"Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim"};

    /**
     * Every UI update and the tick loop run on this main-looper handler, and background work posts
     * its results back through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each executor has one thread, so refresh fetches run one at a time and image downloads run
     * one at a time, independently of each other.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService artworkIo = Executors.newSingleThreadExecutor();
    private TextView status;
    private TextView track;
    private TextView show;
    private TextView gridLabel;
    private Button play;
    private ImageView artwork;
    /**
     * Last requested artwork URL, used both to skip repeat loads and to discard a decoded bitmap
     * once a newer URL has been requested.
     */
    private String currentArtwork = "";
    private String currentTrack = "";
    private LinearLayout tabs;
    private LinearLayout grid;
    private LinearLayout card;
    private JSONObject content;
    /**
     * Replaced only together with content and zone in refresh, so the grid always matches the zone
     * shown in gridLabel.
     */
    private List<Radio.Slot> slots = Collections.emptyList();
    private ZoneId zone = ZoneId.of("Europe/Madrid");
    /**
     * Selected tab, 0–6; -1 means not chosen yet and resolves to today in the schedule zone on the
     * first draw with content. It is kept across recreation through the instance state bundle.
     */
    private int day = -1;
    /**
     * True while a fetch cycle is in flight; refresh returns early while it is set, so cycles
     * never overlap.
     */
    private boolean loading;
    private boolean visible;
    private boolean destroyed;
    /**
     * Set when PLAY is sent and cleared by a nonzero service state, a launch failure or the 3 s
     * timeout, whichever comes first; the play button is disabled while it is set.
     */
    private boolean launchPending;
    /**
     * elapsedRealtime at the start of the last refresh, so wall-clock changes do not affect the 30
     * s interval.
     */
    private long refreshed;
    /**
     * Counts refreshes that are neither direct nor made without content; every tenth one also
     * reloads content, which is about every five minutes at the tick's 30 s interval.
     */
    private int turn;

    // Polls the playback state while visible and refreshes the data every 30 seconds.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            int state = LiveService.state;
            if (state != 0) {
                launchPending = false;
            }
            // A nonzero service state is treated as live playback, so the button then offers to
            // stop.
            String label = state != 0 ? "Arrêter le direct"
                    : launchPending ? "Connexion…" : "Écouter le direct";
            // Comparing first avoids resetting identical text every 850 ms.
            if (!label.contentEquals(play.getText())) play.setText(label);
            // Enabled while playing, so playback can be stopped, or when content holds a usable
            // https stream URL, and never while a launch is pending.
            play.setEnabled(!launchPending && (state != 0
                    || (content != null && !Radio.https(content.optString("stream"), false).isEmpty())));
            // The service's own status wins unless it is the idle message "Prêt à écouter". In
            // that idle case the activity substitutes a message from its load state: loading,
            // unavailable, stream not configured, or ready.
            status.setText(launchPending ? "Connexion au direct…"
                    : state == 0 && LiveService.status.equals("Prêt à écouter")
                    ? (content == null ? (loading ? "Chargement de la radio…"
                            : "Radio indisponible. Réessaie.")
                            : Radio.https(content.optString("stream"), false).isEmpty()
                            ? "Flux non configuré" : "Prêt à écouter") : LiveService.status);
            updateShow();
            // A failing network is retried at most every 30 s, because refreshed is set when each
            // attempt starts, not when it succeeds.
            if (SystemClock.elapsedRealtime() - refreshed >= 30_000) refresh(false);
            // Reschedules only while visible; onStop also removes any pending tick.
            if (visible) handler.postDelayed(this, 850);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The hardware volume keys then adjust music volume even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout root = column();
        root.setBackgroundColor(BG);
        // Pads the root by the system window insets so content stays clear of the status and
        // navigation bars.
        root.setOnApplyWindowInsetsListener((shell, insets) -> {
            shell.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        getWindow().getDecorView().setSystemUiVisibility(0);

        ScrollView scroller = new ScrollView(this);
        // Throughout, a layout size of -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, -1));
        // Stretches the page to at least the screen height when content is short.
        scroller.setFillViewport(true);

        LinearLayout page = column();
        page.setPadding(dp(18), dp(15), dp(18), dp(25));
        scroller.addView(page);

        TextView title = text("SUNSET WAVES FM", 14, PINK, true);
        title.setLetterSpacing(.15f);
        page.addView(title);
        page.addView(text("Feel the island.", 34, TEXT, true));
        gap(page, 14);

        card = column();
        card.setPadding(dp(16), dp(17), dp(16), dp(15));
        card.setBackground(shape(PANEL, 22));
        page.addView(card, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout now = new LinearLayout(this);
        now.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(now);

        artwork = new ImageView(this);
        artwork.setImageResource(R.drawable.ib_logo);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.setBackground(shape(0xFF050505, 12));
        artwork.setClipToOutline(true);
        now.addView(artwork, new LinearLayout.LayoutParams(dp(72), dp(72)));

        LinearLayout meta = column();
        meta.setPadding(dp(13), 0, 0, 0);
        now.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        meta.addView(text("●  SUR LES ONDES", 12, PINK, true));
        track = text("Titre en cours indisponible", 18, TEXT, true);
        meta.addView(track);

        gap(card, 10);
        show = text("Grille de la radio", 14, MUTED, false);
        card.addView(show);
        status = text("Chargement de la radio…", 13, MUTED, false);
        card.addView(status);
        gap(card, 8);

        play = button("Écouter le direct", true);
        // Stays disabled until a tick finds either active playback or a stream URL.
        play.setEnabled(false);
        card.addView(play, new LinearLayout.LayoutParams(-1, dp(54)));
        // Toggles playback: a nonzero state sends STOP, otherwise PLAY is sent as a foreground
        // service start.
        play.setOnClickListener(ignored -> {
            if (LiveService.state != 0) {
                startService(new Intent(this, LiveService.class).setAction(LiveService.STOP));
                return;
            }
            // Set before starting so the next tick already shows the connecting state and disables
            // the button.
            launchPending = true;
            try {
                startForegroundService(new Intent(this, LiveService.class)
                        .setAction(LiveService.PLAY));
            } catch (IllegalStateException | SecurityException failure) {
                launchPending = false;
                LiveService.status = "Impossible de lancer le direct.";
            }
            // Timeout that clears the pending flag even if the service state stays 0.
            handler.postDelayed(() -> launchPending = false, 3_000);
        });

        gap(page, 24);
        page.addView(text("Le programme", 26, TEXT, true));
        gridLabel = text("Horaires de la radio · chargement…", 14, MUTED, false);
        page.addView(gridLabel);
        gap(page, 10);
        HorizontalScrollView tabScroller = new HorizontalScrollView(this);
        tabScroller.setHorizontalScrollBarEnabled(false);
        tabScroller.addView(tabs = new LinearLayout(this));
        page.addView(tabScroller);
        grid = column();
        page.addView(grid);

        gap(page, 12);
        Button refresh = button("Actualiser", false);
        page.addView(refresh);
        refresh.setOnClickListener(ignored -> refresh(true));
        Button site = button("Voir le site de la radio", false);
        page.addView(site);
        site.setOnClickListener(ignored -> {
            try {
                // Catching ActivityNotFoundException keeps the tap harmless when no app can open
                // the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Radio.SITE)));
            } catch (ActivityNotFoundException ignored2) {
            }
        });

        setContentView(root);
        // Restores the chosen tab before the first draw; without saved state day stays -1 and
        // drawSchedule picks today once content has loaded.
        if (saved != null) day = saved.getInt("day", -1);
        // Draws the seven tabs and the not-yet-loaded message before any content arrives.
        drawSchedule();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putInt("day", day);
        super.onSaveInstanceState(state);
    }
    @Override protected void onStart() {
        super.onStart();
        visible = true;
        // Every start forces a full refresh that includes content.
        refresh(true);
        handler.post(tick);
    }

    @Override protected void onStop() {
        visible = false;
        handler.removeCallbacks(tick);
        super.onStop();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        // A null token removes every pending callback and message, including the tick and the
        // launch timeout.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow refuses further work and attempts to interrupt running tasks; results that
        // still get posted are dropped by the destroyed checks.
        io.shutdownNow();
        artworkIo.shutdownNow();
        super.onDestroy();
    }

    private void refresh(boolean direct) {
        if (loading || destroyed) return;
        loading = true;
        refreshed = SystemClock.elapsedRealtime();
        // Example: with content loaded, non-direct calls increment turn to 1, 2, and so on, and
        // only 10, 20, and so on make contentDue true. ++turn is skipped when direct is set or
        // content is null because || short-circuits.
        boolean contentDue = direct || content == null || ++turn % 10 == 0;
        io.execute(() -> {
            JSONObject loadedContent = null;
            // Fetch failures are swallowed; a null result keeps whatever content was held before.
            if (contentDue) {
                try {
                    loadedContent = Radio.fetch("content");
                } catch (Exception ignored) {
                }
            }
            JSONObject loadedNow = null;
            // Now-playing is fetched on every refresh, whether or not content is due.
            try { loadedNow = Radio.fetch("now-playing"); } catch (Exception ignored) {}
            final JSONObject finalContent = loadedContent;
            final JSONObject finalNow = loadedNow;
            handler.post(() -> {
                // The activity may have been destroyed while the fetch ran.
                if (destroyed) return;
                loading = false;
                if (finalContent != null) {
                    content = finalContent;
                    zone = Radio.zone(content);
                    slots = Radio.slots(content);
                    // Today's tab is chosen only when none is set yet; later loads keep the user's
                    // choice.
                    if (day < 0) day = Radio.radioDay(ZonedDateTime.now(zone));
                    drawSchedule();
                } else if (contentDue) {
                    gridLabel.setText(content == null ? "Programme indisponible. Réessaie."
                            : "Horaires de la radio · dernière grille reçue");
                    if (content == null) status.setText("Radio indisponible. Réessaie.");
                }
                // A failed now-playing fetch clears the title instead of keeping a stale one.
                currentTrack = finalNow == null ? "" : Radio.clean(finalNow.optString("title"), 220);
                track.setText(currentTrack.isEmpty() ? "Titre en cours indisponible" : currentTrack);
                // Artwork may be relative to the site. A missing or rejected URL falls back to
                // fallbackCover, and an empty result leaves the logo.
                String src = finalNow == null ? "" : Radio.https(finalNow.optString("artwork"), true);
                if (src.isEmpty() && content != null) {
                    src = Radio.https(content.optString("fallbackCover"), true);
                }
                loadArtwork(src);
            });
        });
    }

    private void loadArtwork(String src) {
        // Same URL as last time: keep what is shown, including a cover already loaded.
        if (src.equals(currentArtwork)) return;
        currentArtwork = src;
        // Shows the logo at once so an old cover never stays under a new track while the new one
        // downloads.
        artwork.setImageResource(R.drawable.ib_logo);
        if (src.isEmpty()) return;
        artworkIo.execute(() -> {
            try {
                byte[] data = Radio.read(src, 1024 * 1024, "image/*");
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only dimensions, so empty, undecodable or larger than 8192
                // px images are rejected before pixels are allocated.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192
                        || bounds.outHeight > 8192) {
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Example: a 1200×800 image gives 1200 / 290 = 4 and decodes at about 300×200.
                // Images up to 579 px on the long side decode at full size.
                options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 290);
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (image == null) return;
                handler.post(() -> {
                    // Drops the bitmap if another URL was requested during the download.
                    if (!destroyed && currentArtwork.equals(src)) artwork.setImageBitmap(image);
                });
            } catch (Exception ignored) {
                // The logo stays in place if the cover cannot be loaded.
            }
        });
    }

    private void updateShow() {
        // Demo content shows a fixed label instead of matching slots.
        if (content == null || content.optBoolean("demo", false)) {
            show.setText(content == null ? "" : "Grille de démonstration");
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(zone);
        // Day and minute come from the schedule's zone, not the device zone.
        int today = Radio.radioDay(now);
        int minute = now.getHour() * 60 + now.getMinute();
        // Slots are sorted by day, then start, and the first active one in that order is shown
        // when entries overlap.
        for (Radio.Slot slot : slots) {
            if (slot.active(today, minute)) {
                show.setText("Émission en cours : " + slot.title);
                return;
            }
        }
        show.setText("Aucune émission annoncée à cette heure.");
    }

    private void drawSchedule() {
        // Rebuilds both rows from scratch; this runs after each content load and each tab tap.
        tabs.removeAllViews();
        grid.removeAllViews();
        if (day < 0 && content != null) day = Radio.radioDay(ZonedDateTime.now(zone));
        if (content != null) gridLabel.setText("Horaires de la radio · " + zone.getId()
                + (content.optBoolean("demo") ? " · Démonstration" : ""));

        for (int i = 0; i < 7; i++) {
            final int target = i;
            Button tab = button(DAYS[i], i == day);
            tab.setSelected(i == day);
            tab.setMinimumWidth(dp(46));
            tab.setContentDescription(new String[]{"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"}[i]);
            tab.setOnClickListener(ignored -> {
                // Changing day and redrawing moves the selected styling to the tapped tab.
                day = target;
                drawSchedule();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(47));
            params.setMarginEnd(dp(6));
            tabs.addView(tab, params);
        }

        boolean found = false;
        for (Radio.Slot slot : slots) {
            // An overnight slot, whose end is before its start and not midnight, is also listed on
            // the next day. Example: day 4 from 22:00 to 02:00 gives from 1320 and to 120, so day
            // 5 lists it as "00:00 – 02:00 · commencé la veille". Sunday wraps to Monday through %
            // 7.
            boolean continuing = slot.to < slot.from && slot.to > 0 && ((slot.day + 1) % 7) == day;
            if (slot.day != day && !continuing) continue;
            found = true;
            gap(grid, 7);
            LinearLayout row = column();
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackground(shape(PANEL, 12));
            grid.addView(row);
            // True only for the continuation row drawn on the day after the slot starts.
            boolean carried = slot.day != day;
            String hours = (carried ? "00:00" : slot.start) + " – " + slot.end
                    + (carried ? " · commencé la veille" : slot.to < slot.from ? " · jusqu’au lendemain" : "");
            row.addView(text(hours, 13, PINK, true));
            row.addView(text(slot.title, 17, TEXT, true));
            if (!slot.desc.isEmpty()) row.addView(text(slot.desc, 14, MUTED, false));
        }
        // The empty message depends on whether any content has loaded yet.
        if (!found) {
            gap(grid, 9);
            grid.addView(text(content == null ? "La grille n’a pas encore été chargée."
                    : "Aucun créneau publié pour ce jour.", 15, MUTED, false));
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; e.g. 18 at density 2.0 gives
     * 36.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    private TextView text(String value, int size, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        // Size is in sp, the TextView default unit.
        view.setTextSize(size);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Primary buttons get a pink fill with dark text and the others the panel fill, both under a
     * translucent white ripple.
     */
    private Button button(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setMinimumHeight(dp(48));
        button.setTextColor(primary ? BG : TEXT);
        button.setPadding(dp(10), 0, dp(10), 0);
        // Both minimum widths are cleared so short labels can stay narrow; day tabs set their own
        // minimum afterwards.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF),
                shape(primary ? PINK : PANEL, 14), null));
        return button;
    }

    private void gap(LinearLayout parent, int heightDp) {
        // Spacer that is 1 px wide and heightDp tall.
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }
}
