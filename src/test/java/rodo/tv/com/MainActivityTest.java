/*
 * Runs the splash screen, MainActivity, under Robolectric until it starts its next screen, with
 * the network reported up unless a test turns it off. The tests cover the normal path: config,
 * connectivity probe, data fetch and interstitial, then home. They also cover waiting offline
 * until a network callback fires, routing to a mandatory update when the served version is newer
 * than the app's 1.0, reaching home with no config served, and a device heartbeat that is sent
 * once a day. runSplash waits until an intent is queued, then takes it off the queue.
 */
package rodo.tv.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rodo.tv.com.TestSupport.idleFor;
import static rodo.tv.com.TestSupport.idleUntil;
import static rodo.tv.com.TestSupport.requests;
import static rodo.tv.com.TestSupport.texts;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The %s slot before the closing brace lets a test append an update object; formatting with an
     * empty argument gives the plain payload.
     */
    static final String DATA = "{\"settings\":{\"privacy_url\":\"http://localhost/p\",\"telegram_url\":\"\"},"
            + "\"categories\":[{\"id\":1,\"name\":\"رياضة\"},{\"id\":2,\"name\":\"أخبار\"}],"
            + "\"channels\":[{\"id\":11,\"name\":\"قناة أ\",\"category_id\":1},"
            + "{\"id\":21,\"name\":\"قناة ب\",\"category_id\":2}],"
            + "\"servers\":{\"11\":[{\"id\":1,\"channel_id\":11,\"server_name\":\"س1\","
            + "\"server_url\":\"http://localhost/a.m3u8\"}]}%s}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.networkUp(true);
    }

    /** Runs the splash until it starts the next screen, and returns that screen's intent. */
    private Intent runSplash(MainActivity splash) throws InterruptedException {
        // peek leaves the intent queued so the wait does not consume it. get then removes it, so a
        // later runSplash sees only newer starts.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startLoadsConfigAndDataThenOpensHomeWithThem() throws Exception {
        TestSupport.serveConfigAndData(String.format(DATA, ""));
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent home = runSplash(splash);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // One config fetch, at least one connectivity probe and one data fetch on the normal path.
        assertEquals(1, requests("GET /config.json").size());
        assertFalse(requests("GET /generate_204").isEmpty());
        assertEquals(1, requests("GET /data.json").size());
        // A nonzero last_ad_shown_time in app_prefs is taken as proof that the interstitial ran
        // before home.
        assertTrue("the interstitial was shown", splash.getSharedPreferences("app_prefs", 0)
                .getLong("last_ad_shown_time", 0) > 0);

        // Home built with the intent the splash sent shows the added first category and the served
        // channels.
        HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        idleFor(500);
        assertEquals(java.util.Arrays.asList("الكل", "رياضة", "أخبار"),
                texts(screen.findViewById(R.id.department_recyclerview)));
        assertEquals(java.util.Arrays.asList("قناة أ", "قناة ب"),
                texts(screen.findViewById(R.id.channel_recyclerview)));
    }

    @Test
    public void offlineShowsNetworkStatusAndGoesOnWhenTheNetworkComesBack() throws Exception {
        TestSupport.serveConfigAndData(String.format(DATA, ""));
        TestSupport.networkUp(false);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After five seconds of idle time with the network down, only the status view shows and no
        // next screen has started.
        idleFor(5000);

        assertEquals(View.VISIBLE, splash.findViewById(R.id.network_status).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.logo).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.lottie_loader).getVisibility());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        TestSupport.networkUp(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls every registered network callback by hand, as the system would when a network
        // appears. The splash then goes on to home and swaps the status view back for the logo.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        Intent home = runSplash(splash);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(View.GONE, splash.findViewById(R.id.network_status).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.logo).getVisibility());
    }

    @Test
    public void newerVersionOpensMandatoryUpdateElseHome() throws Exception {
        // Pairs of served version and expected screen, against app version 1.0. Newer: an added
        // nonzero part, a part compared as a number (10 > 0), and a version with a leading letter
        // and a suffix. Equal, zero-padded, older and malformed versions go home.
        String[][] cases = {
                {"1.0.1", "update"}, {"1.10", "update"}, {"v2.1-beta", "update"},
                {"1.0", "home"}, {"1.0.0", "home"}, {"0.9.9", "home"}, {"1..2", "home"}};
        for (String[] c : cases) {
            // Each case starts over, so request logs and served files do not carry between cases.
            TestSupport.reset();
            TestSupport.serveConfigAndData(String.format(DATA, ",\"update\":{\"id\":1,"
                    + "\"image_url\":\"http://localhost/u.png\",\"title\":\"نسخة جديدة\","
                    + "\"message\":\"حدّث الآن\",\"version\":\"" + c[0] + "\","
                    + "\"update_url\":\"http://localhost/app.apk\"}"));
            MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = runSplash(splash);
            String expected = c[1].equals("update") ? UpdateActivity.class.getName()
                    : HomeActivity.class.getName();
            assertEquals(c[0], expected, next.getComponent().getClassName());
            if (c[0].equals("1.10")) {
                shadowOf(app).checkActivities(true); // no app on this TV opens the link
                UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
                // For 1.10 the update button runs with no handler for the link and must still end
                // the screen with RESULT_OK.
                update.findViewById(R.id.btnSup).performClick();
                assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
                shadowOf(app).checkActivities(false);
            }
            if (c[0].equals("v2.1-beta")) {
                // A canceled result from the update screen makes the splash go on to home.
                shadowOf(splash).receiveResult(next, Activity.RESULT_CANCELED, null);
                assertEquals("a canceled update goes on", HomeActivity.class.getName(),
                        runSplash(splash).getComponent().getClassName());
            }
            if (!c[0].equals("1.0.1")) continue;

            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
            assertEquals("نسخة جديدة", texts(update.findViewById(R.id.address)).get(0));
            assertEquals("حدّث الآن", texts(update.findViewById(R.id.dialogMessage)).get(0));
            // The version line shows the served version after a fixed prefix.
            assertEquals("الإصدار 1.0.1", texts(update.findViewById(R.id.version)).get(0));
            assertNotNull(((ImageView) update.findViewById(R.id.imageview1)).getDrawable());

            // A full back press, down then up, leaves a mandatory update open.
            update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse("back does nothing on a mandatory update", update.isFinishing());

            update.findViewById(R.id.btnSup).performClick();
            Intent browser = shadowOf(update).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://localhost/app.apk", browser.getDataString());
            assertTrue(update.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
            // An OK result from the update screen finishes the splash instead of opening home.
            shadowOf(splash).receiveResult(next, Activity.RESULT_OK, null);
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void configServerDownStillGoesHomeWhichReportsNoData() throws Exception {
        // Nothing is served, so the config fetch fails. The splash still opens home, which then
        // shows a toast that it has no data.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent home = runSplash(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        Robolectric.buildActivity(HomeActivity.class, home).setup();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("تعذر تحميل البيانات", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heartbeatRecordsTheDeviceOnceInADay() throws Exception {
        // Declaring the leanback feature makes the device report its type as tv.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        TestSupport.serveConfigAndData(String.format(DATA, ""));
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        runSplash(splash);
        idleUntil(() -> app.getSharedPreferences("app_prefs", 0).getLong("last_heartbeat_time", 0) > 0);

        JSONArray devices;
        // Reads back the device list the served endpoint recorded. It must hold one entry with a
        // non-empty id, the build's model, tv, android and version 1.0.
        try (InputStream in = new URL("http://localhost/devices").openStream()) {
            devices = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(0);
        assertFalse(device.getString("device_id").isEmpty());
        assertEquals(android.os.Build.MODEL, device.getString("device_model"));
        assertEquals("tv", device.getString("device_type"));
        assertEquals("android", device.getString("os_name"));
        assertEquals("1.0", device.getString("app_version"));

        // A second heartbeat right after the first makes no request, so only one POST is logged.
        new DeviceStatsManager(app).sendHeartbeat();
        idleFor(1000);
        assertEquals(1, requests("POST /devices").size());
    }
}
