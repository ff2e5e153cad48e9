// Stand-in for GCM on the phone: the service base that hands each GCM intent to its callback.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String regId = intent.getStringExtra("registration_id");
        if (intent.getAction().endsWith("RECEIVE")) {
            onMessage(context, intent);
        } else if (regId != null) {
            GCMRegistrar.prefs(context).edit().putString("regId", regId).commit();
            onRegistered(context, regId);
        } else if (intent.hasExtra("error")) {
            // Every error goes straight to onError in this stub, unlike the GCM client library,
            // which retries SERVICE_NOT_AVAILABLE with backoff and calls onRecoverableError.
            onError(context, intent.getStringExtra("error"));
        } else if (intent.hasExtra("unregistered")) {
            onUnregistered(context, intent.getStringExtra("unregistered"));
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
