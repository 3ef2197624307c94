/*
 * Runs the web view plug-in through the calls Unity makes on one container, "Browser", and prints
 * what reached Unity and what the WebView shadow recorded. The header field is set before loadUrl
 * so that the load carries it. Page events are fired by hand on the view found in Unity's player.
 * webView looks that view up again at the end to show whether destroy removed it.
 */
package jp.co.torlano.rqframework.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.unity3d.player.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web view plug-in called as Unity calls it. Robolectric's WebView loads nothing: the page load
 * is completed through its shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample {

    @Test
    public void run() {
        Activity activity = UnityHost.start();
        RQ_WebViewManager manager = RQ_WebViewPlugin.getInstance();

        manager.setRequestHeaderField("Browser", "X-Game", "demo");
        UnityHost.print("setRequestHeaderField(\"Browser\", \"X-Game\", \"demo\")", null);
        manager.loadUrl("Browser", "https://www.example.com/");
        UnityHost.print("loadUrl(\"Browser\", \"https://www.example.com/\")", null);
        // Looked up after loadUrl, so the page events go to the view the plug-in has placed in the
        // player.
        RQ_WebView webView = webView(activity);
        // Started comes before finished; onPageFinished is what records the url that RQ_WebView
        // keeps as its last loaded one.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.example.com/", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.example.com/");
        UnityHost.print("(the page loads, sent with the header fields " + shadowOf(webView).getLastAdditionalHttpHeaders() + ")", null);
        manager.setAreaRect("Browser", 240, 400, 400, 600);
        UnityHost.print("setAreaRect(\"Browser\", 240, 400, 400, 600)", null);
        manager.executeJavaScript("Browser", "document.title = 'Unity';");
        UnityHost.print("executeJavaScript(\"Browser\", \"document.title = 'Unity';\")", null);
        // The shadow's last loaded url shows the form in which the script reached the view.
        System.out.println("    the web view was given " + shadowOf(webView).getLastLoadedUrl());
        manager.setCookie("https://www.example.com", "session=abc123");
        UnityHost.print("setCookie(\"https://www.example.com\", \"session=abc123\")", null);
        UnityHost.print("getCookie(\"https://www.example.com\", \"session\")", manager.getCookie("https://www.example.com", "session"));
        UnityHost.print("getCurrentUrl(\"Browser\")", manager.getCurrentUrl("Browser"));
        manager.destroy("Browser");
        UnityHost.print("destroy(\"Browser\")", null);
        System.out.println("    a web view left on Unity's player: " + (webView(activity) != null));
    }

    /** The web view the plug-in added to Unity's player view, or null. */
    public static RQ_WebView webView(Activity activity) {
        // The content view's first child is the UnityPlayer set by UnityHost.start, and the web
        // view is expected as that player's first child.
        ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return player.getChildCount() == 0 ? null : (RQ_WebView) player.getChildAt(0);
    }
}
