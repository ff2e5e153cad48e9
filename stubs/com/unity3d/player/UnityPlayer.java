// Stand-in for the Unity engine: each message sent to the game is logged under the tag
// "UnitySendMessage" as "object.method value", so that a run can read what reached the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i("UnitySendMessage", gameObject + "." + method + " " + value);
    }
}
