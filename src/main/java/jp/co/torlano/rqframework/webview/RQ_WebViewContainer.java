/*
 * Wraps one lazily created RQ_WebView and relays its events to a RQ_WebViewContainerListener,
 * passing this container with each one. Setters record state: the area rectangle, visibility, a
 * pending cache clear, and fields of the shared settings object. That state is applied directly
 * only once the web view exists. The first call that needs the view builds it in getWebView, tells
 * the listener through onCreateWebView, then replays the stored state. Link handling, custom URL
 * schemes, request headers and trusted SSL hosts are kept here and consulted by the web view's
 * callbacks, and destroy drops the view so a later load builds a new one from the same stored
 * state.
 */
package jp.co.torlano.rqframework.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class RQ_WebViewContainer {

    /**
     * Callbacks the owner implements: setPosition, onCreateWebView and removeWebView let it place,
     * attach and detach the view, and the rest forward page events with this container as the
     * first argument.
     */
    interface RQ_WebViewContainerListener {

        void setPosition(RQ_WebViewContainer container, RQ_WebView webView, Rect rect);
        void onCreateWebView(RQ_WebViewContainer container, RQ_WebView webView);
        void removeWebView(RQ_WebViewContainer container, RQ_WebView webView);

        void onPageStarted(RQ_WebViewContainer container, RQ_WebView webView, String url);
        void onPageFinished(RQ_WebViewContainer container, RQ_WebView webView, String url);
        void onReceivedError(RQ_WebViewContainer container, RQ_WebView webView, int errorCode, String description, String url);
        void onMatchScheme(RQ_WebViewContainer container, RQ_WebView webView, String url);
        void onCreateWindow(RQ_WebViewContainer container, RQ_WebView webView, String url);
    }

    /**
     * Always this; the anonymous web view listener uses it because inside that class this refers
     * to the listener itself.
     */
    private RQ_WebViewContainer instance;
    private RQ_WebView webView;
    private Rect areaRect;
    /**
     * Visibility, area and a pending cache clear are remembered while no web view exists and are
     * replayed by InitializeWebView when one is built.
     */
    private boolean webViewVisible = true;
    private boolean isBookClearCache = false;
    /**
     * Prefixes checked against each navigated URL; while null, no URL is reported through
     * onMatchScheme.
     */
    private String[] schemes;
    /**
     * Extra headers passed with every loadUrl call; all three methods that touch the map are
     * synchronized on this object.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    /**
     * Hosts for which getAllowSslTrustedHosts answers true; duplicates are kept and no method
     * removes entries.
     */
    private ArrayList<String> sslTrustedHosts = new ArrayList<String>();

    public final String name;
    public final Context context;
    public final RQ_WebViewSettings settings;
    public final RQ_WebViewContainerListener webViewContainerListener;

    public RQ_WebViewContainer(String name, Context context, final RQ_WebViewSettings settings, RQ_WebViewContainerListener listener)
    {
        this.name                  = name;
        this.context               = context;
        this.settings              = settings;
        this.webViewContainerListener = listener;
        this.instance              = this;
    }

    public RQ_WebViewContainer(String name, Context context, RQ_WebViewContainerListener listener)
    {
        this(name, context, new RQ_WebViewSettings(), listener);
    }

    /**
     * Builds the web view on first use and returns the same one until destroy clears it.
     * onCreateWebView runs before InitializeWebView, so the view is already attached to its parent
     * when setAreaRect asks the listener to position it.
     */
    private RQ_WebView getWebView()
    {
        if (webView == null)
        {
            webView = new RQ_WebView(context, new RQ_WebView.RQ_WebViewListener() {

                @Override
                public void onPageStarted(RQ_WebView webView, String url)
                {
                    webViewContainerListener.onPageStarted(instance,webView, url);
                }

                @Override
                public void onPageFinished(RQ_WebView webView, String url)
                {
                    webViewContainerListener.onPageFinished(instance, webView, url);
                }

                @Override
                public void onReceivedError(RQ_WebView webView, int errorCode, String description, String url)
                {
                    webViewContainerListener.onReceivedError(instance, webView, errorCode, description, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(RQ_WebView webView, String url) {

                    // Mailto
                    if (url.startsWith("mailto:"))
                    {
                        // If starting the activity throws, for example because nothing handles the
                        // intent, the error is logged and the URL falls through to the custom
                        // scheme check instead of being reported as handled.
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                            context.startActivity(intent);
                            return true;
                        }
                        catch (Exception e) {

                            Log.e("webviewlib", e.getMessage());
                        }
                    }
                    // Tel
                    else if (url.startsWith("tel:"))
                    {
                        try {
                            Uri uri       = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            context.startActivity(intent);
                            return true;
                        }
                        catch (Exception e) {

                            Log.e("webviewlib", e.getMessage());
                        }
                    }
                    // SMS
                    else if (url.startsWith("sms:"))
                    {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // Only activities whose intent filters declare both the DEFAULT and
                            // BROWSABLE categories can receive this intent.
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.addCategory("android.intent.category.BROWSABLE");
                            context.startActivity(intent);
                            return true;
                        }
                        catch (Exception e) {

                            Log.e("webviewlib", e.getMessage());
                        }
                    }
                    if ((schemes == null) || (url == null))
                    {
                        return false;
                    }
                    for (String scheme : schemes) {
                        if (url.startsWith(scheme)){
                            webViewContainerListener.onMatchScheme(instance, webView, url);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onCreateWindow(String url) {

                    webViewContainerListener.onCreateWindow(instance, webView, url);
                }

                @Override
                public boolean getAllowSslTrustedHosts(String host) {

                    for (String trustedHost : sslTrustedHosts) {

                        if (trustedHost.equalsIgnoreCase(host)) {

                            return true;
                        }
                    }
                    return false;
                }
            }, settings);

            webViewContainerListener.onCreateWebView(instance, webView);

            InitializeWebView();
        }
        return webView;
    }

    private void InitializeWebView()
    {
        // apply the state stored before the webview existed
        setAreaRect(areaRect);
        setWebViewVisiblity(webViewVisible);
        // A clear requested before the view existed is performed now; clearCache resets the flag
        // because webView is already set at this point.
        if (isBookClearCache)
        {
            clearCache();
        }
    }

    /**
     * Copies the rectangle so later changes to the caller's Rect do not affect the stored area; a
     * null rect keeps the previous area and only sends it to the listener again.
     */
    public void setAreaRect(Rect rect)
    {
        if (rect != null)
        {
            areaRect = new Rect(rect);
        }


        if (webView != null)
        {
            webViewContainerListener.setPosition(instance, getWebView(), areaRect);
        }
    }
    /**
     * Synchronized with the header setters so the header map does not change while it is handed to
     * the view.
     */
    public synchronized void loadUrl(String url)
    {
        getWebView().loadUrl(url, headers);
    }

    public void postUrl(String url, byte[] postData)
    {
        getWebView().postUrl(url, postData);
    }

    /**
     * Does nothing before a web view exists rather than creating one just to reload it.
     */
    public void reload()
    {
        if (webView == null)
        {
            return;
        }
        getWebView().reload();
    }

    public void stopLoading()
    {
        if (webView == null)
        {
            return;
        }
        getWebView().stopLoading();
    }

    public void setWebViewVisiblity(boolean isVisible)
    {
        webViewVisible = isVisible;

        if (webView == null)
        {
            return;
        }
        getWebView().setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setTransparent(boolean isTransparent)
    {
        // Before the view exists only the alpha of the stored colour changes: 0xFF336699 becomes
        // 0x00336699 when transparent. Red, green and blue stay in settings, which the web view
        // receives when it is built.
        if (webView == null)
        {
            //Buffer
            settings.backgroundColor = Color.argb(
                    isTransparent ? 0 : 255, Color.red(settings.backgroundColor), Color.green(settings.backgroundColor), Color.blue(settings.backgroundColor));
            return;
        }
        getWebView().setAlpha(isTransparent);
    }

    public void setBackgroundColor(int alpha, int red, int green, int blue)
    {
        if (webView == null)
        {
            //Buffer
            settings.backgroundColor = Color.argb(alpha, red, green, blue);
            return;
        }
        getWebView().setColor(alpha, red, green, blue);
    }

    public void setBackgroundColor(int red, int green, int blue)
    {
        if (webView == null)
        {
            // Keeps the stored alpha and replaces only red, green and blue.
            settings.backgroundColor = Color.argb(Color.alpha(settings.backgroundColor), red, green, blue);
            return;
        }

        getWebView().setColor(red, green, blue);
    }

    /**
     * An empty script is ignored; otherwise the script goes unchanged through loadUrl as a
     * javascript: URL, which builds the view first if none exists.
     */
    public void addJavaScript(String scripts)
    {
        if (scripts.isEmpty())
        {
            return;
        }

        loadUrl(String.format("javascript:%s", scripts));
    }

    public void executeJavaScript(String scripts)
    {
        if (scripts.isEmpty())
        {
            return;
        }

        // Trailing semicolons are stripped after trimming: "alert(1);; " becomes "alert(1)".
        String result = scripts.trim();
        while(result.endsWith(";"))
        {
            if(result.length() == 0) break;
            result = result.substring(0, (result.length() - 1));
        }

        loadUrl(String.format("javascript:%s", result));
    }

    /**
     * Without a web view the clear is only booked and is performed by InitializeWebView when the
     * view is built.
     */
    public void clearCache()
    {
        if (webView == null)
        {
            isBookClearCache = true;
            return;
        }
        isBookClearCache = false;
        getWebView().clearCache(true);
    }

    /**
     * The listener removes the view from its parent before the reference is dropped. Stored area,
     * visibility, settings, schemes, headers and trusted hosts stay, so the next call that needs a
     * view builds one with them.
     */
    public void destroy()
    {
        if (webView == null)
        {
            return;
        }

        webViewContainerListener.removeWebView(instance, webView);
        webView = null;
    }

    /**
     * Answers false with no web view, and goBack relies on this check to skip a null webView.
     */
    public boolean getCanGoBack() {

        if (webView == null) return false;
        return webView.getCanGoBack();
    }

    public boolean getCanGoForward() {
        if (webView == null) return false;
        return webView.getCanGoForward();
    }

    public void goBack() {
        if (getCanGoBack() == false) return;
        webView.goBack();
    }

    public void goForward() {

        if (getCanGoForward() == false) return;
        webView.goForward();
    }

    public void loadHTMLString(String htmlString, String baseUrl) {

        getWebView().loadDataWithBaseURL(baseUrl, htmlString, "text/html", "UTF-8", null);
    }

    /**
     * An empty string means no web view has been built yet.
     */
    public String getCurrentUrl() {
        if (webView == null) return "";
        return webView.getLastLoadedUrl();
    }

    /**
     * Settings setters write the shared settings object first, so a view built later picks the
     * value up, and call reloadSettings only on an existing view.
     */
    public void setZoomEnable(boolean isEnable) {

        settings.isDisplayZoomControlsEnable = isEnable;
        if (webView == null) return;
        webView.reloadSettings();
    }

    public void setSchemes(String... schemes) {
        this.schemes = schemes;
    }

    public void setUseWideViewPort(boolean isUse) {

        settings.isUseWideViewPort = isUse;
        if (webView == null) return;
        webView.reloadSettings();
    }

    public void setLoadWithOverviewMode(boolean isUse) {

        settings.isLoadWithOverviewMode = isUse;
        if (webView == null) return;
        webView.reloadSettings();

    }

    public void setUserAgent(String userAgent) {

        if (userAgent == null) userAgent = "";
        settings.customUserAgent = userAgent;
        if (webView == null) return;
        webView.reloadSettings();
    }

    public String getUserAgent() {
        if (webView == null) return "";
        return webView.getUserAgent();
    }

    /**
     * An empty key is ignored and an empty value removes the header, so a header can never hold an
     * empty value.
     */
    public synchronized void setRequestHeaderField(String key, String value) {

        if (key.isEmpty()) return;

        if (value.isEmpty())
        {
            headers.remove(key);
        }
        else
        {
            headers.put(key, value);
        }
    }

    public synchronized void clearRequestHeader() {
        headers.clear();
    }

    public void setVerticalScrollBarEnabled(boolean isEnable) {

        settings.isVerticalScrollBarEnabled = isEnable;
        if (webView == null) return;

        webView.reloadSettings();
    }

    public void setHorizontalScrollBarEnabled(boolean isEnable) {

        settings.isHorizontalScrollBarEnabled = isEnable;
        if (webView == null) return;
        webView.reloadSettings();
    }

    public void setBounce(boolean isEnable) {

        settings.isBounce = isEnable;

        if (webView == null) return;
        webView.reloadSettings();
    }

    public void addSslTrustedHost(String host) {

        if (host.isEmpty()) return;

        sslTrustedHosts.add(host);
    }
}
