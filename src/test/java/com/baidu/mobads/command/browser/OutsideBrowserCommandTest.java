package com.baidu.mobads.command.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class OutsideBrowserCommandTest {

    @Test
    public void executeOpensTheUrlInTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the context supplier and the URL are used here; the other two arguments are null.
        new OutsideBrowserCommand(() -> app, null, null, "http://landing.example/page?id=7").execute();

        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://landing.example/page?id=7", intent.getDataString());
        // NEW_TASK is needed because the browser is started from the Application, not an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
