/*
 * Drives MainActivity's billing path against the BillingStandIn that Host binds to the Play
 * Store's billing intent, and reads what the game receives from the logged UnitySendMessage calls.
 * The tests cover setup with an inventory query, refused and already-owned purchases, routing of
 * screen results by request code, signature checking of a returned purchase, and unbinding on
 * destroy.
 */
package com.tortera.product.dontstop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.tortera.product.dontstop.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void startSetsUpAndQueriesOwnedItems() throws Exception {
        Host.start();
        assertTrue(Host.logged("Setup successful. Querying inventory."));
        Host.await("Query inventory was successful.");
    }

    @Test
    public void unpaidPurchaseIsCanceledOwnedItemRestoredAndScreenResultHandled() throws Exception {
        MainActivity game = Host.start().get();
        game.BuyItem("gem");
        // BillingStandIn answers code 1 for an unowned item, which the game gets as cancle, with
        // nothing restored.
        assertEquals(asList("cancle"), Host.sent("PurchaseResult"));
        assertEquals(asList(), Host.sent("restorePurchase"));
        // Once the item is owned, BillingStandIn answers 7, and the game gets both a cancle and a
        // restorePurchase for it.
        Host.billing.own("gem");
        game.BuyItem("gem");
        assertEquals(asList("cancle", "cancle"), Host.sent("PurchaseResult"));
        assertEquals(asList("gem"), Host.sent("restorePurchase"));

        // Request code 1 is not the activity's request, so no PurchaseResult is added; the
        // RC_REQUEST cancel below is handled and adds one.
        game.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(2, Host.sent("PurchaseResult").size());
        game.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(Host.logged("onActivityResult handled by IABUtil"));
        assertEquals(3, Host.sent("PurchaseResult").size());
    }

    @Test
    public void purchaseIsAcceptedOnlyWithAVerifiedSignature() throws Exception {
        MainActivity game = Host.start().get();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"gem\",\"purchaseToken\":\"token-1\",\"packageName\":\"com.tortera.product.dontstop\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.DEFAULT));
        game.BuyItem("gem");
        // The data is signed with a fresh key that the helper's key does not match, so
        // verification fails and the game gets another cancle.
        game.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, bought);
        assertEquals(asList("cancle", "cancle"), Host.sent("PurchaseResult"));

        // A helper built from the matching public key, with setup run on the main looper, lets the
        // same signed data verify and yields the package, sku, token and ok.
        game.mHelper = new IabHelper(game, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        game.mHelper.startSetup(result -> { });
        Host.idle();
        game.BuyItem("gem");
        game.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, bought);
        assertEquals(asList("com.tortera.product.dontstop"), Host.sent("PurchasePN"));
        assertEquals(asList("gem"), Host.sent("PurchaseSKU"));
        assertEquals(asList("token-1"), Host.sent("Purchasetoken"));
        assertEquals(asList("cancle", "cancle", "cancle", "ok"), Host.sent("PurchaseResult"));
    }

    @Test
    public void destroyUnbindsTheBillingService() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        controller.destroy();
        // Exactly one service connection must be unbound once the activity is destroyed.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
