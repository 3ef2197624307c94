/*
 * PurchaseListener whose activity defaults to the one Unity currently runs.
 */
package jp.co.torlano.rqframework.purchase;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public interface PurchaseUnityListener extends PurchaseListener {
    default Activity getTargetActivity() {
        return UnityPlayer.currentActivity;
    }
}
