package com.baidu.mobads.appoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Covers how the offers wall loads, handles the back key, routes links and shows load errors.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {

    static final String WALL = "https://mobads.baidu.com/wall/wall.htm";

    static OffersActivity wall() {
        // isFullScreen is passed as the string "false", not a boolean.
        Intent intent = new Intent().putExtra("curl", WALL).putExtra("isFullScreen", "false");
        return Robolectric.buildActivity(OffersActivity.class, intent).setup().get();
    }

    private static void back(OffersActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wallLoadsWithTheBridgeAndBackGoesToWatcherThenHistoryThenFinishes() {
        OffersActivity activity = wall();
        ShadowWebView web = shadowOf(activity.getWebview());
        assertEquals(WALL, web.getLastLoadedUrl());
        JsInterface bridge = (JsInterface) web.getJavascriptInterface("MobadsSdk");

        // With a watcher set, back runs javascript:onBack() and the activity stays open.
        bridge.watchBack("onBack");
        back(activity);
        assertEquals("javascript:onBack()", web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Once the watcher is cleared, back walks the WebView history. With no history left, it
        // finishes the activity.
        bridge.cleanWatchBack();
        web.setCanGoBack(true);
        back(activity);
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        back(activity);
        assertTrue(activity.isFinishing());

        OffersView view = new OffersView(activity, true);
        WebView embedded = (WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        // An embedded OffersView built with true appends noback=true&nobar=false to the wall URL.
        assertEquals(WALL + "?noback=true&nobar=false", shadowOf(embedded).getLastLoadedUrl());
        assertTrue(shadowOf(embedded).getJavascriptInterface("MobadsSdk") instanceof JsInterface);
    }

    @Test
    public void aLinkToAnotherHostOpensInTheBrowserAndAWallLinkStaysInTheView() {
        OffersActivity activity = wall();
        OffersView view = new OffersView(activity, true);
        WebView[] webViews = {activity.getWebview(), (WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)};
        for (WebView webView : webViews) {
            // A link to another host opens through the application's started activity and is not
            // loaded in place, while a wall link loads in the view. Both WebViews must behave the
            // same.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/page");
            assertEquals("http://other.example/page", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
            assertNotEquals("http://other.example/page", shadowOf(webView).getLastLoadedUrl());
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mobads.baidu.com/wall/detail.htm");
            assertEquals("https://mobads.baidu.com/wall/detail.htm", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void aWallLoadErrorShowsTheNoNetworkPage() {
        OffersActivity activity = wall();
        WebView webView = activity.getWebview();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error page is shown through
        // loadDataWithBaseURL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", WALL);
        assertEquals(ApkInstaller.getErrorPage(), shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }
}
