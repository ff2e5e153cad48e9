/*
 * Connects to the Play Store's billing service and runs its flows for one-time items. startSetup
 * binds the service and reports whether billing works; after that, queryInventoryAsync lists the
 * owned items and launchPurchaseFlow opens a buy screen whose answer reaches handleActivityResult.
 * The bound service object is shared state set by the connection callback, so query and purchase
 * calls only work once setup has reported a connection, and dispose unbinds it. Each purchase,
 * whether from the owned list or from a finished buy, passes through verified, which accepts it
 * only if its signature checks against the key given to the constructor.
 */
package com.tortera.product.dontstop.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** In-app billing through the Play Store's billing service; a purchase counts only when its signature verifies against the app's key. */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1002;

    /**
     * Every service call passes this type, so only one-time items are listed or bought.
     */
    private static final String ITEM_TYPE = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose, so query
     * and purchase calls need setup to have finished first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set by launchPurchaseFlow so handleActivityResult can claim only its own result; a later
     * launch replaces both this and the listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void log(String message) {
        if (mDebugLog) {
            Log.d("IabHelper", message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Response 0 means version 3 one-time billing works; once the connection is
                    // up, the listener hears of setup only from here.
                    result = new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE),
                            "Billing v3 support");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_ERROR, e.toString());
                }
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // setPackage makes the intent explicit, which bindService requires from Android 5 on, and
        // points it at the Play Store.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable"));
        }
    }

    public void dispose() {
        if (mService != null) {
            mContext.unbindService(mServiceConn);
        }
        mService = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Created on the calling thread, which needs a Looper; the listener is posted back to that
        // thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE, null);
                    result = new IabResult(owned.getInt(RESPONSE_CODE), "Inventory refresh");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Signatures match data by index. Items are read only on response 0, and an
                    // item that fails verification is left out while the result still reports
                    // success.
                    for (int i = 0; result.isSuccess() && i < data.size(); i++) {
                        Purchase purchase = verified(data.get(i), signatures.get(i));
                        if (purchase != null) {
                            inventory.addPurchase(purchase);
                        }
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_ERROR, e.toString());
                }
                final IabResult done = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(done, inventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            // Any non-zero code, such as 7 for an item already owned, is reported at once and no
            // screen opens.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            log("Launching buy intent for " + sku);
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The answer comes back to the activity's onActivityResult with this request code, and
            // the activity must pass it on to handleActivityResult.
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, e.toString()), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False tells the caller that the result is not a purchase answer; the listener stays set,
        // so a later matching result still reaches it.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // No intent gives -1001, while an intent without the code extra counts as 0, success.
        int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, 0);
        Purchase purchase = null;
        IabResult result;
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // A cancel from the screen is reported as 1 whatever the code, so RESULT_CANCELED with
            // null data gives response 1, not -1001.
            result = new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : response,
                    "Purchase failed");
        } else {
            purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // Null from verified covers a bad signature, missing extras and unparsable JSON alike,
            // and all of them are reported as -1002.
            result = purchase == null ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed")
                    : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        }
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Checks the Base64 signature as SHA1withRSA over the data's bytes with the constructor's
     * X.509 key, and returns the parsed purchase only if the check holds; any exception, such as
     * bad Base64, a null argument or bad JSON, gives null and a debug log.
     */
    private Purchase verified(String purchaseData, String signature) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            check.update(purchaseData.getBytes());
            if (check.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(purchaseData);
            }
        } catch (Exception e) {
            log("Purchase not verified: " + e);
        }
        return null;
    }
}
