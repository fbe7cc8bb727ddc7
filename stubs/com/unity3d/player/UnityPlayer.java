/*
 * A plain stand-in for the Unity engine's UnityPlayer, the host that loads this plug-in. It is not
 * Unity: it writes each message that the plug-in sends to the log, tag "UnityPlayer", so that a run
 * shows what the game would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity would deliver this message to the named GameObject's method; this stub only logs
        // it.
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
