package com.tortera.product.dontstop;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.tortera.product.dontstop.util.IabHelper;
import com.tortera.product.dontstop.util.IabResult;
import com.tortera.product.dontstop.util.Inventory;
import com.tortera.product.dontstop.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.SynchronousQueue;

public class MainActivity extends UnityPlayerActivity
{
    private final String LOG_TAG = "UNITY_GCM_TEST";
    private final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROJECT_NUMBER_FOR_PUSH = "PROJECT_NUMBER_GENERATED_ONLINE";
    private static final String EVENT_TEST_BUTTON = "Test Button";
    private String strRegId = null;
    String SKU_ID = "IAB_item_ID";

    // Webview
    private WebView mWebView;
    private int mLeftMargin, mTopMargin, mRightMargin, mBottomMargin;
    private JSInterface mJSInterface;
    private boolean mInitialLoad;
    private ProgressBar mProgress;
    private Handler mHandler;
    //Push Server
    private final String API_KEY = "YOUR_GCM_API_KEY";
    private List<String> regIdList = null;
    private final int MSG_SEND_RETRY = 3; 
    
    IabHelper mHelper;

    public Handler handler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case 0 :
                finishMessage();
                break ;
            }
        }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        strRegId = GCMRegistrar.getRegistrationId(this);
        //Registered 확인
        if (strRegId == null || strRegId.equals("")){
            GCMRegistrar.register(this, GCM_SENDER_ID );
            Log.d( LOG_TAG,"Sender Id Regist" );
        }
        else {
            Log.d( LOG_TAG,"Registered Sender Id "+strRegId );
            fileSave("Registered Sender Id "+strRegId);
        }
        




        //web
        mWebView = new WebView(this);
        FrameLayout layout = new FrameLayout(this);
        addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
        });

        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 5));
        mProgress.setMax(100);
        mProgress.setVisibility(View.GONE);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100) {
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setProgress(progress);
                } else {
                    mProgress.setVisibility(View.GONE);
                }
            }
        });

        mJSInterface = new JSInterface();
        mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
        mWebView.setVisibility(View.GONE);

        // compute your public key and store it in base64EncodedPublicKey
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnICSxUtXB1BYJX2TpLHPJ5s53jdvTrIyUjqf2a/ApGG3zE2EgsT5a9q5sXwU+VlHO4h7MjuTIM48NdCTJAZ4ZmrvVWPoyTojJcArUXk38zLwt3QnhxnGDHl7Cy6ke79bcspu9Y6YgVj6f46zsCN+CAwKtQWwaB3y8Q7njzro2PAFLK3hAFP9zC4dqC/heHlbw+hTNOXc53dF00T6PJ60Anl3wujHgP9MCVURzgvgIgGoPkaInxtGkd0L8YgsVrS3g0Dw4DCxorcJeM0GFp70ZtGCeyqqUwwkKr29IDbIheHH6R2rzARuv6rG6/COpFai3wmMi4IOPkRSD4+JVeQuRQIDAQAB";

        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d("Unity", "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d("Unity", "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("Unity", "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("Unity", "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void updateWebView(final String lastRequestedUrl, final boolean loadRequest, final boolean visibility,
            int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        if ((null != lastRequestedUrl) && (loadRequest || !mInitialLoad)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.loadUrl(lastRequestedUrl);
                }
            });
            mInitialLoad = true;
        }

        if (leftMargin != mLeftMargin || topMargin != mTopMargin || rightMargin != mRightMargin
                || bottomMargin != mBottomMargin) {
            mLeftMargin = leftMargin;
            mTopMargin = topMargin;
            mRightMargin = rightMargin;
            mBottomMargin = bottomMargin;
            runOnUiThread(new Runnable() {
                public void run() {
                    FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
                    newLayoutParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);

                    mWebView.setLayoutParams(newLayoutParams);
                }
            });
        }

        if (visibility != (mWebView.getVisibility() == View.VISIBLE)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (visibility) {
                        mWebView.setVisibility(View.VISIBLE);
                        mWebView.requestFocus();
                    }
                    else {
                        mWebView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public String pollWebViewMessage() {
        return mJSInterface.mMessageQueue.poll();
    }
    
    public void makeTransparentWebViewBackground() {
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void getPushID() {
        strRegId = GCMRegistrar.getRegistrationId(this);
        Log.d("Unity", strRegId);
        UnityPlayer.UnitySendMessage("AndroidManager", "getSenderID", strRegId);
    }

    public void CountryCode() {
        Locale l = getResources().getConfiguration().locale;

        String country = l.getCountry();   //Country Code
        String language = l.getLanguage(); //Language Code

        UnityPlayer.UnitySendMessage("AndroidManager", "getContryCode", country);
    }

    public void LanCode() {
        Locale l = getResources().getConfiguration().locale;

        String language = l.getLanguage();

       UnityPlayer.UnitySendMessage("AndroidManager", "getLanguageCode", language);
    }

    public void OnEvent(String event) {
    }

    public void BuyItem(String ItemID) {

        SKU_ID = ItemID;
        Log.d("Unity", "Buy Item : " + ItemID);
        String payload = "";
        mHelper.launchPurchaseFlow(this, ItemID, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    public void OnEventD(String e, String event1, String event2) {
    }

    
    
    private class GCMPushTask extends AsyncTask<com.google.android.gcm.server.Message, Void, Void> {
        @Override
        protected Void doInBackground( com.google.android.gcm.server.Message...msg ) {
            Sender gcmSender = new Sender( API_KEY );
            try {
                if( regIdList == null ) {
                    Result result = gcmSender.send( msg[0], strRegId, MSG_SEND_RETRY );
                    if( result.getMessageId() != null ) {
                        Log.d( LOG_TAG, "Push Success" );
                        String strRegId = GCMRegistrar.getRegistrationId( MainActivity.this.getApplicationContext() );
                        Log.d( LOG_TAG,"Registered Sender Id "+strRegId );
                    }
                    else {
                        Log.d( LOG_TAG, "Push Failed " + result.getErrorCodeName() );
                    }
                } else {
                    MulticastResult multicastResult = gcmSender.send( msg[0], regIdList, MSG_SEND_RETRY );
                    int total = multicastResult.getTotal();
                    int success = multicastResult.getSuccess();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
       
    }

    public void fileSave(String data) {


        String path = "/sdcard/Test/"; 
        String fileName = "android.txt";
        File file = new File(path+fileName);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            
            fos.write( data.getBytes() );
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    public void quitApplication() {
        handler.sendEmptyMessage(0);
    }

    public void receipt() {


    }

    public void finishMessage()
    {
        AlertDialog.Builder buider = new AlertDialog.Builder(this);
        buider.setMessage("프로그램을 종료 하시겠습니까?");
        buider.setCancelable(false);

        buider.setPositiveButton("예", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                UnityPlayer.UnitySendMessage("AndroidManager", "ApplicationQuit","");


            }
        });
        buider.setNegativeButton("아니요", new DialogInterface.OnClickListener() { //취소 버튼 추가
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });



        AlertDialog alert = buider.create();
        alert.show();
    }

    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) { 
            mHelper.dispose();
            mHelper = null;
        }


    }


    protected void onStart() {
        super.onStart();


    }

    protected void onStop() {
        super.onStop();

    }

    //결재 아이템

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("Unity", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d("Unity", "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_ID);

            if (premiumPurchase == null || !verifyDeveloperPayload(premiumPurchase)) {
                Log.d("Unity", "Initial inventory query finished; enabling main UI.");
                
            }
        }

    };


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("Unity", "Purchase finished: " + result + ", purchase: " + purchase);

            Log.d("Unity", "getResponse : " + result.getResponse());

            if (result.isFailure()) {
                UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseResult","cancle");

	            if(result.getResponse() ==7) UnityPlayer.UnitySendMessage("AndroidManager", "restorePurchase",SKU_ID);

                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                return;
            }
            Log.d("Unity", "Purchase successful.");

            UnityPlayer.UnitySendMessage("AndroidManager", "PurchasePN",purchase.getPackageName());
            UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseSKU",purchase.getSku());
            UnityPlayer.UnitySendMessage("AndroidManager", "Purchasetoken",purchase.getToken());
            UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseResult","ok");

        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("Unity", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d("Unity", "Consumption successful. Provisioning.");
            }
            Log.d("Unity", "End consumption flow.");
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Unity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("Unity", "onActivityResult handled by IABUtil.");
        }
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        /*
         * TODO: verify that the developer payload of the purchase is correct.
         * It will be the same one that you sent when initiating the purchase.
         *
         * WARNING: Locally generating a random string when starting a purchase
         * and verifying it here might seem like a good approach, but this will
         * fail in the case where the user purchases an item on one device and
         * then uses your app on a different device, because on the other device
         * you will not have access to the random string you originally
         * generated.
         *
         * So a good developer payload has these characteristics:
         *
         * 1. If two different users purchase an item, the payload is different
         * between them, so that one user's purchase can't be replayed to
         * another user.
         *
         * 2. The payload must be such that you can verify it even when the app
         * wasn't the one who initiated the purchase flow (so that items
         * purchased by the user on one device work on other devices owned by
         * the user).
         *
         * Using your own server to store and verify developer payloads across
         * app installations is recommended.
         */

        return true;
    }
    
    public void AddOtherDevice_U() {
        strRegId = GCMRegistrar.getRegistrationId(this);
        if( regIdList == null ){
            regIdList = new ArrayList<String>();
            regIdList.add( strRegId );
            regIdList.add("xxxxxxxxxxxxxxxxxxxxxxxxx");
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void PushMsg_U( final String strMsg ){
          strRegId = GCMRegistrar.getRegistrationId(this);
          runOnUiThread( new Runnable() {
                public void run() {
                    com.google.android.gcm.server.Message.Builder msgBuilder = new com.google.android.gcm.server.Message.Builder();
                    msgBuilder.delayWhileIdle( true );
                    msgBuilder.timeToLive( 3 );
                    msgBuilder.addData("Title", "RainbowPop");
                    msgBuilder.addData("Msg", strMsg);
                    GCMPushTask gcmPushTask = new GCMPushTask();
                    gcmPushTask.execute( msgBuilder.build() );
                } 
            });       
    }
    private class JSInterface {
        public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();

        public void pushMessage(String message) {
            Log.d("WebView", message);
            try {
                mMessageQueue.put(message);
            } catch (InterruptedException e) {
                Log.d("WebView", "Queueing error - " + e.getMessage());
            }
        }
    }
    
}
