/*
 * Exercises MainActivity's GCM path: registration on first start, pushes sent through
 * GcmServerStandIn's local HTTPS server and delivered as RECEIVE intents, the notification they
 * raise, and reading the stored id back on a later start. Host.runServices runs the queued service
 * intents by hand, so each count checks how many reached GCMIntentService.
 */
package com.tortera.product.dontstop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void registersOnFirstStartPushesOnceRegisteredAndReadsTheIdBackOnTheNext() throws Exception {
        MainActivity game = Host.start().get();
        // Pushed before the registration intent has run, so the server reports
        // InvalidRegistration.
        game.PushMsg_U("too early");
        Host.await("Push Failed InvalidRegistration");
        // Exactly one queued intent, the registration, is run; it stores the id and logs
        // onRegistered.
        assertEquals(1, Host.runServices());
        String regId = GCMRegistrar.getRegistrationId(app);
        assertTrue(Host.logged("onRegistered : " + regId));
        game.getPushID();
        assertEquals(asList(regId), Host.sent("getSenderID"));

        game.PushMsg_U("hello");
        Host.await("Push Success");
        assertEquals(1, Host.runServices());
        // Notification 0 is the one raised by the push just run.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("RainbowPop", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), notification.icon);
        assertTrue(notification.vibrate.length > 0);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second, unissued id makes the server answer one success and one failure in the same
        // request.
        game.AddOtherDevice_U();
        game.PushMsg_U("to all");
        Host.await("\"success\":1,\"failure\":1");
        assertEquals(1, Host.runServices());
        assertTrue(Host.logged("{\"error\":\"InvalidRegistration\"}"));

        // A second start writes the stored id to the file.
        Host.start();
        assertEquals("Registered Sender Id " + regId, Files.readString(new File("/sdcard/Test/android.txt").toPath()));
    }

    @Test
    public void errorAndUnregistrationAreLogged() {
        Intent report = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        Robolectric.buildIntentService(GCMIntentService.class, report.putExtra("error", "SERVICE_NOT_AVAILABLE")).create().handleIntent();
        report.removeExtra("error");
        Robolectric.buildIntentService(GCMIntentService.class, report.putExtra("unregistered", "app")).create().handleIntent();
        assertTrue(Host.logged("onError : SERVICE_NOT_AVAILABLE"));
        assertTrue(Host.logged("onUnregistered : app"));
    }
}
