// Stand-in for GCM on the phone: register issues an id, known to GcmServerStandIn, to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GCMRegistrar {
    static final Map<String, Context> issued = new ConcurrentHashMap<String, Context>();

    /**
     * Empty here, whereas the GCM library throws when the device cannot run GCM.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
        String p = context.getPackageName();
        try {
            context.getPackageManager().getPermissionInfo(p + ".permission.C2D_MESSAGE", 0);
            context.getPackageManager().getServiceInfo(new ComponentName(p, p + ".GCMIntentService"), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define " + e.getMessage());
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    /**
     * Issues the id itself at once, whereas the GCM library asks Google's service for one.
     */
    public static void register(Context context, String senderId) {
        String regId = senderId + ":" + UUID.randomUUID();
        issued.put(regId, context.getApplicationContext());
        context.startService(intent(context, "REGISTRATION").putExtra("registration_id", regId));
    }

    static Intent intent(Context context, String action) {
        return new Intent("com.google.android.c2dm.intent." + action)
                .setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
