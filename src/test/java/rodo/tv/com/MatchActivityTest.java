/*
 * Tests MatchActivity under Robolectric with served channel data, a matches config and a fixtures
 * feed built from game rows. The matches config gives the fixtures and game-detail URLs, ties
 * network names to channel sort orders and names three competitions. setUp also loads the channel
 * data so that games can be opened. The tests check that only today's games are listed, grouped by
 * competition. They also cover the empty and failing cases, the live score refresh, opening a
 * game's channel, remote-key focus and the back button.
 */
package rodo.tv.com;

import static org.junit.Assert.assertEquals;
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

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {

    /**
     * Both dates use the yyyy-MM-dd form that startTime takes; YESTERDAY is 24 hours earlier by
     * the device clock.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private static final String YESTERDAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(new Date(System.currentTimeMillis() - 86_400_000L));

    /**
     * Competitor ids are the game id with 1 or 2 appended, so game 1 gives 11 and 12. A score such
     * as "2-1" is split between the sides and left out when null. Each network becomes a
     * tvNetworks entry, and a given minute becomes gameTimeDisplay.
     */
    private static String game(int id, int competition, String day, String time, String scores,
                               String minute, String... networks) {
        StringBuilder tv = new StringBuilder();
        for (String n : networks) tv.append(tv.length() > 0 ? "," : "").append("{\"id\":1,\"name\":\"").append(n).append("\"}");
        String[] s = scores == null ? new String[] {"", ""} : scores.split("-");
        return "{\"id\":" + id + ",\"competitionId\":" + competition + ",\"startTime\":\"" + day + "T" + time
                + ":00+00:00\",\"homeCompetitor\":{\"id\":" + id + "1,\"name\":\"H" + id + "\""
                + (scores == null ? "" : ",\"score\":" + s[0]) + "},\"awayCompetitor\":{\"id\":" + id
                + "2,\"name\":\"A" + id + "\"" + (scores == null ? "" : ",\"score\":" + s[1]) + "},"
                + "\"tvNetworks\":[" + tv + "]" + (minute == null ? "" : ",\"gameTimeDisplay\":\"" + minute + "\"") + "}";
    }

    private static void serveGames(String... games) throws Exception {
        TestSupport.serve("games.json", "{\"games\":[" + String.join(",", games) + "]}");
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.serveConfigAndData("{\"categories\":[],\"channels\":["
                + "{\"id\":11,\"name\":\"رياضة 1\",\"category_id\":1,\"sort_order\":1},"
                + "{\"id\":12,\"name\":\"رياضة 2\",\"category_id\":1,\"sort_order\":2}],"
                + "\"servers\":{\"11\":[{\"id\":1,\"channel_id\":11,\"server_name\":\"س1\","
                + "\"server_url\":\"http://localhost/a.m3u8\"}]}}");
        // Sport One and Sport Two match the channels with sort_order 1 and 2; Ghost points at
        // order 9, which no channel has.
        TestSupport.serve("matches.json", "{\"api_fixtures\":\"http://localhost/fixtures?appTypeId=5\","
                + "\"api_game_detail\":\"http://localhost/game/\",\"channels\":[{\"name\":\"Sport One\",\"sort_order\":1},"
                + "{\"name\":\"Sport Two\",\"sort_order\":2},{\"name\":\"Ghost\",\"sort_order\":9}],"
                + "\"competitions\":[{\"id\":100,\"name\":\"الدوري\"},{\"id\":200,\"name\":\"الكأس\"},"
                + "{\"id\":300,\"name\":\"الثالثة\"}]}");
        // Games 3 and 4 are yesterday's, so competition 200 has nothing today. Game 1 lists an
        // unknown network before Sport One, game 5 only an unknown one, and game 6 only Ghost.
        serveGames(game(1, 100, TODAY, "18:00", "2-1", "67", "Other", "Sport One"),
                game(2, 100, TODAY, "21:00", null, null, "Sport Two"),
                game(3, 100, YESTERDAY, "20:00", null, null),
                game(4, 200, YESTERDAY, "20:00", null, null),
                game(5, 300, TODAY, "19:30", null, null, "Nowhere"),
                game(6, 300, TODAY, "22:00", null, null, "Ghost"));
        TestSupport.loadConfig();
        // Fills the channel cache that game clicks read; an error fails setUp.
        boolean[] loaded = new boolean[1];
        DataFetcher.load(RuntimeEnvironment.getApplication(), new DataFetcher.DataLoadListener() {
            @Override
            public void onSuccess(DataFetcher.DataSnapshot data) {
                loaded[0] = true;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        idleUntil(() -> loaded[0]);
    }

    private static MatchActivity startMatches() throws InterruptedException {
        MatchActivity matches = Robolectric.buildActivity(MatchActivity.class).setup().get();
        RecyclerView list = matches.findViewById(R.id.recyclerView);
        // Returns on whichever outcome comes first: a list adapter, a toast or the no-match view.
        idleUntil(() -> list.getAdapter() != null || ShadowToast.getLatestToast() != null
                || matches.findViewById(R.id.no_match).getVisibility() == View.VISIBLE);
        idleFor(300);
        return matches;
    }

    /** The row of a game: the position of its competition, then its position there. */
    private static View game(MatchActivity matches, int competition, int position) {
        RecyclerView list = matches.findViewById(R.id.recyclerView);
        // Each competition row holds its own nested list of games, so a game is found in two
        // steps.
        RecyclerView games = list.findViewHolderForAdapterPosition(competition).itemView
                .findViewById(R.id.recyclerview_CompetitionInfo);
        return games.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void todaysGamesAreListedUnderTheirCompetitions() throws Exception {
        MatchActivity matches = startMatches();
        assertEquals(View.GONE, matches.findViewById(R.id.no_match).getVisibility());
        // Row text in order: competition name, then for each game the home name, the score with
        // its minute or else the start time, the networks joined by a bar, and the away name.
        // Competition 200 has no game today and is left out.
        assertEquals(Arrays.asList("الدوري", "H1", "2 - 1", "67'", "Other | Sport One", "A1",
                        "H2", "21:00", "Sport Two", "A2", "الثالثة", "H5", "19:30", "Nowhere", "A5",
                        "H6", "22:00", "Ghost", "A6"),
                texts(matches.findViewById(R.id.recyclerView)));
        // Exactly one fixtures request names competition 200, though none of its games is listed.
        assertTrue(requests("GET /fixtures?appTypeId=5&competitions=200").size() == 1);
    }

    @Test
    public void noGameTodayOrNoMatchesConfigSaySo() throws Exception {
        // Only yesterday's game remains, so the no-match view shows.
        serveGames(game(3, 100, YESTERDAY, "20:00", null, null));
        MatchActivity matches = startMatches();
        assertEquals(View.VISIBLE, matches.findViewById(R.id.no_match).getVisibility());

        // Without matches.json the settings fetch fails. A config with only data_url and
        // auth_device then gives a different toast.
        new java.io.File(TestSupport.DATA.toFile(), "matches.json").delete();
        startMatches();
        assertEquals("فشل تحميل الإعدادات", ShadowToast.getTextOfLatestToast());

        TestSupport.serve("config.json", "{\"data_url\":\"http://localhost/data.json\","
                + "\"auth_device\":\"http://localhost/devices\"}");
        TestSupport.loadConfig();
        startMatches();
        assertEquals("رابط الإعدادات غير موجود", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveScoresRefreshEveryThirtySeconds() throws Exception {
        // Game 7 has no home competitor and no networks. At 17:00 it sorts first in its
        // competition.
        String noHome = "{\"id\":7,\"competitionId\":100,\"startTime\":\"" + TODAY + "T17:00:00+00:00\","
                + "\"awayCompetitor\":{\"id\":72,\"name\":\"A7\",\"score\":0}}";
        serveGames(noHome, game(1, 100, TODAY, "18:00", "2-1", "67", "Other", "Sport One"),
                game(2, 100, TODAY, "21:00", null, null, "Sport Two"));
        MatchActivity matches = startMatches();
        // The next feed moves game 1 to 3-1 at minute 70 and gives game 2 a score.
        serveGames(noHome, game(1, 100, TODAY, "18:00", "3-1", "70", "Sport One"),
                game(2, 100, TODAY, "21:00", "0-0", "1", "Sport Two"));
        // Idling past 30 seconds lets one refresh run through the game-detail endpoint.
        idleFor(31_000);
        idleUntil(() -> texts(matches.findViewById(R.id.recyclerView)).contains("3 - 1"));
        // Game 1 is row 1 after game 7. Its score and minute update while its networks stay as
        // first loaded.
        assertEquals(Arrays.asList("H1", "3 - 1", "70'", "Other | Sport One", "A1"), texts(game(matches, 0, 1)));
        assertEquals("a game without a score is not asked again", 1, requests("GET /game/?appTypeId=5").stream()
                .filter(r -> r.contains("gameId=2&")).count());
        // Each detail request for game 1 carries a matchupId of home id, away id and competition
        // id: 11-12-100.
        assertEquals("asked again for its competition's matchup", requests("GET /game/?appTypeId=5").stream()
                .filter(r -> r.contains("gameId=1&")).count(), requests("GET /game/?appTypeId=5").stream()
                .filter(r -> r.contains("gameId=1&matchupId=11-12-100&")).count());
    }

    @Test
    public void aGameOpensTheChannelOfItsFirstConfiguredNetwork() throws Exception {
        MatchActivity matches = startMatches();
        // Other is unknown, so game 1's first configured network is Sport One, which maps to
        // channel 11, a channel with a server.
        game(matches, 0, 0).performClick();
        Intent player = shadowOf(matches).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(11, player.getIntExtra("channel_id", 0));
        assertEquals("رياضة 1", player.getStringExtra("channel_name"));
        assertEquals("http://localhost/a.m3u8",
                new JSONArray(player.getStringExtra("servers")).getJSONObject(0).getString("server_url"));

        // Game 2 maps to channel 12, which has no servers. Game 5 has no configured network. Game
        // 6 maps through Ghost to an order no channel has. Each case has its own toast.
        game(matches, 0, 1).performClick();
        assertEquals("السيرفرات غير متاحة", ShadowToast.getTextOfLatestToast());
        game(matches, 1, 0).performClick();
        assertEquals("لا توجد قناة مرتبطة", ShadowToast.getTextOfLatestToast());
        game(matches, 1, 1).performClick();
        assertEquals("القناة المرتبطة غير موجودة", ShadowToast.getTextOfLatestToast());
        // After reset the test expects no channel data, so the click shows a toast and starts
        // nothing.
        TestSupport.reset();
        game(matches, 0, 0).performClick();
        assertEquals("البيانات غير متاحة حالياً", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(matches).getNextStartedActivity());
    }

    @Test
    public void remoteKeysMoveAlongGamesAndTheBackButton() throws Exception {
        MatchActivity matches = startMatches();
        View back = matches.findViewById(R.id.back_button);
        // The first game holds focus at the start. Down moves through the games and crosses into
        // the next competition's list.
        assertSame(game(matches, 0, 0), focus(matches));
        press(matches, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(game(matches, 0, 1), focus(matches));
        press(matches, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame("on into the next competition", game(matches, 1, 0), focus(matches));
        press(matches, KeyEvent.KEYCODE_DPAD_DOWN);
        press(matches, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(game(matches, 1, 0), focus(matches));
        press(matches, KeyEvent.KEYCODE_DPAD_UP);
        assertSame("up into the competition above", game(matches, 0, 1), focus(matches));
        // Two ups from the second game pass the first game and reach the back button, which shows
        // its border; down goes back to the first game.
        press(matches, KeyEvent.KEYCODE_DPAD_UP);
        press(matches, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(back, focus(matches));
        assertEquals(View.VISIBLE, matches.findViewById(R.id.focus_border_back).getVisibility());
        press(matches, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(game(matches, 0, 0), focus(matches));
        // Center on the focused game opens the player as a click would.
        press(matches, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(matches).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOpensHomeAndClosesMatches() throws Exception {
        MatchActivity matches = startMatches();
        matches.findViewById(R.id.back_button).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(matches).getNextStartedActivity().getComponent().getClassName());
        assertTrue(matches.isFinishing());

        MatchActivity again = startMatches();
        // The back key acts like the back button: it opens home and finishes the matches screen.
        press(again, KeyEvent.KEYCODE_BACK);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
