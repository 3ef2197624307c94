/*
 * Tests the web view manager under Robolectric with two shadows: one records third-party cookie
 * acceptance per WebView, the other throws when certain WebView getters run off the main looper.
 * Each test starts a host activity and clears the plugin's static manager so that a fresh one is
 * built. view() finds the WebView made for the "Browser" container. unity() idles the main looper
 * and returns the messages sent to Unity. Most calls run on the test thread, which Robolectric
 * treats as the main looper thread. fromUnityThread runs a getter on a thread named UnityMain, so
 * those assertions pass only if the manager keeps the guarded WebView calls off that thread. Many
 * tests call setters before any view exists, to check that a container records the state and
 * applies it once the view is made.
 */
package jp.co.torlano.rqframework.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewTest.RecordingCookieManager.class, WebViewTest.ThreadCheckingWebView.class})
public class WebViewTest {
    // Base page for loads, and the untrusted host in the SSL check.
    private static final String URL = "https://www.example.com/";

    /** Robolectric's cookie manager ignores third-party cookie acceptance: this one keeps it. */
    @Implements(CookieManager.class)
    public static class RecordingCookieManager extends ShadowCookieManager {
        /**
         * Static so tests can read it directly; keyed by the WebView the setting was made for.
         */
        static final Map<WebView, Boolean> thirdPartyCookies = new HashMap<>();
        private static CookieManager cookieManager;

        @Implementation
        protected static CookieManager getInstance() {
            // One manager per test, so every getInstance call returns the same object and shares
            // what it has recorded.
            if (cookieManager == null) {
                // RoboCookieManager still stores cookies for the cookie tests; only third-party
                // acceptance is overridden.
                cookieManager = new RoboCookieManager() {
                    @Override
                    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                        thirdPartyCookies.put(webView, accept);
                    }
                };
            }
            return cookieManager;
        }

        @Resetter
        public static void reset() {
            // Robolectric calls this between tests, so neither the manager nor recorded settings
            // carry over.
            cookieManager = null;
            thirdPartyCookies.clear();
        }
    }

    /** Like a device's WebView, and unlike Robolectric's, refuses these calls off the thread that made it. */
    @Implements(WebView.class)
    public static class ThreadCheckingWebView extends ShadowWebView {
        private static void checkThread() {
            // Every thread except the main looper's thread fails here, UnityMain included.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
            }
        }

        /**
         * Only these three getters are checked; they back the getters the tests call from
         * UnityMain.
         */
        @Implementation
        protected boolean canGoBack() {
            checkThread();
            return super.canGoBack();
        }

        @Implementation
        protected boolean canGoForward() {
            checkThread();
            return super.canGoForward();
        }

        @Implementation
        protected WebSettings getSettings() {
            checkThread();
            return super.getSettings();
        }
    }

    /** Calls as Unity does, from its own thread rather than Android's UI thread. */
    private static <T> T fromUnityThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "UnityMain").start();
        // Waits for the call, and rethrows any failure wrapped in ExecutionException, which fails
        // the test.
        return task.get();
    }

    private Activity activity;
    private RQ_WebViewManager manager;

    @Before
    public void setUp() {
        activity = UnityHost.start();
        // Without this, getInstance would return the previous test's manager along with its
        // containers.
        ReflectionHelpers.setStaticField(RQ_WebViewPlugin.class, "manager", null);
        manager = RQ_WebViewPlugin.getInstance();
    }

    private RQ_WebView view() {
        return WebViewExample.webView(activity);
    }

    private List<String> unity() {
        shadowOf(Looper.getMainLooper()).idle();
        return UnityHost.messages();
    }

    private RQ_WebView loaded() {
        // Creates the "Browser" view on first use.
        manager.loadUrl("Browser", URL);
        return view();
    }

    @Test
    public void pagesLoadWithTheHeaderFieldsAndTheirEventsReachUnity() {
        manager.postUrl("Browser", URL + "form", "a=1".getBytes());
        RQ_WebView view = view();
        manager.setRequestHeaderField("Browser", "X-Game", "demo");
        manager.loadUrl("Browser", URL);
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-Game", "demo"), shadowOf(view).getLastAdditionalHttpHeaders());
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, URL, null);
        client.onPageFinished(view, URL);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", URL + "missing");

        manager.loadHTMLString("Browser", "<p>Hello</p>", URL);
        assertEquals("<p>Hello</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(URL, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        manager.reload("Browser");
        manager.stopLoading("Browser");
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // OnCreateWebView appears once, though postUrl, loadUrl and loadHTMLString all target
        // "Browser", so the view is made only once. Code -2 is WebViewClient.ERROR_HOST_LOOKUP.
        assertEquals(Arrays.asList("Browser.OnCreateWebView()", "Browser.OnPageStarted(" + URL + ")", "Browser.OnPageFinished(" + URL + ")",
                "Browser.OnReceiveError(code:-2,url:" + URL + "missing)"), unity());
    }

    @Test
    public void theAreaIsCentredAndTheViewIsShownColouredAndDestroyed() {
        RQ_WebView view = loaded();
        // The first two numbers are the centre. With centre 240,400 and size 400x600, left is
        // 240-200=40 and top is 400-300=100. Right is display width minus 440 (40+400), and bottom
        // is display height minus 700.
        manager.setAreaRect("Browser", 240, 400, 400, 600);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        assertEquals(Arrays.asList(400, 600, 40, 100, display.x - 440, display.y - 700), Arrays.asList(params.width, params.height,
                params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));

        manager.setWebViewVisiblity("Browser", false);
        assertEquals(View.GONE, view.getVisibility());
        manager.setBackgroundColor("Browser", 10, 20, 30, 128);
        assertEquals(Color.argb(128, 10, 20, 30), shadowOf(view).getBackgroundColor());
        manager.setBackgroundColor("Browser", 40, 50, 60);
        // The three-argument form changes only the colour and keeps alpha 128.
        assertEquals(Color.argb(128, 40, 50, 60), shadowOf(view).getBackgroundColor());
        manager.setTransparent("Browser", true);
        // Transparency sets alpha to 0 but keeps the colour.
        assertEquals(Color.argb(0, 40, 50, 60), shadowOf(view).getBackgroundColor());

        manager.destroy("Browser");
        assertNull(view());
    }

    @Test
    public void aContainerKeepsItsStateUntilItsWebViewIsMadeAndAppliesItThen() {
        manager.setAreaRect("Browser", 100, 100, 50, 30);
        manager.setWebViewVisiblity("Browser", false);
        manager.clearCache("Browser");
        manager.setBackgroundColor("Browser", 1, 2, 3, 4);
        manager.setBackgroundColor("Browser", 5, 6, 7);
        manager.setTransparent("Browser", false);
        manager.reload("Browser");
        manager.stopLoading("Browser");
        manager.goBack("Browser");
        // None of the calls above made a view; the getters fall back to "" and false.
        assertNull(view());
        assertEquals("", manager.getCurrentUrl("Browser"));
        assertEquals("", manager.getUserAgent("Browser"));
        assertFalse(manager.getCanGoBack("Browser"));
        assertFalse(manager.getCanGoForward("Browser"));

        RQ_WebView view = loaded();
        assertEquals(50, view.getLayoutParams().width);
        assertEquals(30, view.getLayoutParams().height);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertEquals(Color.argb(255, 5, 6, 7), shadowOf(view).getBackgroundColor());
        // On creation the view takes the recorded size, visibility, cache clear and colour (opaque
        // 5,6,7), but the earlier reload is not replayed.
        assertEquals(0, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void scriptsLoadAsJavascriptUrlsWithoutTrailingSemicolonsAndTheCacheClears() {
        RQ_WebView view = loaded();
        manager.addJavaScript("Browser", "var a = 1;");
        // addJavaScript keeps the script's trailing semicolon.
        assertEquals("javascript:var a = 1;", shadowOf(view).getLastLoadedUrl());
        manager.executeJavaScript("Browser", " go(); ;; ");
        // Leading space and the trailing ";; " are dropped, leaving "go(); ".
        assertEquals("javascript:go(); ", shadowOf(view).getLastLoadedUrl());
        manager.executeJavaScript("Browser", "go();;");
        // Both trailing semicolons are dropped.
        assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());
        manager.executeJavaScript("Browser", "");
        manager.addJavaScript("Browser", "");
        // Empty scripts load nothing, so the last URL stays unchanged.
        assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());

        assertFalse(shadowOf(view).wasClearCacheCalled());
        manager.clearCache("Browser");
        assertTrue(shadowOf(view).wasClearCacheCalled());
    }

    @Test
    public void historyMovesBackAndForwardAndTheCurrentUrlIsTheLastPageLoaded() throws Exception {
        RQ_WebView view = loaded();
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals("", manager.getCurrentUrl("Browser"));
        client.onPageFinished(view, URL);
        // The current URL stays empty until a page finishes, then becomes that page's URL.
        assertEquals(URL, manager.getCurrentUrl("Browser"));

        // The history is still empty here, so this call is not passed on: the final goForward
        // count is 1 despite two calls.
        manager.goForward("Browser");
        shadowOf(view).pushEntryToHistory(URL);
        shadowOf(view).pushEntryToHistory(URL + "next");
        client.doUpdateVisitedHistory(view, URL + "next", false);
        // Passes only if the answer comes without calling the WebView's canGoBack on UnityMain,
        // which the shadow forbids.
        assertTrue(fromUnityThread(() -> manager.getCanGoBack("Browser")));
        assertFalse(fromUnityThread(() -> manager.getCanGoForward("Browser")));
        manager.goBack("Browser");
        client.doUpdateVisitedHistory(view, URL, false);
        assertTrue(fromUnityThread(() -> manager.getCanGoForward("Browser")));
        manager.goForward("Browser");
        assertEquals(Arrays.asList(1, 1), Arrays.asList(shadowOf(view).getGoBackInvocations(), shadowOf(view).getGoForwardInvocations()));
    }

    @Test
    public void settingsApplyToAWebViewMadeLaterAndToTheOneThereNow() throws Exception {
        manager.setUserAgent("Browser", "GameAgent/1");
        manager.setZoomEnable("Browser", true);
        manager.setVerticalScrollBarEnabled("Browser", false);
        RQ_WebView view = loaded();
        assertEquals("GameAgent/1", fromUnityThread(() -> manager.getUserAgent("Browser")));
        assertTrue(view.getSettings().getBuiltInZoomControls());
        assertFalse(view.isVerticalScrollBarEnabled());
        // JavaScript is on for every new view, though no test call enabled it.
        assertTrue(view.getSettings().getJavaScriptEnabled());

        manager.setUseWideViewPort("Browser", true);
        manager.setLoadWithOverviewMode("Browser", true);
        manager.setHorizontalScrollBarEnabled("Browser", false);
        manager.setBounce("Browser", false);
        manager.setZoomEnable("Browser", false);
        manager.setUserAgent("Browser", "GameAgent/2");
        assertTrue(view.getSettings().getUseWideViewPort());
        assertTrue(view.getSettings().getLoadWithOverviewMode());
        assertFalse(view.isHorizontalScrollBarEnabled());
        // Turning bounce off sets the over-scroll mode to never.
        assertEquals(View.OVER_SCROLL_NEVER, view.getOverScrollMode());
        assertFalse(view.getSettings().getBuiltInZoomControls());
        assertEquals("GameAgent/2", fromUnityThread(() -> manager.getUserAgent("Browser")));
        manager.setUserAgent("Browser", "");
        // An empty user agent restores the platform default.
        assertEquals(WebSettings.getDefaultUserAgent(activity), fromUnityThread(() -> manager.getUserAgent("Browser")));
    }

    @Test
    public void schemesLinksNewWindowsAndTrustedSslHosts() {
        RQ_WebView view = loaded();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Until schemes are registered, a custom scheme loads normally.
        assertFalse(client.shouldOverrideUrlLoading(view, "game://reward"));
        manager.setUrlSchemes("Browser", "game://", "unity:");
        assertTrue(client.shouldOverrideUrlLoading(view, "game://reward"));
        // Only URLs that start with a registered scheme are taken over and reported to Unity.
        assertFalse(client.shouldOverrideUrlLoading(view, URL + "next"));

        for (String link : Arrays.asList("mailto:player@example.com", "tel:123", "sms:456")) {
            assertTrue(client.shouldOverrideUrlLoading(view, link));
        }
        // getNextStartedActivity returns the most recent start first, so the list runs newest
        // first.
        List<String> started = new ArrayList<>(); // newest first
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent.getAction() + " " + intent.getDataString() + (intent.getCategories() == null ? "" : " " + intent.getCategories().size()));
        }
        // sms opens a VIEW intent with two categories, tel opens DIAL, and mailto opens SENDTO.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW + " sms:456 2", Intent.ACTION_DIAL + " tel:123",
                Intent.ACTION_SENDTO + " mailto:player@example.com"), started);
        // Robolectric now fails starts that nothing resolves, and the manager then leaves these
        // links to the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (String link : Arrays.asList("mailto:player@example.com", "tel:123", "sms:456")) {
            assertFalse(client.shouldOverrideUrlLoading(view, link));
        }

        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, URL + "popup"));
        // The new window's URL is read from the anchor under the hit test, then reported to Unity.
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null);
        assertEquals(Arrays.asList("Browser.OnCreateWebView()", "Browser.OnMatchScheme(game://reward)", "Browser.OnCreateWindow(" + URL + "popup)"),
                unity());

        manager.addSslTrustedHost("Browser", "Trusted.Example.com");
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://trusted.example.com/"));
        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));
        // The trusted host was given in mixed case yet matches the lower-case error URL; any other
        // host is cancelled.
        assertEquals(Arrays.asList("proceed", "cancel"), answers);
    }

    @Test
    public void headerFieldsAreSetRemovedByAnEmptyValueAndCleared() {
        manager.setRequestHeaderField("Browser", "A", "1");
        manager.setRequestHeaderField("Browser", "B", "2");
        manager.setRequestHeaderField("Browser", "A", "");
        manager.setRequestHeaderField("Browser", "", "3");
        RQ_WebView view = loaded();
        // An empty value removes "A", and an empty name is ignored.
        assertEquals(Collections.singletonMap("B", "2"), shadowOf(view).getLastAdditionalHttpHeaders());

        manager.clearRequestHeaderField("Browser");
        manager.loadUrl("Browser", URL);
        assertEquals(Collections.emptyMap(), shadowOf(view).getLastAdditionalHttpHeaders());
    }

    @Test
    public void containersMadeFromUnitysThreadAndTheUiThreadAtOnceAreAllKept() throws Exception {
        // 2000 names per thread, all distinct, so 4000 containers are expected.
        int count = 2000;
        FutureTask<Void> unity = new FutureTask<>(() -> {
            for (int i = 0; i < count; i++) {
                manager.setRequestHeaderField("Unity" + i, "X-Game", "demo");
            }
            return null;
        });
        new Thread(unity, "UnityMain").start();
        for (int i = 0; i < count; i++) {
            manager.setZoomEnable("Ui" + i, true);
        }
        unity.get();
        // A lower count would mean a container was lost while both threads added at once.
        assertEquals(2 * count, manager.containerList.size());
    }

    @Test
    public void cookiesAreSetReadByTheirNameAndCleanedForOneHostOrAll() {
        String host = "https://www.example.com";
        String other = "https://other.example.com";
        assertEquals("", manager.getCookie(host, "session"));
        manager.setCookie(host, "session=abc");
        manager.setCookie(host, "theme=dark");
        assertEquals("abc", manager.getCookie(host, "session"));
        manager.setCookie(host, "session_id=xyz");
        // Matching is by whole name: "session_id" does not count as "session".
        assertEquals("abc", manager.getCookie(host, "session"));
        assertEquals("", manager.getCookie(host, "missing"));

        manager.setCookie(other, "theme=light");
        manager.cleanCookie(host);
        assertEquals(Arrays.asList("", ""), Arrays.asList(manager.getCookie(host, "session"), manager.getCookie(host, "theme")));
        assertEquals("light", manager.getCookie(other, "theme"));
        // null clears cookies for every host.
        manager.cleanCookie(null);
        assertEquals("", manager.getCookie(other, "theme"));
    }

    @Test
    public void thirdPartyCookiesAreAllowedForTheWebViewsThereNowAndMadeLater() {
        RQ_WebView first = loaded();
        // A new view starts with third-party cookies refused.
        assertEquals(false, RecordingCookieManager.thirdPartyCookies.get(first));
        manager.AllowThirdPartyCookies(true);
        assertEquals(true, RecordingCookieManager.thirdPartyCookies.get(first));

        manager.loadUrl("Other", URL);
        // The second container's view sits beside the first in the same parent, at index 1.
        RQ_WebView second = (RQ_WebView) ((ViewGroup) first.getParent()).getChildAt(1);
        assertEquals(true, RecordingCookieManager.thirdPartyCookies.get(second));
        manager.AllowThirdPartyCookies(false);
        // Turning acceptance off reaches every view, including the one made after it was turned
        // on.
        assertEquals(Arrays.asList(false, false), Arrays.asList(RecordingCookieManager.thirdPartyCookies.get(first),
                RecordingCookieManager.thirdPartyCookies.get(second)));
    }
}
