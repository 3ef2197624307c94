package jp.co.torlano.rqframework.webview;

import android.graphics.Color;

/**
 * What a container keeps for its web view, also while none exists; it starts at a web view's own
 * defaults, and the view applies it when made and on reloadSettings.
 */
public class RQ_WebViewSettings {
    /**
     * Opaque white.
     */
    public int backgroundColor = Color.WHITE;
    public boolean isDisplayZoomControlsEnable = false;
    public boolean isUseWideViewPort = false;
    public boolean isLoadWithOverviewMode = false;
    // Empty gives the web view's own user agent.
    public String customUserAgent = "";
    public boolean isVerticalScrollBarEnabled = true;
    public boolean isHorizontalScrollBarEnabled = true;
    /**
     * true maps to OVER_SCROLL_IF_CONTENT_SCROLLS, false to OVER_SCROLL_NEVER.
     */
    public boolean isBounce = true;
}
