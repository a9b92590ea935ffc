package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobads.AppActivity;
import com.baidu.mobads.remote.util.SdkInfo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullRMActivityTest {
    private Activity app;
    private AdView ad;
    private ActivityController<AppActivity> host;

    /** An ad's page opens its full-screen page; the host Activity runs FullRMActivity. */
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.baidu.mobads.AdViewTest.PERMISSIONS);
        app = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new AdView(app, null, false, 0);
        // "vertical" asks for portrait; mapUrl, smsUrl and searchUrl feed the tool bar's tabs.
        ad.getAdContainer().getJsInterface().openFullScreen("{\"url\":\"http://rm.example/page\",\"ad\":\"ad-1\","
                + "\"w\":320,\"h\":480,\"orientation\":\"vertical\",\"mapUrl\":\"geo:39.9,116.4\",\"smsUrl\":\"sms:10086\","
                + "\"searchUrl\":\"shoes\"}");
        host = Robolectric.buildActivity(AppActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private String opened(View tab) {
        tab.performClick();
        return shadowOf(host.get()).getNextStartedActivity().getDataString();
    }

    @Test
    public void fullScreenPageWithToolBarReportsToItsAdOnClose() {
        ViewGroup page = (ViewGroup) ((ViewGroup) host.get().findViewById(android.R.id.content)).getChildAt(0);
        AdView full = (AdView) page.getChildAt(0);
        assertEquals("http://rm.example/page", full.getAdContainer().adUrl); // loaded once laid out
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.get().getRequestedOrientation());

        // The tool bar has id 999. Its tabs: 2 opens the map URL, 3 the search bar, 4 the SMS URL.
        View tabs = page.findViewById(999);
        assertEquals("geo:39.9,116.4", opened(tabs.findViewById(2)));
        assertEquals("sms:10086", opened(tabs.findViewById(4)));
        tabs.findViewById(3).performClick(); // the search bar
        // The search button sends searchUrl as the wd parameter.
        assertEquals("http://www.baidu.com/s?wd=shoes", opened(find(page, "百度一下")));

        page.getChildAt(1).performClick(); // close
        assertTrue(host.get().isFinishing());
        host.destroy();
        // The close report reaches the ad's view through the looper.
        shadowOf(Looper.getMainLooper()).idle();
        String report = shadowOf(ad.getAdContainer()).getLastLoadedUrl();
        // The report names the ad and counts one SMS tab click; quotes come escaped.
        assertTrue(report, report.contains("Interface.sendReport(") && report.contains("ad-1")
                && report.contains("\\\"sms\\\":1"));
    }

    @Test
    public void photoComesBackToThePageAsBase64OrAsTheLocalUrl() throws Exception {
        // Mounted so the gallery photo can be saved as temp.png.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 8x8, the same as targetWidth and targetHeight.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // from the camera, as base64
        AppActivity picker = pick("{\"sourceType\":1,\"destinationType\":0,\"targetWidth\":8,\"targetHeight\":8}");
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        String fired = crop(picker, photo);
        assertTrue(fired, fired.startsWith("javascript:(function(){baidu.mobads.U.natFireEvent('tok','{")
                && fired.contains("\"dataUrl\":\"iVBORw0KGgo"));

        // from the gallery, as the local server's URL of the saved file
        picker = pick("{\"sourceType\":0,\"destinationType\":1,\"targetWidth\":8,\"targetHeight\":8}");
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        fired = crop(picker, photo);
        // The saved photo is served by the SDK's local server on SdkInfo.serverPort.
        assertTrue(fired, fired.contains("\"fileUri\":\"http://127.0.0.1:" + SdkInfo.serverPort + "/temp.png\""));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "temp.png").exists());
    }

    /** A camera that answers without an intent, or a crop without a picture, leaves the page unanswered. */
    @Test
    public void cameraOrCropWithoutAPictureIsNoCrash() {
        AppActivity picker = pick("{\"sourceType\":1,\"destinationType\":0,\"targetWidth\":8,\"targetHeight\":8}");
        // A result with no intent at all.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        picker = pick("{\"sourceType\":0,\"destinationType\":0,\"targetWidth\":8,\"targetHeight\":8}");
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A crop answer without the "data" bitmap.
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("scale", true));
        assertTrue(picker.isFinishing());
        // Nothing was fired back to the page.
        assertNull(shadowOf(FullRMActivity.jsInterface.remoteBridge).getLastLoadedUrl());
    }

    /** The full-screen page asks for a photo: ImageActivity runs in a new host Activity. */
    private AppActivity pick(String option) {
        // The token "tok" comes back as the first argument of natFireEvent.
        FullRMActivity.jsInterface.sensor("launchImageActivity", "tok", option);
        return Robolectric.buildActivity(AppActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup().get();
    }

    /** The system's crop gives the picture back; the page gets it. */
    private String crop(AppActivity picker, Bitmap photo) {
        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(picker.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Backslashes are stripped so the escaped JSON can be matched as plain text.
        return shadowOf(FullRMActivity.jsInterface.remoteBridge).getLastLoadedUrl().replace("\\", "");
    }

    /**
     * Depth-first search for a TextView with exactly this text; null if none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
