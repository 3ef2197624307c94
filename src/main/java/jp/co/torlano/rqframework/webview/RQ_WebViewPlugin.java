/*
 * Holds one RQ_WebViewManager, created on first request from the current Unity activity. Its web
 * views go into the UnityPlayer view found among the content view's children, or into the content
 * view itself when none is found.
 */
package jp.co.torlano.rqframework.webview;

import android.content.MutableContextWrapper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public class RQ_WebViewPlugin {

    static private RQ_WebViewManager manager;
    public static  RQ_WebViewManager getInstance() {
        if (manager == null) {
            ViewGroup viewGroup = UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            ViewGroup unityPlayerView = null;

            // If several children are UnityPlayer views, the last one found is used.
            for (int i = 0;i < viewGroup.getChildCount();i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof UnityPlayer) {
                    unityPlayerView = (UnityPlayer)view;
                }
            }
            if (unityPlayerView != null) {
                manager = new RQ_WebViewManager(new MutableContextWrapper(UnityPlayer.currentActivity), unityPlayerView);
            }
            else {
                Log.e("unity", "unity player is not found, invalid.");
                manager = new RQ_WebViewManager(new MutableContextWrapper(UnityPlayer.currentActivity), viewGroup);
            }
        }
        return manager;
    }
}
