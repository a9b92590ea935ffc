package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.mobads.AppActivity;
import com.baidu.mobads.remote.util.AdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreenHostTest {

    /** An ad page asks for its landing page in the app: the host Activity runs the remote screen. */
    @Test
    public void hostActivityRunsTheLandingPageAnAdOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        AdView banner = new AdView(app, null, false, 0);
        AdViewTest.layOut(banner);
        AdContainer container = banner.getAdContainer();
        // A mobads: resource load goes to the same bridge; jsonPar holds the action as a JSON
        // string, escaped once for JSON and once for Java.
        shadowOf(container).getWebViewClient().onLoadResource(container, "mobads://setActionUrl?{\"jsonPar\":"
                + "\"{\\\"act\\\":1,\\\"url\\\":\\\"http://lp.example/ad\\\",\\\"inapp\\\":true}\"}");

        Intent intent = shadowOf(app).getNextStartedActivity();
        // With inapp true the landing page opens in AppActivity rather than a browser.
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, as the system would start it.
        AppActivity host = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        WebView page = findWebView(host.getWindow().getDecorView());
        assertTrue(page instanceof AdWebView); // App2Activity's tab, not the host's own browser
        assertEquals("http://lp.example/ad", shadowOf(page).getLastLoadedUrl());

        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on the landing page finishes the host.
        assertTrue(host.isFinishing());
    }

    /**
     * Depth-first in child order; the first WebView found, or null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
