package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity's part for the examples, on Robolectric: the current activity with the player view in it,
 * and the messages that reached Unity.
 */
public final class UnityHost {
    /**
     * Index of the first message not yet printed. start resets it so that each example prints only
     * its own messages.
     */
    private static int printed = 0;

    private UnityHost() {
    }

    /** Starts an activity whose content view is Unity's player, and makes it the current activity. */
    public static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new UnityPlayer(activity));
        // Any code that reads UnityPlayer.currentActivity gets this activity.
        UnityPlayer.currentActivity = activity;
        printed = 0;
        return activity;
    }

    /** Every message that reached Unity so far, as "gameObject.method(message)". */
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Only log entries under the tag "Unity" count as messages that reached Unity.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Lets the main looper run, then prints a call with what it returned and what reached Unity since. */
    public static void print(String call, Object returned) {
        // Idling first runs the posted tasks, so the messages they send are printed with this
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + (returned == null ? "" : " returned " + returned));
        List<String> messages = messages();
        for (; printed < messages.size(); printed++) {
            System.out.println("    Unity got " + messages.get(printed));
        }
    }
}
