/*
 * Keeps web view containers keyed by name and drives them on behalf of Unity. Most public methods
 * post their work through SafeRun to the activity's UI thread, where getWebViewContainer finds the
 * container with that name or creates and registers one. The listener given to each new container
 * attaches its view to parentView, sizes it with layout margins, and reports page events back to
 * Unity with UnitySendMessage, using the container name as the receiving object's name. Queries,
 * the header, scheme and trusted-host setters, and the cookie methods run directly on the caller's
 * thread instead. Third-party cookie permission is one manager-wide flag applied to the web views
 * it attaches.
 */
package jp.co.torlano.rqframework.webview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class RQ_WebViewManager {

    private Context context = null;
    /**
     * Names stay unique because a container is only added after a failed lookup inside the
     * synchronized getWebViewContainer.
     */
    ArrayList<RQ_WebViewContainer> containerList = new ArrayList<RQ_WebViewContainer>();
    /**
     * Parent of every created web view; setPosition computes margins against the display size, not
     * this view's size.
     */
    private ViewGroup parentView = null;
    /**
     * Read by each new web view in onCreateWebView; AllowThirdPartyCookies also applies it to
     * existing ones.
     */
    private boolean isAllowThirdPartyCookies = false;

    public RQ_WebViewManager(Context context, ViewGroup activityView) {

        this.context    = context;
        this.parentView = activityView;
    }

    /**
     * Posts the task to the UI thread and returns at once; an exception inside the task is logged
     * and swallowed, so callers get no result or error back.
     */
    protected void SafeRun( final Runnable task ) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch ( Exception e ) {
                    Log.e("webviewlib", "ui thread run failed. : " + e.getMessage());
                }
            }
        });
    }

    /**
     * Lookup by exact name, creating the container when none matches. Creating a container does
     * not create its web view; that waits for the container's first call that needs the view.
     */
    private synchronized RQ_WebViewContainer getWebViewContainer(String name)
    {
        RQ_WebViewContainer targetInstance = null;

        for (RQ_WebViewContainer webViewInstance : containerList)
        {
            if (webViewInstance.name.equals(name))
            {
                targetInstance = webViewInstance;
                break;
            }
        }

        if (targetInstance == null)
        {
            targetInstance = new RQ_WebViewContainer(name, context, new RQ_WebViewContainer.RQ_WebViewContainerListener() {

                @Override
                public void onCreateWebView(RQ_WebViewContainer container, RQ_WebView webView) {

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {

                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }

                    parentView.addView(webView, params);
                    // Uses the flag's value at creation time, so views made after
                    // AllowThirdPartyCookies get the new setting.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, isAllowThirdPartyCookies);
                    // Calls the Unity method named by the second argument on the Unity object
                    // named container.name, with an empty message.
                    UnityPlayer.UnitySendMessage(container.name, "OnCreateWebView", "");
                }

                @Override
                public void removeWebView(RQ_WebViewContainer container, RQ_WebView webView) {

                    parentView.removeView(webView);
                }

                @Override
                public void setPosition(RQ_WebViewContainer container, RQ_WebView webView, Rect rect) {

                    // A null rect, which the container passes when no area was ever set, leaves
                    // the layout as it was added.
                    if (rect == null) return;

                    Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();

                    Point displayPoint = new Point();
                    display.getSize(displayPoint);

                    // The cast relies on the FrameLayout.LayoutParams given in onCreateWebView,
                    // which the container calls before its first setPosition.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)webView.getLayoutParams();
                    params.width = rect.width();
                    params.height = rect.height();
                    // On a 1080x1920 display, Rect(75,185,125,215) gives width 50, height 30 and
                    // margins left 75, top 185, right 955, bottom 1705.
                    params.setMargins(rect.left, rect.top, displayPoint.x - rect.right, displayPoint.y - rect.bottom);

                    webView.setLayoutParams(params);
                }

                @Override
                public void onPageStarted(RQ_WebViewContainer container, RQ_WebView webView, String url)
                {
                    UnityPlayer.UnitySendMessage(container.name, "OnPageStarted", url);
                }

                @Override
                public void onPageFinished(RQ_WebViewContainer container, RQ_WebView webView, String url)
                {
                    UnityPlayer.UnitySendMessage(container.name, "OnPageFinished", url);
                }

                @Override
                public void onReceivedError(RQ_WebViewContainer container, RQ_WebView webView, int errorCode, String description, String url)
                {
                    // name is this lookup's argument, equal to container.name. Locale.US keeps the
                    // number in ASCII digits: error -2 for about:blank gives
                    // "code:-2,url:about:blank".
                    UnityPlayer.UnitySendMessage(name, "OnReceiveError", String.format(Locale.US, "code:%d,url:%s", errorCode ,url));
                }

                @Override
                public void onMatchScheme(RQ_WebViewContainer container, RQ_WebView webView, String url) {

                    UnityPlayer.UnitySendMessage(name, "OnMatchScheme", url);
                }

                @Override
                public void onCreateWindow(RQ_WebViewContainer container, RQ_WebView webView, String url) {

                    UnityPlayer.UnitySendMessage(name, "OnCreateWindow", url);
                }

            });
            containerList.add(targetInstance);
        }
        return targetInstance;
    }

    /**
     * Unknown names are ignored. A found container first removes its view through destroy, then
     * leaves the list, so a later call with that name creates a fresh container without the old
     * schemes, headers or trusted hosts.
     */
    private synchronized void removeWebViewContainer(String name)
    {
        RQ_WebViewContainer targetInstance = null;
        for (RQ_WebViewContainer webViewInstance : containerList)
        {
            if (webViewInstance.name.equals(name))
            {
                targetInstance = webViewInstance;
                break;
            }
        }
        if (targetInstance == null)
        {
            return;
        }

        targetInstance.destroy();
        containerList.remove(targetInstance);
    }

    public void loadUrl(final String name, final String uri){
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).loadUrl(uri);
            }
        });

    }

    public void setAreaRect(final String name, final int x, final int y, final int width, final int height){
        SafeRun(new Runnable() {
            @Override
            public void run() {
                // x and y give the centre. With integer halving, x=100, y=200, width=51, height=30
                // gives Rect(75,185,125,215), so an odd width or height loses one pixel.
                getWebViewContainer(name).setAreaRect(new Rect(x - width / 2, y - height / 2, x + width / 2, y + height / 2));
            }
        });
    }

    public void postUrl(final String name, final String url, final byte[] postData) {
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).postUrl(url, postData);
            }
        });
    }

    public void reload(final String name){
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).reload();
            }
        });
    }

    public void stopLoading(final String name){
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).stopLoading();
            }
        });
    }

    public void setWebViewVisiblity(final String name, final boolean isVisiblity){
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setWebViewVisiblity(isVisiblity);
            }
        });
    }

    public void addJavaScript(final String name, final String scripts)
    {
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).addJavaScript(scripts);
            }
        });
    }

    public void executeJavaScript(final String name, final String scripts)
    {
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).executeJavaScript(scripts);
            }
        });
    }

    public void clearCache(final String name)
    {
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).clearCache();
            }
        });
    }

    /**
     * Applies to the web views there now and to those made later.
     */
    public void AllowThirdPartyCookies(final boolean isAllow)
    {
        // Stored on the caller's thread before posting, so a web view created by a task already
        // queued ahead of this one reads the new value too.
        isAllowThirdPartyCookies = isAllow;
        SafeRun(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < parentView.getChildCount(); i++) {
                    // Only direct children of parentView that are RQ_WebView are changed; other
                    // views are skipped.
                    if (parentView.getChildAt(i) instanceof RQ_WebView) {
                        CookieManager.getInstance().setAcceptThirdPartyCookies((RQ_WebView) parentView.getChildAt(i), isAllow);
                    }
                }
            }
        });
    }

    public void cleanCookie(String host)
    {
        CookieManager manager = CookieManager.getInstance();

        // A null or empty host removes every cookie; otherwise each cookie of that host is
        // replaced by one of the same name that expires at once.
        if (host == null || host.length() == 0)
        {
            manager.removeAllCookie();
        }
        else
        {
            String cookies = manager.getCookie(host);
            if (cookies != null)
            {
                // For a stored "a=1; b=2", the names "a" and "b" are cut at the first "=" and
                // trimmed, giving "a=; Max-Age=0" and "b=; Max-Age=0".
                for (String cookie : cookies.split(";"))
                {
                    manager.setCookie(host, cookie.split("=", 2)[0].trim() + "=; Max-Age=0");
                }
            }
        }

        // Persists the change with flush on Lollipop and later, or CookieSyncManager.sync on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager syncManager = CookieSyncManager.getInstance();
            if (syncManager != null)
            {
                syncManager.sync();
            }
        }
    }

    /**
     * Passes the cookie string straight to CookieManager with no flush, unlike cleanCookie.
     */
    public void setCookie(String host, String cookie)
    {
        CookieManager manager = CookieManager.getInstance();

        manager.setCookie(host, cookie);
    }

    /**
     * Returns the value of the last cookie part whose name is cookieKey; the value keeps any
     * leading space, and an empty string means not found.
     */
    public String getCookie(String host, String cookieKey)
    {
        CookieManager manager = CookieManager.getInstance();

        String cookies = manager.getCookie(host);

        if (cookies == null || cookies.isEmpty() == true)
        {
            return "";
        }

        String value = "";
        // For "a=1; b= 2" and key "b", each part is split at its first "=" and its name trimmed,
        // so " 2" is returned; a matching part with no "=" leaves the value found so far
        // unchanged.
        String[] cookieParts = cookies.split(";");
        for (String part : cookieParts)
        {
            String[] nameAndValue = part.split("=", 2);
            if (nameAndValue[0].trim().equals(cookieKey) == false)
            {
                continue;
            }
            if (nameAndValue.length >= 2)
            {
                value = nameAndValue[1];
            }
        }
        return value;
    }

    public void destroy(final String name)
    {
        SafeRun(new Runnable() {
            @Override
            public void run() {
                removeWebViewContainer(name);
            }
        });
    }

    public void setTransparent(final String name, final boolean isTransparent)
    {
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setTransparent(isTransparent);
            }
        });
    }

    /**
     * Arguments arrive as r, g, b, a and are handed to the container alpha first.
     */
    public void setBackgroundColor(final String name, final int r, final int g, final int b, final int a)
    {
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setBackgroundColor(a, r, g, b);
            }
        });
    }

    public void setBackgroundColor(final String name, final  int r, final  int g, final  int b)
    {
        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setBackgroundColor(r,g, b);
            }
        });
    }

    /**
     * Runs on the caller's thread rather than through SafeRun, creates an empty container for an
     * unknown name, and answers false while no web view exists.
     */
    public boolean getCanGoBack(final String name) {
        return getWebViewContainer(name).getCanGoBack();
    }

    public boolean getCanGoForward(final String name) {
        return getWebViewContainer(name).getCanGoForward();
    }

    public void goBack(final String name) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).goBack();
            }
        });
    }

    public void goForward(final String name) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).goForward();
            }
        });
    }

    public void loadHTMLString(final String name, final String htmlString, final String baseUrl) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).loadHTMLString(htmlString, baseUrl);
            }
        });
    }

    /**
     * Like the other direct queries, returns an empty string while the container has no web view.
     */
    public String getCurrentUrl(final String name) {
        return getWebViewContainer(name).getCurrentUrl();
    }

    public void setZoomEnable(final String name, final boolean isEnable) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setZoomEnable(isEnable);
            }
        });
    }

    /**
     * Stored at once on the caller's thread; the UI thread reads the schemes later when a
     * navigation is checked.
     */
    public void setUrlSchemes(final String name, String... schemes) {
        getWebViewContainer(name).setSchemes(schemes);
    }

    public void setUseWideViewPort(final String name, final boolean isUse) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setUseWideViewPort(isUse);
            }
        });

    }

    public void setLoadWithOverviewMode(final String name, final boolean isUse) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setLoadWithOverviewMode(isUse);
            }
        });
    }

    public void setUserAgent(final String name, final String userAgent) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                String agent = userAgent;
                if (agent == null) agent = "";
                getWebViewContainer(name).setUserAgent(agent);
            }
        });
    }

    public String getUserAgent(final String name) {
        return getWebViewContainer(name).getUserAgent();
    }

    /**
     * Runs on the caller's thread; the container's synchronized methods keep it from overlapping a
     * loadUrl on the UI thread.
     */
    public void setRequestHeaderField(final String name, final String key, final String value) {
        getWebViewContainer(name).setRequestHeaderField(key, value);
    }

    public void clearRequestHeaderField(String name) {
        getWebViewContainer(name).clearRequestHeader();
    }

    public void setVerticalScrollBarEnabled(final String name, final boolean isEnable) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setVerticalScrollBarEnabled(isEnable);
            }
        });
    }

    public void setHorizontalScrollBarEnabled(final String name, final boolean isEnable) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setHorizontalScrollBarEnabled(isEnable);
            }
        });
    }

    public void setBounce(final String name, final  boolean isEnable) {

        SafeRun(new Runnable() {
            @Override
            public void run() {
                getWebViewContainer(name).setBounce(isEnable);
            }
        });
    }

    /**
     * Not posted to the UI thread; the container ignores an empty host.
     */
    public void addSslTrustedHost(final String name, final String host) {
        getWebViewContainer(name).addSslTrustedHost(host);
    }
}
