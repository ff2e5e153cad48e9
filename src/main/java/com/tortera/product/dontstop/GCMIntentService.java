/*
 * Receives push messages through the GCM client library and turns each one into a status-bar
 * notification that opens MainActivity. The base class calls onMessage with the incoming intent,
 * whose Title and Msg extras become the notification's title and text. Registration,
 * unregistration and errors are only logged.
 */
package com.tortera.product.dontstop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService{
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final String LOG_TAG = "UNITY_GCM_TEST";
    
    public GCMIntentService() {
        super( GCM_SENDER_ID );
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(LOG_TAG, "onError : " + errorId );
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String strTitle = intent.getStringExtra("Title");
        String strMsg = intent.getStringExtra("Msg");

        NotificationManager notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent( context, MainActivity.class );
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP );
        // Request code 0 and no flags, so an existing matching pending intent for MainActivity is
        // reused.
        PendingIntent intendPending = PendingIntent.getActivity( context, 0,
                notificationIntent, 0 );

        Notification noti = new Notification();
        // Resolves the icon by its qualified resource name at runtime; getIdentifier yields 0 when
        // no such drawable exists.
        noti.icon =  this.getResources().getIdentifier( "com.tortera.product.dontstop" +
                ":drawable/app_icon"  , null, null );
        noti.defaults = Notification.DEFAULT_ALL;
        noti.vibrate = new long[] { 100, 50, 100, 50 };
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        // The ticker reads a separate "value" extra, not Title or Msg.
        noti.tickerText = intent.getStringExtra("value");

        Log.d(LOG_TAG, "Message");
        Log.d(LOG_TAG, String.valueOf(strTitle));
        Log.d(LOG_TAG, String.valueOf(strMsg));
        Log.d(LOG_TAG, intent.toString());
        
        noti.setLatestEventInfo(context, strTitle, strMsg, intendPending);
        // The fixed id 0 makes each new message replace the previous notification.
        notiManager.notify(0, noti);
    }

    @Override
    protected void onRegistered( Context context, String regId) {
        Log.d( LOG_TAG, "onRegistered : "+regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d( LOG_TAG, "onUnregistered : "+regId );
    }
}
