/*
 * Covers PlayerActivity features beyond basic playback: the settings dialog for video quality and
 * audio language and its remote-key navigation, and how a server's drm_key becomes a Media3 DRM
 * configuration or a local ClearKey answer. It also covers picture-in-picture on a phone versus a
 * TV, and a video handed over by a VIEW intent, as a file URI or a content URI served by the
 * nested FileProvider. It reuses PlayerActivityTest's helpers to start the activity and reach its
 * player. Private Media3 fields are read by reflection to reach the ClearKey callback.
 */
package rodo.tv.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rodo.tv.com.PlayerActivityTest.MASTER;
import static rodo.tv.com.PlayerActivityTest.player;
import static rodo.tv.com.PlayerActivityTest.server;
import static rodo.tv.com.PlayerActivityTest.start;
import static rodo.tv.com.PlayerActivityTest.waitReady;
import static rodo.tv.com.TestSupport.idleFor;
import static rodo.tv.com.TestSupport.texts;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.serveExample("stream");
    }

    /** A player of the example stream, once its tracks are known. */
    private static PlayerActivity startWithTracks() throws InterruptedException {
        PlayerActivity activity = start(server("س1", MASTER, ""));
        waitReady(activity);
        // Five seconds of idle give the player time to load enough of the stream for its
        // renditions and audio groups to appear in the settings.
        idleFor(5000);
        return activity;
    }

    private static Dialog openSettings(PlayerActivity activity) throws InterruptedException {
        activity.findViewById(R.id.player_settings).performClick();
        idleFor(200);
        // Returns whichever dialog was shown last, so it must run right after the click that opens
        // the settings.
        return ShadowDialog.getLatestDialog();
    }

    private static RecyclerView options(Dialog dialog) {
        return dialog.findViewById(R.id.recyclerOptions);
    }

    private static void choose(Dialog dialog, int row) throws InterruptedException {
        options(dialog).findViewHolderForAdapterPosition(row).itemView.performClick();
        // The pause lets the dialog close and the player apply its new track settings before
        // anything is checked.
        idleFor(300);
    }

    private static boolean checked(Dialog dialog, int row) {
        // A row counts as selected when its selcet marker is visible.
        return options(dialog).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.selcet)
                .getVisibility() == View.VISIBLE;
    }

    @Test
    public void settingsPinAQualityOrAnAudioLanguage() throws Exception {
        PlayerActivity activity = startWithTracks();
        Dialog dialog = openSettings(activity);
        // The fourth to seventh texts of the dialog are the quality heading, then the automatic
        // row, then one row per height from highest to lowest.
        assertEquals(Arrays.asList("الجودات", "تلقائي", "360p", "180p"), texts(dialog.getWindow().getDecorView())
                .subList(3, 7));
        assertTrue(checked(dialog, 0));

        long position = player(activity).getCurrentPosition();
        // Row 1 is 360p. It pins the height from both sides, so the player can only pick that
        // rendition, and it reloads at the position it had.
        choose(dialog, 1);
        assertFalse(dialog.isShowing());
        assertEquals(360, player(activity).getTrackSelectionParameters().maxVideoHeight);
        assertEquals(360, player(activity).getTrackSelectionParameters().minVideoHeight);
        assertEquals("reloaded at the same position", position, player(activity).getCurrentPosition(), 500);
        dialog = openSettings(activity);
        assertTrue(checked(dialog, 1));
        // Row 0 restores the unbounded defaults: a maximum height of Integer.MAX_VALUE and a
        // minimum of 0.
        choose(dialog, 0);
        assertEquals(Integer.MAX_VALUE, player(activity).getTrackSelectionParameters().maxVideoHeight);
        assertEquals(0, player(activity).getTrackSelectionParameters().minVideoHeight);

        dialog = openSettings(activity);
        dialog.findViewById(R.id.audio_tab).performClick();
        idleFor(200);
        assertEquals(Arrays.asList("عربي", "إنجليزي"), texts(options(dialog)));
        // The second audio row maps to the language code "en" as the only preferred audio
        // language.
        choose(dialog, 1);
        assertEquals(Collections.singletonList("en"),
                player(activity).getTrackSelectionParameters().preferredAudioLanguages);

        dialog = openSettings(activity);
        dialog.findViewById(R.id.exit_container).performClick();
        assertFalse(dialog.isShowing());

        // The single 360 rendition has no separate audio tracks, so the audio tab shows a single
        // placeholder row.
        PlayerActivity silent = start(server("س1", "http://localhost/stream/360/index.m3u8", ""));
        waitReady(silent);
        dialog = openSettings(silent);
        dialog.findViewById(R.id.audio_tab).performClick();
        idleFor(200);
        assertEquals(Collections.singletonList("لا توجد مسارات صوتية متاحة"), texts(options(dialog)));
    }

    private static View press(Dialog dialog, int keyCode) throws InterruptedException {
        // Sends both down and up events, as a real key press would, then idles so that focus
        // changes settle before the focused view is read.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idleFor(200);
        return dialog.getWindow().getDecorView().findFocus();
    }

    @Test
    public void remoteKeysMoveInsideTheSettingsAndBackClosesThemFirst() throws Exception {
        PlayerActivity activity = startWithTracks();
        Dialog dialog = openSettings(activity);
        View quality = dialog.findViewById(R.id.quality_tab);
        View audio = dialog.findViewById(R.id.audio_tab);
        quality.requestFocus();
        // Up and down move between the two tabs, right enters the first option row, and up from
        // there returns to the quality tab.
        assertSame(audio, press(dialog, KeyEvent.KEYCODE_DPAD_DOWN));
        assertSame(quality, press(dialog, KeyEvent.KEYCODE_DPAD_UP));
        assertSame(options(dialog).findViewHolderForAdapterPosition(0).itemView,
                press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertSame(quality, press(dialog, KeyEvent.KEYCODE_DPAD_UP));
        dialog.findViewById(R.id.exit_container).requestFocus();
        // Left from the exit button also lands on the quality tab. Down then centre opens the
        // audio tab and shows its rows.
        assertSame(quality, press(dialog, KeyEvent.KEYCODE_DPAD_LEFT));
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("عربي", "إنجليزي"), texts(options(dialog)));

        // Back closes the dialog first and leaves the activity running.
        press(dialog, KeyEvent.KEYCODE_BACK);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    private static MediaItem.DrmConfiguration drm(PlayerActivity activity) {
        return player(activity).getCurrentMediaItem().localConfiguration.drmConfiguration;
    }

    @Test
    public void drmKeysGiveLicensedClearKeyOrKeySetItems() throws Exception {
        String cookie = ",\"cookie\":\"k=v\",\"drm_key\":";
        // The host path of the drm_key URL picks the scheme: license gives Widevine, clearkey
        // gives ClearKey and playready gives PlayReady. License requests carry the server's cookie
        // and an octet-stream content type.
        PlayerActivity widevine = start(server("س1", MASTER, cookie + "\"http://localhost/license\""));
        assertEquals(C.WIDEVINE_UUID, drm(widevine).scheme);
        assertEquals("http://localhost/license", drm(widevine).licenseUri.toString());
        assertEquals("k=v", drm(widevine).licenseRequestHeaders.get("Cookie"));
        assertEquals("application/octet-stream", drm(widevine).licenseRequestHeaders.get("Content-Type"));
        assertEquals(C.CLEARKEY_UUID, drm(start(server("س1", MASTER, cookie + "\"http://localhost/clearkey\""))).scheme);
        assertEquals(C.PLAYREADY_UUID, drm(start(server("س1", MASTER, cookie + "\"http://localhost/playready\""))).scheme);

        // Java escapes turn this into backslash-quoted text, so the JSON built by server() decodes
        // it to {"kids":["a"]}. A value like that becomes a ClearKey item whose key-set id is its
        // UTF-8 bytes.
        String keySet = "{\\\"kids\\\":[\\\"a\\\"]}";
        MediaItem.DrmConfiguration keySetDrm = drm(start(server("س1", MASTER, cookie + "\"" + keySet + "\"")));
        assertEquals(C.CLEARKEY_UUID, keySetDrm.scheme);
        assertArrayEquals("{\"kids\":[\"a\"]}".getBytes(StandardCharsets.UTF_8), keySetDrm.getKeySetId());
        // A drm_key that is neither a URL, a key set nor a pair leaves the item without DRM.
        assertNull(drm(start(server("س1", MASTER, cookie + "\"not-a-key\""))));

        String kid = "00112233445566778899aabbccddeeff";
        String key = "ffeeddccbbaa99887766554433221100";
        // A kid:key pair of 32 hex digits each is not put on the media item. It is served locally
        // by a DRM session manager that the player's media source factory holds.
        PlayerActivity clearKey = start(server("س1", MASTER, cookie + "\"" + kid + ":" + key + "\""));
        assertNull(drm(clearKey));
        waitReady(clearKey);
        // Reflection walks from the player to its media source factory, then to the delegate
        // loader, then to the DRM provider, to reach the MediaDrmCallback the activity installed.
        Object factory = field(player(clearKey), "mediaSourceFactory");
        DrmSessionManagerProvider provider = (DrmSessionManagerProvider)
                field(field(factory, "delegateFactoryLoader"), "drmSessionManagerProvider");
        MediaDrmCallback callback = (MediaDrmCallback)
                field(provider.get(player(clearKey).getCurrentMediaItem()), "callback");
        // An empty key request is enough: the callback answers with a JSON license whose first key
        // holds the configured kid and key, in the encoded form checked below.
        JSONObject keys = new JSONObject(new String(callback.executeKeyRequest(C.CLEARKEY_UUID,
                new ExoMediaDrm.KeyRequest(new byte[0], "")), StandardCharsets.UTF_8));
        JSONObject held = keys.getJSONArray("keys").getJSONObject(0);
        assertEquals("ABEiM0RVZneImaq7zN3u_w", held.getString("kid"));
        assertEquals("_-7dzLuqmYh3ZlVEMyIRAA", held.getString("k"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Searches the runtime class and then each superclass, returning the first declared field
        // with this name even if it is private, and throws only when no class in the chain
        // declares it.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void pictureInPictureOnAPhoneButNotOnATv() throws Exception {
        // This intent has no channel_id, which setup must tolerate.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("channel_name", "قناة").putExtra("servers", "[" + server("س1", MASTER, "") + "]");
        ActivityController<PlayerActivity> phone = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = phone.get();
        waitReady(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pip_button).getVisibility());
        Player player = player(activity);
        phone.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());

        // The mode change is delivered by hand before the pause. The paused activity must keep
        // playing and show the same player in pip_player_view, while the main view holds none.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        phone.pause();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pip_container).getVisibility());
        assertSame(player, ((PlayerView) activity.findViewById(R.id.pip_player_view)).getPlayer());
        assertNull(((PlayerView) activity.findViewById(R.id.playerView)).getPlayer());
        assertTrue("keeps playing", player.getPlayWhenReady());
        // Leaving picture-in-picture moves the same player back to the main view and hides the
        // small container.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertSame(player, ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer());
        assertEquals(View.GONE, activity.findViewById(R.id.pip_container).getVisibility());

        // The UI mode is switched to television before the second activity is built, so that it
        // hides the button and does not enter picture-in-picture when the user leaves.
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        ActivityController<PlayerActivity> tv = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        waitReady(tv.get());
        assertEquals(View.GONE, tv.get().findViewById(R.id.pip_button).getVisibility());
        tv.userLeaving();
        assertFalse(tv.get().isInPictureInPictureMode());
    }

    /** A provider of one file, as a file manager hands one out. */
    public static class FileProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose display name includes an extension, whatever URI,
            // projection or selection it is given.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"مباراة الأمس.mp4"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        /**
         * The write operations do nothing; the player only reads from this provider.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aVideoFileOpenedFromAnotherAppPlaysAsTheOnlyServer() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(TestSupport.DATA.resolve("stream/360/seg0.ts").toFile()), "video/mp2t");
        // The manifest must route a VIEW intent for a video file to PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view, 0).get(0).activityInfo.name);
        PlayerActivity file = Robolectric.buildActivity(PlayerActivity.class, view).setup().get();
        waitReady(file);
        // For a file URI the title is the file name with its extension removed. The single server
        // hides the list, and the URI is played unchanged.
        assertEquals("seg0", PlayerActivityTest.text(file, R.id.channel_name));
        assertEquals(View.GONE, file.findViewById(R.id.re_service).getVisibility());
        assertEquals(view.getData(), player(file).getCurrentMediaItem().localConfiguration.uri);

        // The provider is registered under the authority used in the content URI below.
        Robolectric.setupContentProvider(FileProvider.class, "rodo.test.files");
        Intent content = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://rodo.test.files/video/42"), "video/mp4");
        PlayerActivity shared = Robolectric.buildActivity(PlayerActivity.class, content).setup().get();
        // For a content URI the title comes from the provider's display name with its extension
        // removed. The new activity has a player of its own.
        assertEquals("مباراة الأمس", PlayerActivityTest.text(shared, R.id.channel_name));
        assertNotSame(player(file), player(shared));
    }
}
