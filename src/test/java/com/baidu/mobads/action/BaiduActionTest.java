package com.baidu.mobads.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.baidu.mobads.action.util.CommonUtils;
import com.baidu.mobads.action.util.PrefsUtils;
import com.example.host.HostApplication;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ActionReportService;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BaiduActionTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private HostApplication app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ActionReportService.clear();
        app = (HostApplication) RuntimeEnvironment.getApplication();
        // If the manager still holds another test's app, reset it and rerun onCreate so init binds
        // to this app.
        if (ActionManager.getInstance().getContext() != app) { // set up by an earlier test's app
            resetManager();
            app.onCreate();
        }
    }

    @After
    public void tearDown() throws Exception {
        resetManager(); // the next test's Application.onCreate initialises afresh
    }

    private static void resetManager() throws Exception {
        // These names must match ActionManager's static fields, or getDeclaredField throws
        // NoSuchFieldException.
        for (String name : new String[]{"instance", "initialized"}) {
            Field field = ActionManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : Boolean.FALSE);
        }
    }

    private void consent() {
        // Reports need both the phone permission and privacy status 1.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BaiduAction.setPrivacyStatus(1);
    }

    /** Moves the saved activation, start and active times back, as if that much time had passed. */
    private void travel(long millis) {
        // Moving all three saved times back by the same amount acts like the clock moving forward,
        // and keeps the gaps between them.
        PrefsUtils.saveActivateTime(app, PrefsUtils.getActivateTime(app) - millis);
        PrefsUtils.saveLastStartTime(app, PrefsUtils.getLastStartTime(app) - millis);
        PrefsUtils.saveLastActiveTime(app, PrefsUtils.getLastActiveTime(app) - millis);
    }

    private static JSONObject await(String type) throws Exception {
        // Waits up to 5 s. A null payload means the report never arrived.
        JSONObject payload = ActionReportService.await(type, 5000);
        assertNotNull(type + " not reported", payload);
        return payload.getJSONObject("action");
    }

    /** Count of reports of this type, after a custom action has gone through behind them. */
    private static int count(String type) throws Exception {
        // A unique custom action acts as a barrier. This relies on reports reaching the server in
        // the order they were made, so once it arrives the earlier ones are in.
        String barrier = "BARRIER" + System.nanoTime();
        BaiduAction.logAction(barrier, null);
        await(barrier);
        int n = 0;
        for (JSONObject payload : ActionReportService.payloads()) {
            n += type.equals(payload.getJSONObject("action").getString("action_type")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void initSucceedsInApplicationOnCreateAndFailsRetriably() throws Exception {
        assertEquals("ok", HostApplication.actionInitResult);
        resetManager();
        // The interval is given in days and stored in ms, and it can be set before init: 3 →
        // 259,200,000.
        BaiduAction.setActivateInterval(app, 3); // before init
        assertEquals(3 * DAY, PrefsUtils.getActivateInterval(app));
        final String[] failure = new String[1];
        BaiduAction.InitCallback callback = new BaiduAction.InitCallback() {
            public void onSuccess() {
                failure[0] = null;
            }

            public void onFailure(String msg) {
                failure[0] = msg;
            }
        };
        // init checks an empty appKey first, then missing permissions, then whether it runs
        // outside Application.onCreate. Calling it from a test trips the last check.
        BaiduAction.init(app, 1L, "", callback);
        assertTrue(failure[0], failure[0].contains("appKey"));
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Leaves only INTERNET declared. The original list is restored two steps later so the next
        // init call gets past the permission check.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.INTERNET};
        BaiduAction.init(app, 1L, "key", callback);
        assertTrue(failure[0], failure[0].contains("权限"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = declared;
        BaiduAction.init(app, 1L, "key", callback);
        assertTrue(failure[0], failure[0].contains("onCreate"));
        // A failed init leaves the manager uninitialised, so a later onCreate can still succeed.
        assertFalse(ActionManager.getInstance().isInitialized());
        HostApplication.actionInitResult = null;
        app.onCreate();
        assertEquals("ok", HostApplication.actionInitResult);
    }

    @Test
    public void firstStartActivatesAndAStartInsideTheSessionReportsNothing() throws Exception {
        consent();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("ACTIVATE_APP");
        await("START_APP");
        // A pause and resume within the same session must not report another start.
        activity.pause().resume();
        assertEquals(1, count("START_APP"));
    }

    @Test
    public void theActivationIntervalDecidesWhenAStartActivatesAgain() throws Exception {
        consent();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("ACTIVATE_APP");
        activity.pause();
        // Two days later a start is reported again, but activation waits for the interval.
        travel(DAY * 2);
        activity.resume();
        assertEquals(2, count("START_APP"));
        assertEquals(1, count("ACTIVATE_APP")); // inside the default 30 days

        // With a 1-day interval, two days later activates again.
        BaiduAction.setActivateInterval(app, 1);
        activity.pause();
        travel(DAY * 2);
        activity.resume();
        assertEquals(2, count("ACTIVATE_APP"));
    }

    @Test
    public void aStartADayLaterReportsRetentionAndTheLastSessionsDuration() throws Exception {
        consent();
        long t0 = System.currentTimeMillis();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("START_APP");
        // Makes the session 2 minutes long. The reported duration must lie between 120 s and 120 s
        // plus the wall time this test took.
        PrefsUtils.saveLastStartTime(app, PrefsUtils.getLastStartTime(app) - 120000L); // a 2-minute session
        long start = PrefsUtils.getLastStartTime(app) / 1000L;
        activity.pause();
        long measured = 120L + (System.currentTimeMillis() - t0) / 1000L;
        // A start one day after activation reports 1-day retention, carrying the activation time
        // in seconds.
        travel(DAY);
        activity.resume();
        assertEquals(PrefsUtils.getActivateTime(app) / 1000L,
                await("APP_RETAIN_1DAY").getJSONObject("action_param").getLong("activate_time"));
        JSONObject duration = await("APP_DURATION").getJSONObject("action_param");
        long time = duration.getLong("duration_time");
        assertTrue(time + "s", time >= 120L && time <= measured);
        assertEquals(start, duration.getLong("start_app_time"));
    }

    @Test
    public void aStartWithoutConsentOrPhonePermissionWaitsUntilGranted() throws Exception {
        BaiduAction.setPrivacyStatus(1);
        // Consent without READ_PHONE_STATE reports nothing.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(0, count("START_APP"));
        // Result 0 is PackageManager.PERMISSION_GRANTED, and the grant releases the held reports.
        BaiduAction.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        await("ACTIVATE_APP");
        await("START_APP");

        // Without consent the start is held back and sent once consent returns, which makes 2
        // starts in all.
        BaiduAction.setPrivacyStatus(0);
        activity.pause();
        travel(DAY);
        activity.resume(); // kept until consent
        BaiduAction.setPrivacyStatus(1);
        assertEquals(2, count("START_APP"));
    }

    @Test
    public void logActionReportsTheActionOnlyWithConsentAndReportingOn() throws Exception {
        // An action logged without consent is dropped, not queued: it never shows up after
        // consent.
        BaiduAction.logAction("NO_CONSENT", null);
        consent();
        BaiduAction.setReportEnabled(false);
        BaiduAction.logAction("REPORT_OFF", null);
        BaiduAction.setReportEnabled(true);
        // outer_action_id is lifted to the action itself, and only the other fields stay in
        // action_param.
        BaiduAction.logAction("REGISTER", new JSONObject().put("outer_action_id", "order-7").put("value", 3));
        JSONObject action = await("REGISTER");
        assertEquals("order-7", action.getString("outer_action_id"));
        assertEquals("{\"value\":3}", action.getJSONObject("action_param").toString());
        assertEquals(0, count("NO_CONSENT") + count("REPORT_OFF"));
        // the server's answer gave the id that later reports carry
        List<JSONObject> sent = ActionReportService.payloads();
        assertFalse(sent.get(sent.size() - 1).getJSONObject("device").getString("baidu_id").isEmpty());
    }

    @Test
    public void oaidIsFetchedWithoutTheMsaSdkOnceAndCanBeSetByTheApp() throws Exception {
        // The OAID is read from Settings.Global in the background, then stored Base64-encoded. The
        // loop polls for up to 50 × 100 ms = 5 s.
        Settings.Global.putString(app.getContentResolver(), "pps_oaid", "oaid-from-device");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 50 && PrefsUtils.getOaid(app).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("oaid-from-device", new String(CommonUtils.decodeBase64(PrefsUtils.getOaid(app))));
        // The value is fetched once, so a changed setting after a resume is not picked up.
        Settings.Global.putString(app.getContentResolver(), "pps_oaid", "changed");
        activity.pause().resume();
        Thread.sleep(300);
        assertEquals("oaid-from-device", ActionManager.getInstance().oaid);

        StringBuilder longOaid = new StringBuilder();
        while (longOaid.length() < 300) {
            longOaid.append("0123456789");
        }
        // setOaid keeps at most 256 characters: a 300-character value is cut to its first 256.
        BaiduAction.setOaid(longOaid.toString());
        assertEquals(longOaid.substring(0, 256), new String(CommonUtils.decodeBase64(PrefsUtils.getOaid(app))));
    }
}
