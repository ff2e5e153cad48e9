/*
 * Runs the plug-in calls in the order a game would, printing the log to standard output. The first
 * start and runServices register with GCM, so the second start finds a stored id to push to.
 */
package com.tortera.product.dontstop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start example: Android opens MainActivity, then a game script calls the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.start();
        Host.runServices();
        MainActivity game = Host.start().get();
        game.getPushID();
        game.CountryCode();
        game.LanCode();
        game.updateWebView("about:blank", true, true, 0, 0, 0, 100);
        game.BuyItem("IAB_item_ID");
        game.PushMsg_U("Hello from the example");
        Host.await("Push Success");
        Host.runServices();
    }
}
