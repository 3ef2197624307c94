/*
 * Forwards its page start, finish, error, url-override, new-window and certificate-error events to
 * one RQ_WebViewListener, and applies an RQ_WebViewSettings that its container shares. The
 * constructor installs the two clients and then calls reloadSettings. The colour setters write
 * back into the shared settings, so a later reloadSettings, or a view built from the same
 * settings, keeps the colour.
 */
package jp.co.torlano.rqframework.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that hands its page events to a listener and shows its container's settings.
 */
public class RQ_WebView extends WebView {

    /**
     * The answer from shouldOverrideUrlLoading goes back to the WebView unchanged;
     * getAllowSslTrustedHosts decides, one host at a time, whether a certificate error is let
     * through.
     */
    public interface RQ_WebViewListener {

        void onPageStarted(RQ_WebView webView, String url);
        void onPageFinished(RQ_WebView webView, String url);
        void onReceivedError(RQ_WebView webView, int errorCode, String description, String url);
        boolean shouldOverrideUrlLoading(RQ_WebView webView, String url);
        void onCreateWindow(String url);
        boolean getAllowSslTrustedHosts(String host);
    }

    /**
     * Held by reference, not copied, so changes made here or by the container are seen on both
     * sides.
     */
    private final RQ_WebViewSettings settings;
    // Kept on the UI thread for the getters, which Unity calls from its own thread, where a WebView
    // refuses to answer.
    private volatile String lastLoadedUrl = "";
    private volatile boolean canGoBack = false;
    private volatile boolean canGoForward = false;
    private volatile String userAgent = "";

    public RQ_WebView(Context context, final RQ_WebViewListener listener, RQ_WebViewSettings settings)
    {
        super(context);
        this.settings = settings;

        // The manager runs scripts as javascript: urls; new windows are reported, not opened.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportMultipleWindows(true);

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                listener.onPageStarted(RQ_WebView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Stored before the listener is called, so a listener that reads getLastLoadedUrl
                // already sees the new url.
                lastLoadedUrl = url;
                listener.onPageFinished(RQ_WebView.this, url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
            {
                // Refreshed whenever the history changes, so the cached values follow back and
                // forward navigation.
                canGoBack = canGoBack();
                canGoForward = canGoForward();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                listener.onReceivedError(RQ_WebView.this, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // True stops the WebView from loading the url itself.
                return listener.shouldOverrideUrlLoading(RQ_WebView.this, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // The host comes from the failing url. Proceed is called only when the listener
                // allows that host; otherwise cancel stops the load.
                if (listener.getAllowSslTrustedHosts(Uri.parse(error.getUrl()).getHost()))
                {
                    handler.proceed();
                }
                else
                {
                    handler.cancel();
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // The new window's url is read from the hit-test result of the touched link.
                // Returning false tells the WebView that no window was created.
                listener.onCreateWindow(view.getHitTestResult().getExtra());
                return false;
            }
        });

        // Runs last, so the settings are applied over the WebView defaults set above.
        reloadSettings();
    }

    public void reloadSettings()
    {
        WebSettings webSettings = getSettings();
        webSettings.setBuiltInZoomControls(settings.isDisplayZoomControlsEnable);
        webSettings.setDisplayZoomControls(settings.isDisplayZoomControlsEnable);
        webSettings.setUseWideViewPort(settings.isUseWideViewPort);
        webSettings.setLoadWithOverviewMode(settings.isLoadWithOverviewMode);
        webSettings.setUserAgentString(settings.customUserAgent);
        // Read back after setting, so getUserAgent gives the string actually in effect, including
        // the view's own when the custom one is empty.
        userAgent = webSettings.getUserAgentString();
        setVerticalScrollBarEnabled(settings.isVerticalScrollBarEnabled);
        setHorizontalScrollBarEnabled(settings.isHorizontalScrollBarEnabled);
        // With isBounce true the view over-scrolls only when its content can scroll; with it false
        // it never does.
        setOverScrollMode(settings.isBounce ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
        setBackgroundColor(settings.backgroundColor);
    }

    /**
     * Keeps the background's colour and makes it fully transparent or fully opaque.
     */
    public void setAlpha(boolean isTransparent)
    {
        // Example: white (255, 255, 255) with isTransparent true becomes argb(0, 255, 255, 255),
        // which is the same colour with zero alpha.
        setColor(isTransparent ? 0 : 255, Color.red(settings.backgroundColor), Color.green(settings.backgroundColor), Color.blue(settings.backgroundColor));
    }

    public void setColor(int alpha, int red, int green, int blue)
    {
        // Stored into the shared settings, so reloadSettings applies it again.
        settings.backgroundColor = Color.argb(alpha, red, green, blue);
        setBackgroundColor(settings.backgroundColor);
    }

    public void setColor(int red, int green, int blue)
    {
        // The current alpha is kept; for example, after setAlpha(true), setColor(0, 0, 0) gives
        // transparent black.
        setColor(Color.alpha(settings.backgroundColor), red, green, blue);
    }

    public boolean getCanGoBack()
    {
        return canGoBack;
    }

    public boolean getCanGoForward()
    {
        return canGoForward;
    }

    /**
     * The url of the last page that finished loading, "" before any.
     */
    public String getLastLoadedUrl()
    {
        return lastLoadedUrl;
    }

    public String getUserAgent()
    {
        return userAgent;
    }
}
