// Stand-in for Unity's player class (the host engine, not rebuilt): the current activity, the player
// view that the web view plug-in adds its views to, and UnitySendMessage, which here writes one log
// line a message under the tag "Unity" so that the examples and tests can read what reached Unity.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
