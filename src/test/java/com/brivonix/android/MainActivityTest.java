/*
 * Checks what MainActivity shows from the site's files: the header, the seven day tabs, the cover,
 * the current show, each day's schedule, refresh and error texts, and the site link. Before each
 * test the site folder is refilled and LiveService's static status is reset, since the screen
 * displays it. Tests then delete or rewrite files through Stand before opening the activity. Loads
 * post back to the main thread, so assertions wait with Stand.until or idle the main looper
 * instead of reading the screen right after setup.
 */
package com.brivonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void reset() throws Exception {
        Stand.site();
        // The screen reads LiveService's static fields, which a service test may have left
        // changed.
        LiveService.state = 0;
        LiveService.status = "Prêt à écouter";
    }

    @Test public void launchShowsTheScreenWithTheLogoAndADisabledPlayButton() throws Exception {
        // With neither JSON file served nothing loads, so the play button stays disabled and the
        // cover keeps the bundled logo.
        Files.delete(Stand.data.resolve("now-playing.json"));
        Files.delete(Stand.data.resolve("content.json"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> screen = Stand.screen(activity);
        assertEquals("SUNSET WAVES FM", screen.get(0));
        Button play = Stand.find(activity, "Écouter le direct");
        assertFalse(play.isEnabled());
        // find throws when a label is missing, so this loop asserts that each of the seven day
        // tabs exists.
        String[] names = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};
        for (String name : names) Stand.find(activity, name);
        ImageView artwork = artwork(activity);
        assertTrue(logo(artwork));
        assertEquals("ib_logo", activity.getResources().getResourceEntryName(R.drawable.ib_logo));
    }

    @Test public void loadShowsTitleZoneAndServedCover() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once loaded, the current title, the schedule label with the default zone and a served
        // cover that replaces the logo all appear; after 850 ms of idling the ready status shows
        // and play is enabled.
        Stand.until(activity, "Sunset Groove – Live Mix");
        assertTrue(Stand.screen(activity).contains("Horaires de la radio · Europe/Madrid"));
        ImageView artwork = artwork(activity);
        Stand.until(() -> !logo(artwork));
        ShadowLooper.idleMainLooper(850, TimeUnit.MILLISECONDS);
        assertTrue(Stand.screen(activity).contains("Prêt à écouter"));
        assertTrue(((Button) Stand.find(activity, "Écouter le direct")).isEnabled());
    }

    @Test public void tabsRedrawTheirDayWithOvernightSlotsAndKeepTheChoice() throws Exception {
        // Two overnight slots: day 4 (Vendredi) 22:00–02:00 and day 6 (Dimanche) 23:00–01:00. Days
        // count from 0 for Lundi, so the tail of day 6 wraps round to day 0.
        Stand.write("content.json", "{\"schedule\":[{\"day\":4,\"start\":\"22:00\",\"end\":\"02:00\",\"title\":\"Night Tide\"},"
                + "{\"day\":6,\"start\":\"23:00\",\"end\":\"01:00\",\"title\":\"Late\",\"description\":\"Sans fin\"}]}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Stand.until(controller.get(), "Horaires de la radio · Europe/Madrid");
        Stand.find(controller.get(), "Vendredi").performClick();
        // The Vendredi tab lists the slot with its next-day marker, and Samedi shows its tail
        // clipped to 00:00–02:00.
        assertTrue(Stand.screen(controller.get()).contains("22:00 – 02:00 · jusqu’au lendemain"));
        Stand.find(controller.get(), "Samedi").performClick();
        assertTrue(Stand.screen(controller.get()).contains("00:00 – 02:00 · commencé la veille"));
        Stand.find(controller.get(), "Lundi").performClick();
        // Lundi shows the Sunday slot's tail, 00:00–01:00, together with its title and
        // description.
        assertTrue(Stand.screen(controller.get()).containsAll(List.of("00:00 – 01:00 · commencé la veille", "Late", "Sans fin")));
        Stand.find(controller.get(), "Mardi").performClick();
        assertTrue(Stand.screen(controller.get()).contains("Aucun créneau publié pour ce jour."));
        // recreate rebuilds the activity, and the Mardi tab chosen before must still be selected.
        controller.recreate();
        assertTrue(Stand.find(controller.get(), "Mardi").isSelected());
    }

    @Test public void currentShowFollowsTheScheduleZoneAndDemoContent() throws Exception {
        // The current radio day in Tokyo, so a slot on it from 00:00 to 24:00 covers every minute
        // of that day.
        int today = Radio.radioDay(ZonedDateTime.now(ZoneId.of("Asia/Tokyo")));
        String slot = "{\"day\":" + today + ",\"start\":\"00:00\",\"end\":\"24:00\",\"title\":\"On Air\"}";
        Stand.write("content.json", "{\"scheduleTimezone\":\"Asia/Tokyo\",\"schedule\":[" + slot + "]}");
        assertTrue(Stand.screen(Stand.open()).contains("Émission en cours : On Air"));
        // (today + 3) % 7 moves the slot to another day; for example, today 5 gives 1. Three days
        // off is more than the gap between the Tokyo and Madrid dates, so nothing is on air under
        // the default zone.
        Stand.write("content.json", "{\"schedule\":[" + slot.replace("\"day\":" + today, "\"day\":" + (today + 3) % 7) + "]}");
        assertTrue(Stand.screen(Stand.open()).contains("Aucune émission annoncée à cette heure."));
        // demo:true adds the demonstration banner and label suffix, and without scheduleTimezone
        // the label keeps Europe/Madrid.
        Stand.write("content.json", "{\"demo\":true,\"schedule\":[" + slot + "]}");
        assertTrue(Stand.screen(Stand.open()).containsAll(List.of("Grille de démonstration",
                "Horaires de la radio · Europe/Madrid · Démonstration")));
    }

    @Test public void refreshReloadsAndReportsFailures() throws Exception {
        // With both files missing, each load reports its own error text.
        Files.delete(Stand.data.resolve("content.json"));
        Files.delete(Stand.data.resolve("now-playing.json"));
        MainActivity activity = Stand.open();
        assertTrue(Stand.screen(activity).containsAll(List.of("Programme indisponible. Réessaie.", "Radio indisponible. Réessaie.")));
        // Refilling the folder and pressing Actualiser brings the live title back.
        Stand.site();
        Stand.find(activity, "Actualiser").performClick();
        Stand.until(activity, "Sunset Groove – Live Mix");
        Stand.write("now-playing.json", "{\"title\":\"Au fil du tick\"}");
        // The new now-playing file is picked up with no press once 31 s of main-looper time pass,
        // so a timed refresh runs within that span.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Stand.until(activity, "Au fil du tick");
        // A failed refresh keeps the schedule already shown and labels it as the last one
        // received.
        Files.delete(Stand.data.resolve("content.json"));
        Stand.find(activity, "Actualiser").performClick();
        Stand.until(activity, "Horaires de la radio · dernière grille reçue");
    }

    @Test public void siteButtonOpensTheSiteAndNoBrowserIsHarmless() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.find(activity, "Voir le site de la radio").performClick();
        // The click starts an ACTION_VIEW intent for Radio.SITE, which the shadow activity
        // records.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Radio.SITE, view.getDataString());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, and
        // the second click must not crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        Stand.find(activity, "Voir le site de la radio").performClick();
    }

    /** The cover: first child of the row that holds "●  SUR LES ONDES". */
    static ImageView artwork(MainActivity activity) {
        return (ImageView) ((ViewGroup) Stand.find(activity, "●  SUR LES ONDES").getParent().getParent()).getChildAt(0);
    }

    /**
     * True when the shown bitmap has the same pixels as the bundled logo; both drawables must be
     * BitmapDrawables or the casts throw.
     */
    static boolean logo(ImageView artwork) {
        return ((BitmapDrawable) artwork.getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) artwork.getContext().getDrawable(R.drawable.ib_logo)).getBitmap());
    }
}
