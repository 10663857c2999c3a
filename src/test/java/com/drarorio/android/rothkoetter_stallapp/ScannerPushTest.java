/*
 * Robolectric tests for the scanner and for push messages. A scanned code is handed to
 * ScanActivity.handleResult while MainActivity is paused; on resuming, MainActivity opens the
 * scanned entry. Push messages are delivered by calling onMessageReceived on a freshly built
 * MyFirebaseMessagingService. The tests then check the posted notification, its channel and the
 * intent it opens, and that a message with no body posts nothing. Both push tests start
 * MainActivity first, so the app's config is cached before a message arrives.
 */
package com.drarorio.android.rothkoetter_stallapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerPushTest {

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers an FCM message with that custom entry; a null body makes it a data-only message. */
    private static void receive(String body, String custom) {
        // The notification fields are added only when a body is given; "from" and the custom value
        // are always set.
        Bundle fcm = new Bundle();
        if (body != null) {
            fcm.putString("gcm.n.e", "1");
            fcm.putString("gcm.n.body", body);
        }
        fcm.putString("from", "sender");
        fcm.putString("custom", custom);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(fcm));
    }

    @Test
    public void aScannedCodeOpensTheScannerEntryWithTheResult() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        activity.onTabbarMenu2Click(null);
        // The entry view appears asynchronously, so the test waits until its scan button is shown
        // before clicking it.
        TestApp.waitFor("entry view", () -> TestApp.current(activity) instanceof FragmentEntryView && activity.findViewById(R.id.button3).isShown());
        activity.findViewById(R.id.button3).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // MainActivity is paused while ScanActivity is in front and resumed after the scanner
        // finishes, so the result is handled on resume.
        TestApp.controller.pause();
        ScanActivity scanActivity = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        scanActivity.handleResult(new Result("1", null, null, BarcodeFormat.QR_CODE)); // as the camera's decoder would
        // Handling a result finishes the scanner.
        assertTrue(scanActivity.isFinishing());
        TestApp.controller.resume();

        TestApp.waitFor("the scanned article", () -> TestApp.page(activity).contains("Hofladen geöffnet"));
    }

    @Test
    public void aPushPostsANotificationOnItsChannelThatOpensTheLatestPushEntry() {
        TestApp.startOnTab1(); // caches the app's config
        receive("Hofladen offen", "article:1");
        // Two pushes arrive one after the other; the checks below use the second one's text and
        // custom value.
        receive("Neue Erdbeeren", "article:2");

        assertNotNull(notificationManager().getNotificationChannel("my_channel_id_01"));
        // The first notification in the shadow's list carries the app's name as title and the
        // latest push body as text.
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Neue Erdbeeren", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The content intent targets MainActivity and passes the push's custom value as an extra.
        assertEquals("article:2", open.getStringExtra("custom"));

        // Starting MainActivity with that intent opens the pushed article directly.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TestApp.waitFor("the pushed article", () -> TestApp.page(opened).contains("Erdbeeren"));
    }

    @Test
    public void aDataOnlyMessagePostsNothing() {
        TestApp.startOnTab1();
        receive(null, "article:2");
        assertEquals(0, shadowOf(notificationManager()).size());
    }
}
