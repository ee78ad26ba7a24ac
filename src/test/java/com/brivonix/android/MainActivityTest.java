package com.brivonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import java.time.Duration;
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
        LiveService.state = 0;
        LiveService.status = "Prêt à écouter";
    }

    @Test public void launchShowsTheScreenWithTheLogoAndADisabledPlayButton() throws Exception {
        java.nio.file.Files.delete(Stand.data.resolve("now-playing.json"));
        java.nio.file.Files.delete(Stand.data.resolve("content.json"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> screen = Stand.screen(activity);
        assertEquals("SUNSET WAVES FM", screen.get(0));
        Button play = Stand.find(activity, "Écouter le direct");
        assertFalse(play.isEnabled());
        String[] names = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};
        for (String name : names) Stand.find(activity, name);
        ImageView artwork = (ImageView) ((android.view.ViewGroup) Stand.find(activity, "●  SUR LES ONDES").getParent().getParent()).getChildAt(0);
        assertTrue(logo(artwork));
        assertEquals("ib_logo", activity.getResources().getResourceEntryName(R.drawable.ib_logo));
    }

    @Test public void loadShowsTitleZoneAndServedCover() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.until(activity, "Sunset Groove – Live Mix");
        assertTrue(Stand.screen(activity).contains("Horaires de la radio · Europe/Madrid"));
        ImageView artwork = (ImageView) ((android.view.ViewGroup) Stand.find(activity, "●  SUR LES ONDES").getParent().getParent()).getChildAt(0);
        Stand.until(() -> !logo(artwork));
        ShadowLooper.idleMainLooper(850, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(Stand.screen(activity).contains("Prêt à écouter"));
        assertTrue(((Button) Stand.find(activity, "Écouter le direct")).isEnabled());
    }

    static boolean logo(ImageView artwork) {
        return ((BitmapDrawable) artwork.getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) artwork.getContext().getDrawable(R.drawable.ib_logo)).getBitmap());
    }
}
