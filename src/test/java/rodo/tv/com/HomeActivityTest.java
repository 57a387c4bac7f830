/*
 * Drives HomeActivity under Robolectric against a served data file with two categories, six
 * channels and servers for channel 11 only. Each test resets, serves and loads the config, then
 * builds the screen and waits until the channel grid has items plus a short settle time. The tests
 * cover category filtering and the grid's column count per screen size, and remote-key focus,
 * including mirroring in RTL. They also cover opening the player with a channel's servers, reload,
 * the about sheet's links, the matches button, and a second home that closes itself.
 */
package rodo.tv.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rodo.tv.com.TestSupport.focus;
import static rodo.tv.com.TestSupport.idleFor;
import static rodo.tv.com.TestSupport.idleUntil;
import static rodo.tv.com.TestSupport.press;
import static rodo.tv.com.TestSupport.requests;
import static rodo.tv.com.TestSupport.texts;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.unity3d.ads.UnityAds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Two channels in category 1 and four in category 2, so category 2 leaves four, and a
     * four-column grid holds all six in rows of 0–3 and 4–5.
     */
    private static final String CHANNELS = "{\"id\":11,\"name\":\"ر1\",\"category_id\":1},"
            + "{\"id\":12,\"name\":\"ر2\",\"category_id\":1},{\"id\":21,\"name\":\"خ1\",\"category_id\":2},"
            + "{\"id\":22,\"name\":\"خ2\",\"category_id\":2},{\"id\":23,\"name\":\"خ3\",\"category_id\":2},"
            + "{\"id\":24,\"name\":\"خ4\",\"category_id\":2}";

    /**
     * Channel 11 gets two servers, the first with a user agent and cookie; no other channel has
     * any.
     */
    private static String data(String channels, String settings) {
        return "{\"settings\":" + settings + ","
                + "\"categories\":[{\"id\":1,\"name\":\"رياضة\"},{\"id\":2,\"name\":\"أخبار\"}],"
                + "\"channels\":[" + channels + "],"
                + "\"servers\":{\"11\":[{\"id\":1,\"channel_id\":11,\"server_name\":\"س1\","
                + "\"server_url\":\"http://localhost/a.m3u8\",\"user_agent\":\"UA\",\"cookie\":\"c=1\"},"
                + "{\"id\":2,\"channel_id\":11,\"server_name\":\"س2\",\"server_url\":\"http://localhost/b.m3u8\"}]}}";
    }

    /**
     * An empty telegram_url leaves the about sheet on its built-in link.
     */
    private static final String SETTINGS = "{\"privacy_url\":\"http://localhost/privacy\",\"telegram_url\":\"\"}";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.serveConfigAndData(data(CHANNELS, SETTINGS));
        TestSupport.loadConfig();
    }

    private HomeActivity startHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the asynchronous load to fill the grid, then idles longer so that work posted
        // after the first bind can run.
        idleUntil(() -> channels(home).getAdapter().getItemCount() > 0);
        idleFor(400);
        return home;
    }

    private static RecyclerView categories(HomeActivity home) {
        return home.findViewById(R.id.department_recyclerview);
    }

    private static RecyclerView channels(HomeActivity home) {
        return home.findViewById(R.id.channel_recyclerview);
    }

    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int positionOfFocus(HomeActivity home, RecyclerView list) {
        // Maps the focused view back to its adapter position; the focus must be inside the given
        // list.
        return list.findContainingViewHolder(focus(home)).getAdapterPosition();
    }

    @Test
    public void categoriesFilterTheChannelGridWhoseColumnsFollowTheScreen() throws Exception {
        HomeActivity home = startHome();
        // The first entry is not in the served data: the screen adds it, and selecting it shows
        // every channel.
        assertEquals(Arrays.asList("الكل", "رياضة", "أخبار"), texts(categories(home)));
        assertEquals(Arrays.asList("ر1", "ر2", "خ1", "خ2", "خ3", "خ4"), texts(channels(home)));

        // Position 2 is the served category with id 2, whose four channels replace the grid.
        item(categories(home), 2).performClick();
        Thread.sleep(350); // clicks closer than 300 ms, by the wall clock, are dropped
        idleFor(200);
        assertEquals(Arrays.asList("خ1", "خ2", "خ3", "خ4"), texts(channels(home)));
        item(categories(home), 0).performClick();
        idleFor(200);
        assertEquals(6, channels(home).getAdapter().getItemCount());

        // Four columns on the default test screen. The qualifiers set below apply to activities
        // built afterwards, so each size is checked on a fresh home.
        assertEquals(4, ((GridLayoutManager) channels(home).getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("w700dp-h400dp-land-mdpi");
        assertEquals(3, ((GridLayoutManager) channels(startHome()).getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-port-mdpi");
        assertEquals(2, ((GridLayoutManager) channels(startHome()).getLayoutManager()).getSpanCount());
    }

    @Test
    public void remoteKeysMoveAlongTopButtonsCategoriesAndGrid() throws Exception {
        HomeActivity home = startHome();
        View info = home.findViewById(R.id.imageview_info);
        View reload = home.findViewById(R.id.imageview_screencast);
        View matches = home.findViewById(R.id.imageview_match);
        // Info starts focused, and its border view is visible while it holds focus.
        assertSame(info, focus(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.focus_border_info).getVisibility());

        // Right from info reaches reload, and the next right reaches matches. The third right
        // leaves focus on matches, and one left goes back to reload.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(reload, focus(home));
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(matches, focus(home));
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(reload, focus(home));

        // Down from reload enters the categories at the first entry. Up from the second category
        // goes to info, not to reload.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, positionOfFocus(home, categories(home)));
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, positionOfFocus(home, categories(home)));
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, positionOfFocus(home, categories(home)));
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(info, focus(home));

        // Two downs from info pass the categories into the first channel. Right then down goes
        // from 0 to 1, then to 5 one row below. Further down or right presses at 5 change nothing.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, positionOfFocus(home, channels(home)));
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(5, positionOfFocus(home, channels(home)));
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("stops at the grid's edges", 5, positionOfFocus(home, channels(home)));
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, positionOfFocus(home, channels(home)));
        // Up from the grid's top row returns to the selected category, still the first entry, not
        // to 1, which was focused last.
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("back to the selected category", 0, positionOfFocus(home, categories(home)));

        // Right moves to category 1 and center selects it, leaving its two channels.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("ر1", "ر2"), texts(channels(home)));

        // Under an RTL locale the left key moves forward, so left from info reaches reload.
        RuntimeEnvironment.setQualifiers("ar-ldrtl");
        HomeActivity rtl = startHome();
        press(rtl, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame("mirrored in RTL", rtl.findViewById(R.id.imageview_screencast), focus(rtl));
    }

    @Test
    public void aChannelOpensThePlayerWithItsServersOrSaysItHasNone() throws Exception {
        HomeActivity home = startHome();
        // Two clicks in a row; only the first starts an activity.
        item(channels(home), 0).performClick();
        item(channels(home), 0).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertNull("a second click within 300 ms is ignored", shadowOf(home).getNextStartedActivity());

        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(11, player.getIntExtra("channel_id", 0));
        assertEquals("ر1", player.getStringExtra("channel_name"));
        JSONArray servers = new JSONArray(player.getStringExtra("servers"));
        assertEquals(2, servers.length());
        JSONObject first = servers.getJSONObject(0);
        // Each server goes to the player as a JSON object with eight fields, and the first keeps
        // its user agent and cookie.
        assertEquals(8, first.length());
        assertEquals("http://localhost/a.m3u8", first.getString("server_url"));
        assertEquals("UA", first.getString("user_agent"));
        assertEquals("c=1", first.getString("cookie"));

        // Waits past the click gap. Channel 12 has no servers, so nothing starts and a toast shows
        // instead.
        Thread.sleep(350);
        item(channels(home), 1).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("لا توجد سيرفرات متاحة لهذه القناة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadShowsLoadingAndFetchesFreshData() throws Exception {
        HomeActivity home = startHome();
        // Ready before the click and not ready after it, which the test takes as the interstitial
        // having been shown.
        assertTrue(UnityAds.isReady("Interstitial_Android"));
        // The next fetch adds a seventh channel, so a grid of seven proves the reload skipped the
        // cache; the request count confirms a second fetch.
        TestSupport.serve("data.json", data(CHANNELS + ",{\"id\":25,\"name\":\"جديد\",\"category_id\":2}", SETTINGS));

        home.findViewById(R.id.imageview_screencast).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertFalse("the interstitial was shown", UnityAds.isReady("Interstitial_Android"));
        idleUntil(() -> channels(home).getAdapter().getItemCount() == 7);
        assertFalse(loading.isShowing());
        assertEquals(2, requests("GET /data.json").size());

        // Deleting the file makes the next fetch fail. The failure toast shows and the grid keeps
        // its seven channels.
        new java.io.File(TestSupport.DATA.toFile(), "data.json").delete();
        home.findViewById(R.id.imageview_screencast).performClick();
        idleUntil(() -> "فشل تحديث البيانات".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, channels(home).getAdapter().getItemCount());
    }

    @Test
    public void aboutSheetOpensItsLinksAndCloses() throws Exception {
        HomeActivity home = startHome();
        AboutDialogFragment sheet = openAbout(home);
        sheet.getView().findViewById(R.id.privacy).performClick();
        assertEquals("http://localhost/privacy", shadowOf(home).getNextStartedActivity().getDataString());
        sheet.getView().findViewById(R.id.telegram).performClick();
        Intent telegram = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("the default link", "https://t.me/example_channel", telegram.getDataString());
        sheet.getView().findViewById(R.id.back).performClick();
        idleFor(300);
        assertFalse(sheet.isAdded());

        // A privacy URL made only of a space counts as missing: it gives a toast instead of an
        // intent. A non-empty telegram_url replaces the default link.
        HashMap<String, String> settings = new HashMap<>();
        settings.put("privacy_url", " ");
        settings.put("telegram_url", "https://t.me/other");
        AppDataStore.getInstance().setSettings(settings);
        sheet = openAbout(home);
        sheet.getView().findViewById(R.id.privacy).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("الرابط غير متوفر", ShadowToast.getTextOfLatestToast());
        sheet.getView().findViewById(R.id.telegram).performClick();
        assertEquals("https://t.me/other", shadowOf(home).getNextStartedActivity().getDataString());

        // A null telegram_url falls back to the default link, as the empty one did.
        settings.put("telegram_url", null);
        sheet.dismiss();
        openAbout(home).getView().findViewById(R.id.telegram).performClick();
        assertEquals("https://t.me/example_channel", shadowOf(home).getNextStartedActivity().getDataString());
    }

    private static AboutDialogFragment openAbout(HomeActivity home) throws InterruptedException {
        // After a short idle for the fragment transaction, the sheet is found by its tag and must
        // show four text rows each time.
        home.findViewById(R.id.imageview_info).performClick();
        idleFor(300);
        AboutDialogFragment sheet = (AboutDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("AboutBottomSheet");
        List<String> rows = texts(sheet.getView());
        assertEquals(4, rows.size());
        return sheet;
    }

    @Test
    public void matchesButtonShowsTheInterstitialAndOpensMatches() throws Exception {
        HomeActivity home = startHome();
        // Pressing matches uses up the ready interstitial and starts MatchActivity.
        home.findViewById(R.id.imageview_match).performClick();
        assertFalse(UnityAds.isReady("Interstitial_Android"));
        assertEquals(MatchActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondHomeOverTheTaskClosesAtOnce() {
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class);
        // Marking the activity as not the task root before setup makes it finish during setup.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup();
        assertTrue(second.get().isFinishing());
    }
}
