/*
 * Drives PlayerActivity end to end against a local HTTP server prepared by TestSupport, which
 * serves an example HLS stream under stream/. Each test starts the activity with an intent
 * carrying a channel id, a name and a JSON array of servers built by server(). It waits for the
 * Media3 player held by the PlayerView to reach the ready state. It then acts through clicks, key
 * presses or direct player calls and checks views, player state and the HTTP requests TestSupport
 * logged. The static helpers and the two URL constants are shared with PlayerExtrasTest.
 */
package rodo.tv.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * The example master playlist; the time check further down expects its duration to show as
     * 02:00.
     */
    static final String MASTER = "http://localhost/stream/master.m3u8";
    /**
     * A single rendition of the same stream, used where one plain media playlist with no variants
     * is wanted.
     */
    static final String LONG = "http://localhost/stream/360/index.m3u8";

    /**
     * Each test starts from a reset TestSupport with two extra playlists: live.m3u8 has no
     * EXT-X-ENDLIST and plays as a live stream, while channel.php is a finished HLS playlist
     * behind a URL without an m3u8 extension.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.serveExample("stream");
        TestSupport.serve("stream/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2.0,\n360/seg0.ts\n#EXTINF:2.0,\n360/seg1.ts\n");
        TestSupport.serve("stream/channel.php", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                + "#EXTINF:2.0,\n360/seg0.ts\n#EXT-X-ENDLIST\n");
    }

    /**
     * Builds one server object. The optional `more` is either empty or starts with a comma and
     * adds extra keys. Values are pasted in without escaping, so they must hold no quote or
     * backslash unless the caller escapes it, as the key-set case in PlayerExtrasTest does.
     */
    static String server(String name, String url, String more) {
        return "{\"server_name\":\"" + name + "\",\"server_url\":\"" + url + "\"" + more + "}";
    }

    /**
     * With no arguments the servers extra is "[]", which is the no-signal case. setup() runs the
     * activity through create, start and resume before returning it.
     */
    static PlayerActivity start(String... servers) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("channel_id", 11).putExtra("channel_name", "قناة")
                .putExtra("servers", "[" + String.join(",", servers) + "]");
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /**
     * Reads the player from the view each time, because the activity builds a new player on a
     * server change and has none when there is nothing to play; tests must not cache it across
     * those steps.
     */
    static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    /**
     * Goes through player() on every poll, so it also waits correctly for a player that was
     * rebuilt after a server switch.
     */
    static void waitReady(PlayerActivity activity) throws InterruptedException {
        idleUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
    }

    /**
     * Robolectric's shadow records the resource a drawable was created from, so icons can be
     * compared against R.drawable ids.
     */
    static int icon(PlayerActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheFirstServerWithItsHeadersAndShowsItsProgress() throws Exception {
        // The first server carries all four optional headers. A second server is added so the
        // server list is shown.
        PlayerActivity activity = start(server("س1", MASTER, ",\"user_agent\":\"TestAgent/1\",\"cookie\":\"k=v\","
                + "\"referer\":\"http://localhost/ref\",\"origin\":\"http://localhost\""), server("س2", LONG, ""));
        waitReady(activity);
        View loading = activity.findViewById(R.id.loading_lottie);
        assertEquals(View.GONE, loading.getVisibility());
        // A one-element array lets the anonymous listener record a result the test can read
        // afterwards.
        boolean[] shownWhileBuffering = new boolean[1];
        player(activity).addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) shownWhileBuffering[0] = loading.getVisibility() == View.VISIBLE;
            }
        });
        // A seek forces a pass through buffering, where the loading animation must be visible, and
        // then back to ready, where it must be gone.
        player(activity).seekTo(3000);
        waitReady(activity);
        assertTrue(shownWhileBuffering[0]);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("قناة", text(activity, R.id.channel_name));
        // The first logged request for the master playlist must carry the server's user agent,
        // cookie, referer and origin, in this order as they appear in the logged text.
        String request = requests("GET /stream/master.m3u8").get(0);
        assertTrue(request, request.contains("User-Agent: TestAgent/1 | Cookie: k=v | Referer: http://localhost/ref"
                + " | Origin: http://localhost"));

        idleFor(1100);
        // After the seek to 3 s and 1.1 s of idling, the position shown must still be within the
        // first five seconds, against the two-minute total.
        assertTrue(text(activity, R.id.time_text), text(activity, R.id.time_text).matches("00:0[0-4] / 02:00"));
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // Progress 50 must move the player to 60 000 ms, half of the 120 000 ms stream, within 100
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        assertEquals(60_000, player(activity).getCurrentPosition(), 100);

        // A playlist without an end tag must show the live label in place of elapsed and total
        // time.
        PlayerActivity live = start(server("س1", "http://localhost/stream/live.m3u8", ""));
        waitReady(live);
        idleFor(1100);
        assertEquals("بث مباشر ●", text(live, R.id.time_text));
    }

    @Test
    public void urlRulesPickTheFormatAndNoUrlShowsNoSignal() throws Exception {
        // A .php URL still gets the HLS MIME type, and with only one server the list stays hidden.
        PlayerActivity php = start(server("س1", "http://localhost/stream/channel.php", ""));
        assertEquals(MimeTypes.APPLICATION_M3U8, player(php).getCurrentMediaItem().localConfiguration.mimeType);
        waitReady(php);
        assertEquals("one server: no list", View.GONE, php.findViewById(R.id.re_service).getVisibility());
        PlayerActivity mp4 = start(server("س1", "http://localhost/stream/clip.mp4", ""));
        // A .mp4 URL is given the HLS MIME type too.
        assertEquals(MimeTypes.APPLICATION_M3U8, player(mp4).getCurrentMediaItem().localConfiguration.mimeType);

        PlayerActivity file = start(server("س1", "http://localhost/stream/360/seg0.ts", ""));
        // A .ts file URL gets no MIME type, so the player works out the format from the content
        // itself.
        assertNull(player(file).getCurrentMediaItem().localConfiguration.mimeType);
        waitReady(file);
        // The short file plays to its end; the activity then stops playback, rewinds to 0 and
        // shows the play icon.
        idleUntil(() -> !player(file).getPlayWhenReady());
        assertEquals("a file goes back to its start at its end", 0, player(file).getCurrentPosition(), 100);
        assertEquals(R.drawable.play, icon(file, R.id.play_pause_icon));

        // With an empty server list no player is built, and the error text becomes visible.
        PlayerActivity none = start();
        idleFor(200);
        assertNull(player(none));
        assertEquals(View.VISIBLE, none.findViewById(R.id.error_message).getVisibility());
        assertEquals("NO SIGNAL!", text(none, R.id.error_message));
    }

    @Test
    public void choosingAnotherServerRebuildsThePlayerOnIt() throws Exception {
        // Only the first server sets a user agent; the second one sets a quality, which the list
        // appends to its name.
        PlayerActivity activity = start(server("س1", MASTER, ",\"user_agent\":\"TestAgent/1\""),
                server("س2", "http://localhost/stream/180/index.m3u8", ",\"quality\":\"180p\""));
        waitReady(activity);
        RecyclerView list = activity.findViewById(R.id.re_service);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(java.util.Arrays.asList("س1", "س2 (180p)"), texts(list));
        // The playing server's row text is opaque black.
        assertEquals("the current server is marked", 0xFF000000, textColor(list, 0));

        Player first = player(activity);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        waitReady(activity);
        // Choosing another server must replace the player object rather than reuse it.
        assertNotSame(first, player(activity));
        String request = requests("GET /stream/180/index.m3u8").get(0);
        // The first server's user agent is not carried over; a server without one gets the default
        // agent checked here.
        assertTrue(request, request.contains("User-Agent: Mozilla/5.0 (Linux; Android 10)"));
        // A short idle lets the list redraw so that the mark moves to the new row.
        idleFor(100);
        assertEquals(0xFF000000, textColor(list, 1));

        Player second = player(activity);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        // Clicking the server that is already playing must leave the same player in place.
        assertSame("the current server does nothing", second, player(activity));
    }

    private static int textColor(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.department_name)).getCurrentTextColor();
    }

    @Test
    public void controlsPlaySeekMuteFullscreenHideAndClose() throws Exception {
        PlayerActivity activity = start(server("س1", LONG, ""));
        waitReady(activity);
        Player player = player(activity);
        activity.findViewById(R.id.forward_button).performClick();
        // Forward adds 10 s; the 300 ms tolerance allows for playback that goes on after the seek.
        assertEquals(10_000, player.getCurrentPosition(), 300);
        player.seekTo(116_000);
        activity.findViewById(R.id.forward_button).performClick();
        // From 116 s, forward would land on 126 s, so it is clamped to the two-minute duration.
        assertEquals("within the stream", player.getDuration(), player.getCurrentPosition(), 100);
        player.seekTo(4_000);
        activity.findViewById(R.id.rewind_button).performClick();
        // From 4 s, rewind would land on -6 s, so it stops exactly at 0.
        assertEquals(0, player.getCurrentPosition());
        waitReady(activity);
        activity.findViewById(R.id.play_pause_button).performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals(R.drawable.play, icon(activity, R.id.play_pause_icon));
        // Paused, the stream buffers well ahead, so no stall restarts the 3 s count below.
        idleUntil(() -> player.getTotalBufferedDuration() > 10_000);
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals(R.drawable.stop, icon(activity, R.id.play_pause_icon));

        // Mute saves the current volume of 0.4 and sets 0; unmute must restore 0.4 exactly, not a
        // default of 1.
        player.setVolume(0.4f);
        activity.findViewById(R.id.mute_button).performClick();
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_off, icon(activity, R.id.mute_icon));
        activity.findViewById(R.id.mute_button).performClick();
        assertEquals(0.4f, player.getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_on, icon(activity, R.id.mute_icon));

        View video = activity.findViewById(R.id.playerView);
        // The original height is kept so the test can check that leaving fullscreen restores it
        // exactly.
        int height = video.getLayoutParams().height;
        activity.findViewById(R.id.fullscreen_button).performClick();
        // Fullscreen hides linear7 and stretches the video to fill its parent.
        assertEquals(View.GONE, activity.findViewById(R.id.linear7).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);
        activity.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear7).getVisibility());
        assertEquals(height, video.getLayoutParams().height);

        // Clicks on the overlay toggle the controls. After the last click they survive 2.8 s and
        // are gone by 3.2 s, which places the auto-hide at 3 s.
        activity.findViewById(R.id.controls_overlay).performClick();
        assertFalse(activity.isControlsVisible());
        activity.findViewById(R.id.controls_overlay).performClick();
        assertTrue(activity.isControlsVisible());
        idleFor(2800);
        assertTrue(activity.isControlsVisible());
        idleFor(400);
        assertFalse("hidden 3 s after the last action", activity.isControlsVisible());

        activity.findViewById(R.id.controls_overlay).performClick();
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteKeysRevealAndMoveAlongTheControls() throws Exception {
        PlayerActivity activity = start(server("س1", LONG, ""), server("س2", MASTER, ""));
        waitReady(activity);
        // Letting 3.2 s pass hides the controls, so the first key press below starts from the
        // hidden state.
        idleFor(3200);
        assertFalse(activity.isControlsVisible());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // The first key only reveals the controls and focuses the back button; it does not move
        // focus or act.
        assertTrue("a key only shows the controls", activity.isControlsVisible());
        View back = activity.findViewById(R.id.back_button);
        assertSame(back, focus(activity));

        // The following presses walk a fixed focus map: down from back to fullscreen, right twice
        // to mute, left to settings, up to back, right into the server rows.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(activity.findViewById(R.id.fullscreen_button), focus(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(activity.findViewById(R.id.mute_button), focus(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(activity.findViewById(R.id.player_settings), focus(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(back, focus(activity));

        RecyclerView list = activity.findViewById(R.id.re_service);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container), focus(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container), focus(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(activity.findViewById(R.id.fullscreen_button), focus(activity));
        // Centre on the focused fullscreen button clicks it, which hides linear7.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, activity.findViewById(R.id.linear7).getVisibility());

        Player player = player(activity);
        // Pause and play set the play state directly, while play-pause toggles it.
        press(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.getPlayWhenReady());
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.getPlayWhenReady());
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.getPlayWhenReady());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());

        // The new qualifiers hold for activities started afterwards; in a right-to-left layout,
        // right from mute must reach settings, the mirror of left in the earlier run.
        RuntimeEnvironment.setQualifiers("ar-ldrtl");
        PlayerActivity rtl = start(server("س1", LONG, ""));
        waitReady(rtl);
        rtl.findViewById(R.id.mute_button).requestFocus();
        press(rtl, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame("mirrored in RTL", rtl.findViewById(R.id.player_settings), focus(rtl));
    }
}
