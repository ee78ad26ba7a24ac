/*
 * Runs the app once end to end inside Robolectric and prints what it shows instead of asserting
 * anything. It prints the screen after loading, after starting live play and after stopping, along
 * with the service status and notification text. The steps match LiveServiceTest's first test, and
 * Stand is reused for waits and screen reading.
 */
package com.brivonix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app in its host, Robolectric, against the running site stand-in: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the screen and waits for the first load; nothing here starts a server, so the site
        // must already answer.
        MainActivity activity = Stand.open();
        System.out.println("Screen: " + Stand.screen(activity));

        // The audio device: every stream address can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        // The click only queues the start intent, so the service is built from it by hand as start
        // id 1.
        Stand.find(activity, "Écouter le direct").performClick();
        ServiceController<LiveService> service = Robolectric.buildService(LiveService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the status leaves its connecting text, whatever it becomes, so a failure
        // gets printed rather than timing out.
        Stand.until(() -> !LiveService.status.startsWith("Connexion"));
        ShadowLooper.idleMainLooper(850, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("Screen: " + Stand.screen(activity));
        System.out.println("LiveService.status: " + LiveService.status);
        // Null when nothing was posted under id 75, which prints as none.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(75);
        System.out.println("Notification: " + (notice == null ? "none" : notice.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Stand.find(activity, "Arrêter le direct").performClick();
        // The stop intent queued by the click goes to the same service as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        ShadowLooper.idleMainLooper(850, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("Screen: " + Stand.screen(activity));
        System.out.println("LiveService.status: " + LiveService.status);
    }
}
