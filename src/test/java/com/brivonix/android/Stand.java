/*
 * Shared test setup: a local HTTPS server started on first use over a temp folder, with the folder
 * refilled from stubs/site on each call to site(). write changes files in that folder, and screen
 * reads every TextView under the activity window. until polls a condition while running posted
 * main-thread work, which is how tests wait for loads done on other threads.
 */
package com.brivonix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpsServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: the site's stand-in on a folder of its own, and what the screen shows. */
final class Stand {
    /**
     * Static, so the server and its folder live for the whole JVM run and are shared by every test
     * class; both are null until site() first runs.
     */
    static HttpsServer server;
    static Path data;

    /** Starts the stand-in once and refills its folder from stubs/site. */
    static void site() throws Exception {
        if (server == null) {
            data = Files.createTempDirectory("site");
            server = stubs.Site.start(data);
        }
        // Copies over existing files, so a file a test deleted comes back and a rewritten one
        // returns to its stub content; a file only a test created stays.
        try (var files = Files.list(Path.of("stubs/site"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(file.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Opens MainActivity and waits for its first load and the tick after it. */
    static MainActivity open() throws Exception {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        // The schedule label leaves its loading text once the first content load has posted back.
        until(() -> !screen(activity).contains("Horaires de la radio · chargement…"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(850, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity;
    }

    static void write(String name, String body) throws Exception {
        Files.writeString(data.resolve(name), body);
    }

    static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Buttons are TextViews, so their labels are collected too, in depth-first view order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static <T extends View> T find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches text or content description, where TextView matching is a case-insensitive
        // substring search, and the first hit in tree order is returned.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) throw new AssertionError(text + " not in " + screen(activity));
        @SuppressWarnings("unchecked") T view = (T) found.get(0);
        return view;
    }

    /** Lets background work post back to the main thread until the condition holds. */
    static void until(java.util.function.BooleanSupplier done) throws Exception {
        // At most 500 rounds of a 10 ms sleep plus a looper idle, about 5 s of wall time: sleeping
        // gives background threads time, and idling runs what they posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void until(Activity activity, String text) throws Exception {
        try {
            until(() -> screen(activity).contains(text));
        } catch (AssertionError timeout) {
            // Replaces the bare timeout with the screen's texts, to show what was there instead.
            throw new AssertionError(text + " not in " + screen(activity));
        }
    }
}
