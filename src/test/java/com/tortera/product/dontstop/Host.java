/*
 * Shared test setup that starts GcmServerStandIn, binds a new BillingStandIn to the Play Store's
 * billing intent, and builds a resumed MainActivity. The helpers let tests drive and observe it:
 * idle and await pump the main looper, runServices runs started services, and sent and logged read
 * Robolectric's captured log.
 */
package com.tortera.product.dontstop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gcm.GcmServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Plays the hosts' part: the Play Store's billing service, GCM's server, and Android running started services. */
final class Host {
    /**
     * Replaced on every start, so a test reaches the object bound to its latest activity.
     */
    static BillingStandIn billing;

    static ActivityController<MainActivity> start() throws Exception {
        GcmServerStandIn.start();
        billing = new BillingStandIn();
        // Every bind with this exact intent now connects to the billing binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingStandIn"), billing);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started GCMIntentService intents (binds are recorded there too). */
    static int runServices() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            // Binds are also queued as started services but carry no component; GCM intents carry
            // one and run in-line here.
            if (intent.getComponent() != null) {
                Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
                count++;
            }
        }
        return count;
    }

    static List<String> sent(String method) {
        List<String> values = new ArrayList<String>();
        // Example: a log line AndroidManager.PurchaseResult ok yields ok for method
        // PurchaseResult.
        String prefix = "AndroidManager." + method + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            if (item.msg.startsWith(prefix)) {
                values.add(item.msg.substring(prefix.length()));
            }
        }
        return values;
    }

    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    static void await(String text) throws InterruptedException {
        // Waits up to about 10 seconds, 1000 rounds of 10 ms, pumping the main looper each round
        // so callbacks posted from background threads run.
        for (int i = 0; i < 1000 && !logged(text); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("not logged: " + text, logged(text));
    }
}
