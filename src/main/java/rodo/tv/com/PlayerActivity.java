/*
 * Hosts a full-screen video player for a stream or a local file, built on Media3 ExoPlayer, with a
 * server picker, a settings dialog for quality and audio, picture-in-picture and D-pad support on
 * TV. onCreate reads the intent into a list of server maps and copies the chosen entry's URL,
 * headers and DRM key into fields. createPlayer reads those fields to build the player and its
 * media item. Player callbacks drive the loading overlay, the play icon and the track lists that
 * the settings dialog shows. Controls hide on a 3 s timer. Key events and focus go through a
 * ControlsFocusHandler created last in onCreate, so every use of it checks for null.
 */
package rodo.tv.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    private PlayerView playerView;
    private LinearLayout playerContainer;
    private LinearLayout controlsLayout;
    private RelativeLayout controlsOverlay;
    private LottieAnimationView loadingAnimation;
    private TextView errorMessage;
    private LinearLayout topControls, bottomControls;
    private LinearLayout backButton;
    private TextView channelNameView;
    private SeekBar seekBar;
    private TextView timeText;
    private LinearLayout playPauseButton, rewindButton, forwardButton, muteButton;
    private ImageView playPauseIcon, muteIcon;
    private LinearLayout fullscreenButton;
    private ImageView fullscreenIcon;
    private LinearLayout pipButton, settingsButton;
    private LinearLayout pipContainer;
    private PlayerView pipPlayerView;
    private LottieAnimationView pipLoadingAnimation;
    private TextView pipErrorMessage;
    private RecyclerView serviceList;
    private ServiceAdapter serviceAdapter;

    /**
     * One selectable video size, filled from a track Format; applyQuality pins the track selector
     * to exactly this width and height.
     */
    private static class VideoTrack {
        int width;
        int height;
    }

    /**
     * One audio track as listed in the settings dialog: index is its position in audioTracks,
     * language comes from the Format and may be null, label is what the row shows.
     */
    private static class AudioTrack {
        int index;
        String language;
        String label;
    }

    private ControlsFocusHandler controller;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private Handler progressHandler;
    private Handler hideHandler;
    private Runnable progressRunnable;
    /**
     * Stream address for the current server, set by selectServer or, for a file opened by URI, by
     * handleIntent; an empty value makes startPlayback show the error text instead of building a
     * player.
     */
    private String url = "";
    private String channelName = "Rplay";
    private String userAgent = "";
    private String drmKey = "";
    private String cookie = "";
    private String referer = "";
    private String origin = "";
    /**
     * True for streaming manifests; bindViews uses it for the initial time text, updateProgress
     * uses it to choose between a time readout and the live label, and STATE_ENDED rewinds only
     * when it is false.
     */
    private boolean hls = false;
    /**
     * Kept in step by onPictureInPictureModeChanged; onPause and onStart skip pausing while it is
     * true so playback continues in the small window.
     */
    private boolean inPip = false;
    private boolean muted = false;
    private boolean fullscreenMode = false;
    /**
     * Volume to restore on unmute; toggleMute saves the player's level here before setting it to
     * 0.
     */
    private float volume = 1.0f;
    /**
     * Replaced in startPlayback by the player view's layout height, then used by exitFullscreen to
     * restore that height.
     */
    private int defaultPlayerHeight = 204;
    /**
     * Starts true because the layout shows the controls at first; showControls and hideControls
     * return early when it already has the wanted value.
     */
    private boolean controlsVisible = true;
    private AlertDialog settingsDialog;

    /**
     * One map per server with the string keys server_name, server_url, user_agent, drm_key,
     * cookie, referer, origin and quality; all values are Strings, which selectServer relies on
     * when it casts them.
     */
    private List<HashMap<String, Object>> servers = new ArrayList<>();
    private int serverIndex = 0;

    private ImageView qualityIcon;
    private ImageView audioIcon;
    private ImageView exitIcon;
    private TextView optionNameView;

    private List<VideoTrack> videoQualities = new ArrayList<>();
    private List<AudioTrack> audioTracks = new ArrayList<>();

    /**
     * -1 means automatic quality; any other value is an index into videoQualities, and the quality
     * list shows it one row lower because row 0 is the automatic entry.
     */
    private int selectedQualityIndex = -1;
    /**
     * -1 means no audio row is checked; otherwise it matches AudioTrack.index.
     */
    private int selectedAudioIndex = -1;
    /**
     * A field rather than a local so that reopening the dialog shows the tab that was last open.
     */
    private boolean qualityTabSelected = true;
    /**
     * Set from the UI mode in onCreate; on TV the PiP button is hidden and leaving the app does
     * not enter PiP.
     */
    private boolean isTv = false;

    /**
     * Adapter for the rows of the settings dialog; the checked row is selectedIndex, which a click
     * moves before the listener runs.
     */
    private static class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
        private final List<String> options;
        private final OptionClickListener listener;
        /**
         * Row that shows the check icon; a value outside the list, such as -1, shows no check.
         */
        private int selectedIndex;
        private final int colorSelected = Color.parseColor("#D90C11");
        private final int colorNormal = Color.parseColor("#E0E0E0");
        static class OptionViewHolder extends RecyclerView.ViewHolder {
            TextView labelView;
            ImageView checkIcon;
            OptionViewHolder(View v) {
                super(v);
                labelView = v.findViewById(R.id.text1);
                checkIcon = v.findViewById(R.id.selcet);
            }
        }

        interface OptionClickListener {
            void onItemClick(int index);
        }

        public OptionAdapter(List<String> options, OptionClickListener listener, boolean showChecks, int initialSelectedIndex) {
            this.options = options;
            this.listener = listener;
            this.selectedIndex = initialSelectedIndex;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout, parent, false);
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            String label = options.get(position);
            holder.labelView.setText(label);
            holder.checkIcon.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
            // The whole row takes focus while its label and icon do not, so D-pad navigation moves
            // row by row and the focus listener below sees the row itself.
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(true);
            holder.labelView.setFocusable(false);
            holder.checkIcon.setFocusable(false);
            // A focused row gets a red label and an unfocused one light gray, the only focus cue a
            // TV remote user sees.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                holder.labelView.setTextColor(hasFocus ? colorSelected : colorNormal);
            });

            // Every row is rebound so the check leaves the old row and shows on the clicked one
            // before the listener applies the choice.
            holder.itemView.setOnClickListener(v -> {
                selectedIndex = position;
                notifyDataSetChanged();
                if (listener != null) listener.onItemClick(position);
            });
        }

        @Override
        public int getItemCount() {
            return options.size();
        }
    }

    /**
     * Horizontal strip of servers; a click copies the chosen server into the activity fields and
     * rebuilds the player.
     */
    public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {
        private final List<HashMap<String, Object>> servers;
        /**
         * Highlighted row; starts at 0 and is moved by setSelectedIndex or by a click.
         */
        private int selectedIndex = 0;

        public ServiceAdapter(List<HashMap<String, Object>> servers) {
            this.servers = servers;
        }

        /**
         * Indexes outside the list are ignored. Only the previous and new rows are rebound, so
         * moving from 0 to 2 redraws rows 0 and 2.
         */
        public void setSelectedIndex(int index) {
            if (index >= 0 && index < servers.size()) {
                int oldIndex = selectedIndex;
                this.selectedIndex = index;
                if (oldIndex >= 0 && oldIndex < getItemCount()) notifyItemChanged(oldIndex);
                if (selectedIndex >= 0 && selectedIndex < getItemCount()) notifyItemChanged(selectedIndex);
            }
        }

        public class ServiceViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            LinearLayout container;
            public ServiceViewHolder(View v) {
                super(v);
                nameView = v.findViewById(R.id.department_name);
                container = v.findViewById(R.id.container);
            }
        }

        @Override
        public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_service, parent, false);
            return new ServiceViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ServiceViewHolder h, int position) {
            HashMap<String, Object> server = servers.get(position);
            String name = (String) server.get("server_name");
            String quality = (String) server.get("quality");
            // Appends the quality in brackets unless it is empty or equals the default string
            // parseServers assigns when a server has no quality, so a server named A with quality
            // HD shows as A (HD).
            if (quality != null && !quality.isEmpty() && !quality.equals("تلقائي")) {
                h.nameView.setText(name + " (" + quality + ")");
            } else {
                h.nameView.setText(name);
            }
            // The selected server gets the selected background with black text; the rest get the
            // normal background with white text.
            if (position == selectedIndex) {
                h.container.setBackgroundResource(R.drawable.department_selected);
                h.nameView.setTextColor(Color.BLACK);
            } else {
                h.container.setBackgroundResource(R.drawable.department_normal);
                h.nameView.setTextColor(Color.WHITE);
            }
            h.container.setFocusable(true);
            h.container.setFocusableInTouchMode(false);
            h.container.setClickable(true);
            // Clicking the current server does nothing, so the running stream is not torn down.
            h.container.setOnClickListener(v -> {
                if (selectedIndex == position) return;
                int oldIndex = selectedIndex;
                selectedIndex = position;
                notifyItemChanged(oldIndex);
                notifyItemChanged(selectedIndex);
                // selectServer must run before resetPlayer, because createPlayer reads url, the
                // headers and the DRM key from the fields that selectServer sets.
                selectServer(selectedIndex);
                resetPlayer();
            });
            // Focus paints the name red; losing focus restores black or white by whether this row
            // is the selected one.
            h.container.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    h.nameView.setTextColor(Color.parseColor("#D90C11"));
                    if (controller != null) {
                        // Tells the focus handler which server row holds focus so its key handling
                        // can continue from there.
                        controller.setSelectedIndex(position);
                    }
                } else {
                    h.nameView.setTextColor(position == selectedIndex ? Color.BLACK : Color.WHITE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return servers.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isTv is worked out before bindViews, which reads it to hide the PiP button.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager != null) {
            isTv = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        }

        // Keeps the display on while the activity is alive; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // On Android 9 and later the content may extend into the display cutout on the short
            // edges, so landscape video is not letterboxed by a notch.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Runs before setContentView and bindViews so channelName, url and hls are already set
        // when bindViews writes the title and time text.
        handleIntent();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.player);
        bindViews(savedInstanceState);
        // startPlayback needs the views bound by bindViews; the focus handler is built afterwards
        // from the same views, so callbacks that fire before it exists see a null controller.
        startPlayback();
        controller = new ControlsFocusHandler(this, isTv, backButton, serviceList, fullscreenButton, settingsButton,  muteButton, rewindButton, playPauseButton, forwardButton);
    }

    /**
     * Pauses the player on start unless it is in PiP; onResume, which follows, plays it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!inPip && player != null) {
            player.pause();
        }
    }

    /**
     * Clears play-when-ready when the activity is no longer visible, including after leaving PiP
     * by closing the small window.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Called when the user leaves the app, for example with the Home button; enters PiP only when
     * something is playing, not already in PiP and not on TV.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (player != null && player.isPlaying() && !inPip && !isTv) enterPip();
    }

    /**
     * Moves the one player between the main view and the PiP view; each view is cleared before the
     * other takes the player so the player is attached to one view at a time.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        inPip = isInPictureInPictureMode;
        if (player == null) return;
        runOnUiThread(() -> {
            if (isInPictureInPictureMode) {
                playerContainer.setVisibility(View.GONE);
                pipContainer.setVisibility(View.VISIBLE);
                playerView.setPlayer(null);
                pipPlayerView.setPlayer(player);
                // Playback is resumed because onPause may have stopped it as the activity went
                // into PiP.
                player.setPlayWhenReady(true);
            } else {
                pipContainer.setVisibility(View.GONE);
                playerContainer.setVisibility(View.VISIBLE);
                pipPlayerView.setPlayer(null);
                playerView.setPlayer(player);
            }
            // Container visibility has just changed, and each overlay update depends on whether
            // its container is visible.
            updateMainOverlay();
            updatePipOverlay();
        });
    }
    /**
     * Returns 0 when the player is missing or the duration is unknown or not positive, so callers
     * can test duration > 0 before dividing by it.
     */
    private long getDurationMs() {
        if (player == null) return 0L;
        long d = player.getDuration();
        return (d == C.TIME_UNSET || d <= 0) ? 0L : d;
    }
    /**
     * Same rule for the position: unknown or negative values come back as 0.
     */
    private long getPlaybackPosition() {
        if (player == null) return 0L;
        long pos = player.getCurrentPosition();
        return (pos == C.TIME_UNSET || pos < 0) ? 0L : pos;
    }
    /**
     * Shows the PiP loading animation only while buffering. If the player is missing or the PiP
     * container is hidden, the animation and error text are turned off. STATE_IDLE matches no
     * branch, so an error text set by showError stays visible.
     */
    private void updatePipOverlay() {
        runOnUiThread(() -> {
            if (player == null || pipContainer.getVisibility() != View.VISIBLE) {
                // The visibility check keeps the Lottie animation from being restarted or paused
                // again on every callback.
                if (pipLoadingAnimation.getVisibility() != View.GONE) {
                    pipLoadingAnimation.setVisibility(View.GONE);
                    pipLoadingAnimation.pauseAnimation();
                }
                pipErrorMessage.setVisibility(View.GONE);
                return;
            }
            int state = player.getPlaybackState();
            if (state == Player.STATE_BUFFERING) {
                if (pipLoadingAnimation.getVisibility() != View.VISIBLE) {
                    pipLoadingAnimation.setVisibility(View.VISIBLE);
                    pipLoadingAnimation.playAnimation();
                }
                pipErrorMessage.setVisibility(View.GONE);
            } else if (state == Player.STATE_READY) {
                if (pipLoadingAnimation.getVisibility() != View.GONE) {
                    pipLoadingAnimation.setVisibility(View.GONE);
                    pipLoadingAnimation.pauseAnimation();
                }
                pipErrorMessage.setVisibility(View.GONE);
            } else if (state == Player.STATE_ENDED) {
                if (pipLoadingAnimation.getVisibility() != View.GONE) {
                    pipLoadingAnimation.setVisibility(View.GONE);
                    pipLoadingAnimation.pauseAnimation();
                }
                pipErrorMessage.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Same logic as updatePipOverlay for the full-size player, its loading animation and its error
     * text.
     */
    private void updateMainOverlay() {
        runOnUiThread(() -> {
            if (player == null || playerContainer.getVisibility() != View.VISIBLE) {
                if (loadingAnimation.getVisibility() != View.GONE) {
                    loadingAnimation.setVisibility(View.GONE);
                    loadingAnimation.pauseAnimation();
                }
                errorMessage.setVisibility(View.GONE);
                return;
            }
            int state = player.getPlaybackState();
            if (state == Player.STATE_BUFFERING) {
                if (loadingAnimation.getVisibility() != View.VISIBLE) {
                    loadingAnimation.setVisibility(View.VISIBLE);
                    loadingAnimation.playAnimation();
                }
                errorMessage.setVisibility(View.GONE);
            } else if (state == Player.STATE_READY) {
                if (loadingAnimation.getVisibility() != View.GONE) {
                    loadingAnimation.setVisibility(View.GONE);
                    loadingAnimation.pauseAnimation();
                }
                errorMessage.setVisibility(View.GONE);
            } else if (state == Player.STATE_ENDED) {
                if (loadingAnimation.getVisibility() != View.GONE) {
                    loadingAnimation.setVisibility(View.GONE);
                    loadingAnimation.pauseAnimation();
                }
                errorMessage.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Outside PiP the player pauses when the activity loses focus; in PiP it keeps playing, since
     * entering PiP also pauses the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!inPip && player != null) {
            player.pause();
        }
    }

    /**
     * PiP needs Android 8.0 or later; on older devices, or when the system refuses PiP, a toast is
     * shown instead.
     */
    private void enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // A 16:9 window fits the usual stream aspect ratio; the same ratio is used
                // whatever the video's real size.
                Rational ratio = new Rational(16, 9);
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                        .setAspectRatio(ratio)
                        .build();
                enterPictureInPictureMode(params);
            } catch (IllegalStateException e) {
                Toast.makeText(this, "Background player not supported on your device", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Background player not supported on your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player first, then clears both handlers so no pending progress or auto-hide
     * runnable runs after teardown, then stops the animations and the keep-screen-on flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release(); player = null;
        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        if (loadingAnimation != null) {loadingAnimation.cancelAnimation();
        }
        if (pipLoadingAnimation != null) pipLoadingAnimation.cancelAnimation();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Two launch forms. An intent with a data URI plays that one file. Otherwise a JSON array of
     * servers comes in the servers extra and the channel title in channel_name.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        // A single local entry makes servers one long, so setupServerList hides the server strip;
        // url is set directly and selectServer is not called, so the header fields stay empty.
        if (data != null) {
            url = data.toString(); channelName = resolveFileName(data);
            HashMap<String, Object> server = new HashMap<>();
            server.put("server_name", "ملف محلي"); server.put("server_url", url);
            server.put("user_agent", ""); server.put("drm_key", "");
            server.put("cookie", ""); server.put("referer", ""); server.put("origin", "");
            server.put("quality", "أصلي");
            servers.add(server); serverIndex = 0; return;
        }
        if (intent != null) {
            channelName = intent.getStringExtra("channel_name");
            String serversJson = intent.getStringExtra("servers");
            if (serversJson != null && !serversJson.isEmpty()) parseServers(serversJson);
            // Picks server 0 when any server was parsed; with none, url stays empty and
            // startPlayback shows the error text.
            if (!servers.isEmpty()) selectServer(serverIndex);
            // A missing or blank title falls back to the default channel name.
            if (channelName == null || channelName.trim().isEmpty()) channelName = "Rplay";
        }
    }
    /**
     * Finds a display title for a local file: the content provider's DISPLAY_NAME for content
     * URIs, else the last path segment, else a fixed word, then strips the extension.
     */
    private String resolveFileName(Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            // Any failure in the query is ignored and the name stays null, so the path-segment
            // fallback runs.
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) name = cursor.getString(nameIndex);
                }
            } catch (Exception ignored) { }
        }
        if (name == null) {
            String path = uri.getLastPathSegment();
            if (path != null && path.contains("/")) path = path.substring(path.lastIndexOf('/') + 1);
            name = path;
        }
        if (name == null || name.isEmpty()) name = "فيديو";
        // Removes only the last extension, so "movie.part1.mp4" becomes "movie.part1"; a name such
        // as ".hidden" has its dot at 0 and stays as it is.
        int lastDot = name.lastIndexOf('.');
        if (lastDot > 0) name = name.substring(0, lastDot);
        return name;
    }

    /**
     * Turns each array element into a server map, filling any missing field with a default: a
     * numbered server name from i + 1, empty strings for the URL, headers and key, and the default
     * quality string.
     */
    private void parseServers(String serversJson) {
        try {
            JSONArray array = new JSONArray(serversJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                HashMap<String, Object> server = new HashMap<>();
                server.put("server_name", obj.optString("server_name", "سيرفر " + (i + 1)));
                server.put("server_url", obj.optString("server_url", ""));
                server.put("user_agent", obj.optString("user_agent", ""));
                server.put("drm_key", obj.optString("drm_key", ""));
                server.put("cookie", obj.optString("cookie", ""));
                server.put("referer", obj.optString("referer", ""));
                server.put("origin", obj.optString("origin", ""));
                server.put("quality", obj.optString("quality", "تلقائي"));
                servers.add(server);
            }
        } catch (JSONException e) {
            Log.e("PlayerActivity", "خطأ في تحليل JSON السيرفرات: " + e.getMessage());
        }
    }

    /**
     * Copies one server's fields into the activity's fields; an out-of-range index changes
     * nothing.
     */
    private void selectServer(int index) {
        if (index < 0 || index >= servers.size()) return;
        HashMap<String, Object> server = servers.get(index);
        url = (String) server.get("server_url"); userAgent = (String) server.get("user_agent");
        drmKey = (String) server.get("drm_key"); cookie = (String) server.get("cookie");
        referer = (String) server.get("referer"); origin = (String) server.get("origin");
        // Trims the URL and marks it as HLS when it contains .m3u8; buildMediaItem later sets hls
        // again from its own URL tests.
        if (url != null) { url = url.trim(); hls = url.contains(".m3u8"); }
        serverIndex = index;
        // serviceAdapter is still null when handleIntent calls this, so setupServerList applies
        // the index itself once the adapter exists.
        if (serviceAdapter != null) serviceAdapter.setSelectedIndex(serverIndex);
    }
    /**
     * Looks up every view from the player layout; it must run after setContentView and before
     * startPlayback, which configures these views.
     */
    private void bindViews(Bundle savedInstanceState) {
        playerContainer = findViewById(R.id.linear3);
        playerView = findViewById(R.id.playerView);
        controlsLayout = findViewById(R.id.linear7);
        controlsOverlay = findViewById(R.id.controls_overlay);
        loadingAnimation = findViewById(R.id.loading_lottie);
        errorMessage = findViewById(R.id.error_message);
        topControls = findViewById(R.id.top_controls);
        bottomControls = findViewById(R.id.bottom_controls);
        backButton = findViewById(R.id.back_button);
        channelNameView = findViewById(R.id.channel_name);
        seekBar = findViewById(R.id.seek_bar);
        timeText = findViewById(R.id.time_text);
        playPauseButton = findViewById(R.id.play_pause_button);
        rewindButton = findViewById(R.id.rewind_button);
        forwardButton = findViewById(R.id.forward_button);
        muteButton = findViewById(R.id.mute_button);
        playPauseIcon = findViewById(R.id.play_pause_icon);
        muteIcon = findViewById(R.id.mute_icon);
        fullscreenButton = findViewById(R.id.fullscreen_button);
        fullscreenIcon = findViewById(R.id.fullscreen_icon);
        pipButton = findViewById(R.id.pip_button);
        settingsButton = findViewById(R.id.player_settings);
        pipContainer = findViewById(R.id.pip_container);
        pipPlayerView = findViewById(R.id.pip_player_view);
        pipLoadingAnimation = findViewById(R.id.pip_loading_lottie);
        pipErrorMessage = findViewById(R.id.pip_error_message);
        serviceList = findViewById(R.id.re_service);
        // The PiP container starts hidden; onPictureInPictureModeChanged swaps it with the main
        // container.
        pipContainer.setVisibility(View.GONE);
        channelNameView.setText(channelName);
        fullscreenButton.setVisibility(View.VISIBLE);
        // A streaming URL shows the live label until updateProgress replaces the time text.
        if (hls) timeText.setText("بث مباشر");
        if (isTv) {
            pipButton.setVisibility(View.GONE);
            pipButton.setFocusable(false);
            pipButton.setClickable(false);
        } else {
            pipButton.setOnClickListener(v -> enterPip());
        }
        // Builds the server strip last because setupServerList needs serviceList and serverIndex.
        setupServerList();
    }

    /**
     * The strip is shown only when there are at least two servers; with one or none there is
     * nothing to switch to.
     */
    private void setupServerList() {
        if (servers.size() > 1) {
            serviceList.setVisibility(View.VISIBLE);
            RecyclerView.LayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            serviceList.setLayoutManager(lm);
            serviceList.setHorizontalScrollBarEnabled(false);
            serviceList.setVerticalScrollBarEnabled(false);
            serviceAdapter = new ServiceAdapter(servers);
            serviceList.setAdapter(serviceAdapter);
            // Marks the server that handleIntent chose, usually 0.
            serviceAdapter.setSelectedIndex(serverIndex);
        } else {
            serviceList.setVisibility(View.GONE);
        }
    }
    /**
     * Throws away the running player and builds a new one from the current fields, used after a
     * server change.
     */
    private void resetPlayer() {
        // An open settings dialog lists tracks of the old stream, so it is closed and the track
        // lists and selections are reset.
        if (settingsDialog != null && settingsDialog.isShowing()) settingsDialog.dismiss();
        videoQualities.clear(); audioTracks.clear();
        selectedQualityIndex = -1; selectedAudioIndex = -1;
        // The old player is stopped and released before createPlayer makes its replacement, so two
        // players never decode at once.
        if (player != null) {player.stop(); player.release(); player = null; }
        createPlayer();
    }
    /**
     * Sets up both player views, builds the player, wires the controls and starts the progress and
     * auto-hide timers.
     */
    private void startPlayback() {
        // Returns before setupControls, startProgressUpdates and initHideHandler, so with no URL
        // the buttons have no listeners and hideHandler stays null, which turns scheduleAutoHide
        // into a no-op.
        if (url == null || url.trim().isEmpty()) { showError("NO SIGNAL!"); return; }
        // Both PlayerViews have their built-in controls and buffering spinner turned off, since
        // this activity draws its own controls and Lottie loader.
        playerView.setUseController(false); playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        pipPlayerView.setUseController(false); pipPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        pipPlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        // Taken before any fullscreen change so exitFullscreen can restore the layout height.
        saveDefaultHeight();
        createPlayer();
        setupControls();
        startProgressUpdates();
        initHideHandler();
    }

    /**
     * Builds the track selector, buffering policy, renderers and an HTTP source carrying the
     * current server's headers, then loads url as either a DRM or a plain item and starts
     * playback.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void createPlayer() {
        try {
            trackSelector = new DefaultTrackSelector(this);
            // Prefers Arabic audio when a stream offers several languages; applyAudioTrack
            // replaces this preference later.
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage("ar"));
            // Buffers at least 30 s and at most 50 s of media, starts playback after 2 s is
            // buffered and after 3 s following a rebuffer, and lets the time targets win over the
            // byte-size limit.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(30000, 50000, 2000, 3000)
                    .setPrioritizeTimeOverSizeThresholds(true).build();
            // Decoder fallback tries another decoder when the first fails to initialize, and
            // extension renderers are preferred over the platform ones when present.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            DefaultDataSource.Factory dataSourceFactory = createDataSourceFactory();
            DefaultMediaSourceFactory mf = new DefaultMediaSourceFactory(dataSourceFactory);
            player = new ExoPlayer.Builder(this)
                    .setRenderersFactory(renderersFactory).setTrackSelector(trackSelector)
                    .setMediaSourceFactory(mf).setLoadControl(loadControl).build();
            playerView.setPlayer(player); 
            // Added before the item is built: a ClearKey item rebuilds the player, with its own
            // listener.
            addPlayerListener();
            Uri uri = Uri.parse(url);
            MediaItem item;
            if (drmKey != null && !drmKey.trim().isEmpty()) item = buildDrmItem(uri);
            else item = buildMediaItem(uri);
            player.setMediaItem(item); player.prepare();
            // applyVolume carries the mute state over to the new player, and setAutoQuality clears
            // any fixed size left on the track selector.
            player.setPlayWhenReady(true); applyVolume(); setAutoQuality();
        } catch (Exception e) {
            Log.e("PlayerActivity", "خطأ في إعداد المشغل: " + e.getMessage());
            showError("NO SIGNAL!");
        }
    }
    /**
     * Sets the hls flag, and for some URLs an explicit MIME type, from substrings of the
     * lower-cased URL. A URL with .m3u8, .mpd or .ism sets hls with no MIME type, so the media
     * source factory infers the format; a URL with none of the tested substrings clears hls.
     */
    private MediaItem buildMediaItem(Uri uri) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
        String urlLower = url.toLowerCase();
        if (urlLower.contains(".php") || (urlLower.contains(".mp4") && !urlLower.contains(".m3u8") && !urlLower.contains(".mpd"))) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8); hls = true;
        } else if (urlLower.contains(".m3u8") || urlLower.contains(".mpd") || urlLower.contains(".ism")) { hls = true;
        } else { hls = false; }
        // The item carries only the URI and, where set, the MIME type; DRM items are built
        // separately in buildDrmItem.
        return builder.build();
    }
    /**
     * Reapplies the mute state and saved volume to the current player and the mute icon, needed
     * after a new player is created because it starts at full volume.
     */
    private void applyVolume() {
        if (player == null) return;
        if (muted) { player.setVolume(0f); muteIcon.setImageResource(R.drawable.ic_volume_off); }
        else { player.setVolume(volume); muteIcon.setImageResource(R.drawable.ic_volume_on); }
    }

    /**
     * Builds the data source factory that every media request goes through. DefaultDataSource
     * sends http and https through the header-carrying HTTP factory and opens file and content
     * URIs itself.
     */
    @UnstableApi
    private DefaultDataSource.Factory createDataSourceFactory() {
        // A blank or missing user agent falls back to a fixed browser user-agent string.
        String effectiveUserAgent = (userAgent != null && !userAgent.trim().isEmpty()) ? userAgent : "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(effectiveUserAgent).setDefaultRequestProperties(buildRequestHeaders());
        return new DefaultDataSource.Factory(this, httpFactory);
    }
    @UnstableApi
    private Map<String, String> buildRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (cookie != null && !cookie.trim().isEmpty()) headers.put("Cookie", cookie);
        if (referer != null && !referer.trim().isEmpty()) headers.put("Referer", referer);
        if (origin != null && !origin.trim().isEmpty()) headers.put("Origin", origin);
        // Cookie, Referer and Origin are added only when non-blank; the Accept, language,
        // connection and cache headers are sent on every request. The map is mutable because
        // buildLicensedItem adds to it.
        headers.put("Accept", "*/*"); headers.put("Accept-Language", "en-US,en;q=0.9,ar;q=0.8");
        headers.put("Connection", "keep-alive"); headers.put("Cache-Control", "no-cache");
        return headers;
    }
    /**
     * Chooses the DRM form from the key text. A URL means a license server, "kid:key" means a
     * local ClearKey pair, and text starting with "{" becomes a key set id. Anything else, or any
     * exception, gives a plain item with no DRM.
     */
    @OptIn(markerClass = UnstableApi.class)
    private MediaItem buildDrmItem(Uri uri) {
        try {
            drmKey = drmKey.trim();
            if (drmKey.startsWith("http://") || drmKey.startsWith("https://")) return buildLicensedItem(uri);
            // Requires exactly one colon, so "a:b" becomes a ClearKey pair while "a:b:c" splits
            // into three parts and falls through to the plain item.
            if (drmKey.contains(":") && !drmKey.startsWith("{") && !drmKey.contains("http")) {
                String[] parts = drmKey.split(":");
                if (parts.length == 2) return buildClearKeyItem(uri, parts[0].trim(), parts[1].trim());
            }
            if (drmKey.startsWith("{")) return buildKeySetItem(uri);
        } catch (Exception e) { Log.e("PlayerActivity", "DRM error: " + e.getMessage()); }
        return MediaItem.fromUri(uri);
    }

    /**
     * Builds a local ClearKey license from a hex key id and key. The license lives in the media
     * source factory rather than the item, so the player is rebuilt around that factory and a
     * plain item is returned.
     */
    @OptIn(markerClass = UnstableApi.class)
    private MediaItem buildClearKeyItem(Uri uri, String kidHex, String keyHex) {
        try {
            // Whitespace and any other non-hex characters are removed first, so a key written with
            // dashes or spaces still reduces to bare hex.
            kidHex = kidHex.replaceAll("\\s", "").replaceAll("[^0-9a-fA-F]", "");
            keyHex = keyHex.replaceAll("\\s", "").replaceAll("[^0-9a-fA-F]", "");
            // Each value must be exactly 32 hex digits, which hexToBytes turns into 16 bytes; any
            // other length plays the URI without DRM.
            if (kidHex.length() != 32 || keyHex.length() != 32) return MediaItem.fromUri(uri);
            byte[] kidBytes = hexToBytes(kidHex);
            byte[] keyBytes = hexToBytes(keyHex);
            // Builds a ClearKey JSON license response holding one key, with the id and key in
            // unpadded URL-safe Base64 as the ClearKey format expects.
            String json = String.format("{\"keys\":[{\"kty\":\"oct\",\"kid\":\"%s\",\"k\":\"%s\"}],\"type\":\"temporary\"}", Base64.encodeToString(kidBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), Base64.encodeToString(keyBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            LocalMediaDrmCallback drmCallback = new LocalMediaDrmCallback(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // LocalMediaDrmCallback answers every key request with that fixed JSON, so no license
            // server is contacted; clear samples may play before the key is ready, and one session
            // serves all periods.
            DefaultDrmSessionManager drmManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER).setPlayClearSamplesWithoutKeys(true).setMultiSession(false).build(drmCallback);
            DefaultDataSource.Factory dataSourceFactory = createDataSourceFactory();
            // Every media item built by this factory gets the same ClearKey session manager.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory).setDrmSessionManagerProvider(mediaItem -> drmManager);
            // recreatePlayer replaces the player field, so the setMediaItem and prepare calls that
            // follow in createPlayer act on the new player.
            recreatePlayer(mediaSourceFactory); return MediaItem.fromUri(uri);
        } catch (Exception e) { Log.e("PlayerActivity", "ClearKey error: " + e.getMessage()); return MediaItem.fromUri(uri); }
    }
    /**
     * Swaps the current player for one using the given media source factory, reusing the existing
     * trackSelector and reattaching the view, listener and volume.
     */
    private void recreatePlayer(DefaultMediaSourceFactory mediaSourceFactory) {
        try {
            // The playing state is read before release, so playback resumes only if the old player
            // was playing.
            boolean wasPlaying = player != null && player.isPlaying();
            if (player != null) { player.stop(); player.release(); }
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setEnableDecoderFallback(true).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            player = new ExoPlayer.Builder(this).setRenderersFactory(renderersFactory).setTrackSelector(trackSelector).setMediaSourceFactory(mediaSourceFactory).build();
            playerView.setPlayer(player); addPlayerListener();
            if (wasPlaying) player.play(); applyVolume();
        } catch (Exception e) { Log.e("PlayerActivity", "Recreate player error: " + e.getMessage()); }
    }
    /**
     * Reads two hex digits per byte, high digit first: "0a" gives (0 << 4) + 10 = 10. It expects
     * an even-length string of hex digits, which buildClearKeyItem guarantees.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        return data;
    }

    /**
     * Uses the key text as a license server URL. The DRM scheme is picked by substring: "clearkey"
     * selects ClearKey, "playready" selects PlayReady, and anything else uses Widevine.
     */
    @OptIn(markerClass = UnstableApi.class)
    private MediaItem buildLicensedItem(Uri uri) {
        UUID drmUuid = C.WIDEVINE_UUID;
        String lower = drmKey.toLowerCase();
        if (lower.contains("clearkey")) drmUuid = C.CLEARKEY_UUID; else if (lower.contains("playready")) drmUuid = C.PLAYREADY_UUID;
        // License requests carry the same cookie, referer and origin headers as media requests,
        // plus an octet-stream Content-Type for the binary license body.
        Map<String, String> headers = buildRequestHeaders(); headers.put("Content-Type", "application/octet-stream");
        MediaItem.DrmConfiguration drmConfig = new MediaItem.DrmConfiguration.Builder(drmUuid).setLicenseUri(drmKey).setLicenseRequestHeaders(headers).setMultiSession(true).setPlayClearContentWithoutKey(true).build();
        return new MediaItem.Builder().setUri(uri).setDrmConfiguration(drmConfig).build();
    }

    /**
     * Passes the whole key text, as UTF-8 bytes, as the ClearKey key set id, and does not allow
     * clear content to play without a key.
     */
    @OptIn(markerClass = UnstableApi.class)
    private MediaItem buildKeySetItem(Uri uri) {
        byte[] keySetId = drmKey.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        MediaItem.DrmConfiguration drmConfig = new MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).setKeySetId(keySetId).setMultiSession(true).setPlayClearContentWithoutKey(false).build();
        return new MediaItem.Builder().setUri(uri).setDrmConfiguration(drmConfig).build();
    }
    /**
     * Reads the height from the view's layout params, which may be a pixel size or a MATCH_PARENT
     * or WRAP_CONTENT constant.
     */
    private void saveDefaultHeight() { defaultPlayerHeight = playerView.getLayoutParams().height; }
    /**
     * Pins video to one size by setting the minimum and maximum to the same width and height and
     * forcing the highest bitrate at that size, then reloads so the change takes effect.
     */
    private void applyQuality(VideoTrack videoTrack) {
        if (player == null || trackSelector == null) return;
        try {
            DefaultTrackSelector.Parameters.Builder builder = trackSelector.getParameters().buildUpon()
                    .clearVideoSizeConstraints()
                    .setMaxVideoSize(videoTrack.width, videoTrack.height)
                    .setMinVideoSize(videoTrack.width, videoTrack.height)
                    .setForceHighestSupportedBitrate(true);
            trackSelector.setParameters(builder.build()); reloadForQuality();
            // indexOf compares references, so this finds the same VideoTrack object the dialog
            // passed in, at its position in the list as it is now.
            selectedQualityIndex = videoQualities.indexOf(videoTrack);
        } catch (Exception e) { Log.e("PlayerActivity", "Apply quality error: " + e.getMessage()); }
    }

    /**
     * Re-prepares the player and returns to the saved position, playing again only if it was
     * playing.
     */
    private void reloadForQuality() {
        if (player != null) {
            try {
                long pos = getPlaybackPosition(); boolean wasPlaying = player.isPlaying();
                // A position of 0 is not sought, which also covers live streams where
                // getPlaybackPosition reports nothing usable.
                player.prepare(); if (pos > 0) player.seekTo(pos); if (wasPlaying) player.play();
            } catch (Exception e) { Log.e("PlayerActivity", "Reload quality error: " + e.getMessage()); }
        }
    }

    /**
     * Removes any fixed size: the bounds span 0 up to Integer.MAX_VALUE and highest-bitrate
     * forcing is off, so adaptive selection picks the quality again.
     */
    private void setAutoQuality() {
        if (trackSelector == null) return;
        try {
            DefaultTrackSelector.Parameters.Builder builder = trackSelector.getParameters().buildUpon()
                    .clearVideoSizeConstraints()
                    .setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE)
                    .setMinVideoSize(0, 0)
                    .setForceHighestSupportedBitrate(false);
            trackSelector.setParameters(builder.build()); selectedQualityIndex = -1;
            Log.d("PlayerActivity", "Auto quality enabled");
        } catch (Exception e) { Log.e("PlayerActivity", "Auto quality error: " + e.getMessage()); }
    }

    /**
     * Switches audio by setting the preferred language, so the selector picks a track in that
     * language.
     */
    private void applyAudioTrack(AudioTrack audioTrack) {
        if (player == null || trackSelector == null) return;
        try {
            // Tracks that share a language cannot be told apart this way; the first one the
            // selector prefers wins.
            DefaultTrackSelector.Parameters.Builder builder = trackSelector.getParameters().buildUpon().setPreferredAudioLanguage(audioTrack.language);
            trackSelector.setParameters(builder.build()); selectedAudioIndex = audioTrack.index;
        } catch (Exception e) { Log.e("PlayerActivity", "Apply audio track error: " + e.getMessage()); }
    }
    /**
     * Wires every button; most handlers end with scheduleAutoHide so each interaction restarts the
     * 3 s hide timer.
     */
    private void setupControls() {
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        // Seeks 10 s back and stops at 0, so at 4 s it goes to 0.
        rewindButton.setOnClickListener(v -> { if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() - 10000)); scheduleAutoHide(); });
        // Seeks 10 s forward, stopping at the reported duration when it is known.
        forwardButton.setOnClickListener(v -> { if (player != null) player.seekTo(player.getDuration() == C.TIME_UNSET ? player.getCurrentPosition() + 10000 : Math.min(player.getDuration(), player.getCurrentPosition() + 10000)); scheduleAutoHide(); });
        muteButton.setOnClickListener(v -> toggleMute());
        fullscreenButton.setOnClickListener(v -> toggleFullscreen());
        // Closes the player with the same fade transition that onBackPressed uses.
        backButton.setOnClickListener(v -> {
            finish(); overridePendingTransition(R.anim.fade_in_soft, R.anim.fade_out_soft);
        });
        settingsButton.setOnClickListener(v -> { showSettingsDialog(); scheduleAutoHide(); });
        // The seek bar runs from 0 to 100 percent of the duration.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    long duration = getDurationMs();
                    // Maps the percentage to milliseconds: progress 50 on a 600000 ms item seeks
                    // to 300000 ms. int times long is done in long arithmetic, so long items do
                    // not overflow. With an unknown duration the drag is ignored.
                    if (duration > 0) player.seekTo(progress * duration / 100);
                }
            }
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {}
        });
        // Tapping the video area toggles the controls; showing them also starts the hide timer.
        controlsOverlay.setOnClickListener(v -> { if (controlsVisible) hideControls(); else { showControls(); scheduleAutoHide(); } });
    }

    /**
     * Builds the settings dialog each time it opens, with a tab for video quality and one for
     * audio, a shared option list and an exit button, and hands its views to the focus handler for
     * D-pad navigation.
     */
    private void showSettingsDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.player_settings, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);

        settingsDialog = builder.create();
        // The dialog's window has the keys while it shows; the focus handler moves within it.
        settingsDialog.setOnKeyListener((d, keyCode, event) -> controller != null && controller.handleKeyEvent(event));
        // النافذة غير قابلة للتركيز حتى تطبيق وضع ملء الشاشة عليها
        if (settingsDialog.getWindow() != null) {
            settingsDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
        }
        // The dialog must be shown before its decor view exists to take the immersive flags and
        // before its size can be set.
        settingsDialog.show();
        if (settingsDialog.getWindow() != null) {
            applyImmersiveFlags(settingsDialog.getWindow().getDecorView());
            settingsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            settingsDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            WindowManager.LayoutParams window = new WindowManager.LayoutParams();
            window.copyFrom(settingsDialog.getWindow().getAttributes());
            // The dialog takes half the screen width and 80% of its height: on a 1920x1080 screen,
            // 960 by 864 pixels.
            window.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.50);
            window.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);
            settingsDialog.getWindow().setAttributes(window);
        }
        // While the handler believes a dialog is showing, onBackPressed dismisses it and auto-hide
        // does not hide the controls.
        if (controller != null) {
            controller.setDialog(settingsDialog);
            controller.setDialogShowing(true);
        }
        // Dismissing by any path, whether option click, exit or back, clears the handler's dialog
        // state.
        settingsDialog.setOnDismissListener(d -> {
            if (controller != null) controller.setDialogShowing(false);
        });
        LinearLayout qualityTab = content.findViewById(R.id.quality_tab);
        LinearLayout audioTab = content.findViewById(R.id.audio_tab);
        LinearLayout exitContainer = content.findViewById(R.id.exit_container);
        qualityIcon = content.findViewById(R.id.btnQuality);
        audioIcon = content.findViewById(R.id.btnAudio);
        exitIcon = content.findViewById(R.id.exit);
        optionNameView = content.findViewById(R.id.optionName);
        RecyclerView optionsList = content.findViewById(R.id.recyclerOptions);
        optionsList.setLayoutManager(new LinearLayoutManager(this));
        exitContainer.setOnClickListener(v -> settingsDialog.dismiss());
        // A tab click repopulates the list only when it changes tabs, so clicking the open tab
        // keeps the list and its scroll position.
        qualityTab.setOnClickListener(v -> {
            if (!qualityTabSelected) {
                qualityTabSelected = true;
                updateTabColors();
                populateQualityOptions(optionsList);
            }
        });
        audioTab.setOnClickListener(v -> {
            if (qualityTabSelected) {
                qualityTabSelected = false;
                updateTabColors();
                populateAudioOptions(optionsList);
            }
        });
        // Opens on the tab remembered in qualityTabSelected.
        updateTabColors();
        if (qualityTabSelected) populateQualityOptions(optionsList);
        else populateAudioOptions(optionsList);
        // Given after the list has its adapter so the handler can move focus into the rows.
        if (controller != null) {
            controller.setDialogViews(qualityTab, audioTab, exitContainer, optionsList);
        }
    }
    /**
     * Hides the status and navigation bars on a window and keeps them hidden, letting a swipe show
     * them only briefly.
     */
    private void applyImmersiveFlags(View decorView) {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Clears both tints, then tints only the open tab's icon opaque red and sets the title text
     * for that tab.
     */
    private void updateTabColors() {
        qualityIcon.setColorFilter(null); audioIcon.setColorFilter(null);
        if (qualityTabSelected) { qualityIcon.setColorFilter(0xFFFF0000); optionNameView.setText("الجودات"); }
        else { audioIcon.setColorFilter(0xFFFF0000); optionNameView.setText("الأصوات"); }
    }

    /**
     * Lists the automatic entry first, then one row per known video size from tallest to shortest.
     */
    private void populateQualityOptions(RecyclerView optionsList) {
        List<String> options = new ArrayList<>(); options.add("تلقائي");
        // Sorting in place reorders videoQualities itself, so indexes into it refer to the sorted
        // order from here on.
        Collections.sort(videoQualities, (a, b) -> Integer.compare(b.height, a.height));
        for (VideoTrack vt : videoQualities) options.add(qualityLabel(vt));
        // Row 0 is automatic, so a stored index of 2 checks row 3 and -1 checks row 0.
        int index = (selectedQualityIndex == -1) ? 0 : selectedQualityIndex + 1;
        OptionAdapter adapter = new OptionAdapter(options, position -> {
            if (player == null) return;
            // Row k above 0 applies videoQualities[k - 1]; the bound check covers a list that
            // changed after the rows were built.
            if (position == 0) setAutoQuality();
            else { int trackIndex = position - 1; if (trackIndex < videoQualities.size()) applyQuality(videoQualities.get(trackIndex)); }
            settingsDialog.dismiss();
        }, true, index);
        optionsList.setAdapter(adapter);
    }
    /**
     * Lists one row per audio track; selectedAudioIndex of -1 leaves every row unchecked.
     */
    private void populateAudioOptions(RecyclerView optionsList) {
        List<String> options = new ArrayList<>();
        for (AudioTrack at : audioTracks) options.add(at.label);
        // With no tracks a single placeholder row appears; clicking it only dismisses the dialog,
        // because position 0 is not below an empty list's size.
        if (options.isEmpty()) options.add("لا توجد مسارات صوتية متاحة");
        OptionAdapter adapter = new OptionAdapter(options, position -> {
            if (player != null && position < audioTracks.size()) applyAudioTrack(audioTracks.get(position));
            settingsDialog.dismiss();
        }, false, selectedAudioIndex);
        optionsList.setAdapter(adapter);
    }
    /**
     * Labels by height alone, rounding down to the nearest named tier: 1440 gives 1080p, 2160 and
     * above give 4K, and 360 gives 360p.
     */
    private String qualityLabel(VideoTrack t) {
        if (t.height >= 2160) return "4K";
        if (t.height >= 1080) return "1080p";
        if (t.height >= 720) return "720p";
        if (t.height >= 480) return "480p";
        return t.height + "p";
    }
    /**
     * Arabic and English get fixed labels, a missing language gets a generic label, and any other
     * code is shown in upper case, so "fr" becomes "FR".
     */
    private String languageLabel(Format f) {
        if (f.language == null) return "صوت";
        if ("ar".equals(f.language)) return "عربي";
        if ("en".equals(f.language)) return "إنجليزي";
        return f.language.toUpperCase();
    }
    /**
     * The play drawable is shown while paused and the stop drawable while playing;
     * onIsPlayingChanged sets the same icons when the state changes by other means.
     */
    public void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) { player.pause(); playPauseIcon.setImageResource(R.drawable.play); }
        else { player.play(); playPauseIcon.setImageResource(R.drawable.stop); }
        scheduleAutoHide();
    }

    /**
     * Muting records the player's current volume so unmuting restores that level rather than full
     * volume.
     */
    private void toggleMute() {
        if (player == null) return; muted = !muted;
        if (muted) { volume = player.getVolume(); player.setVolume(0); muteIcon.setImageResource(R.drawable.ic_volume_off); }
        else { player.setVolume(volume); muteIcon.setImageResource(R.drawable.ic_volume_on); }
        scheduleAutoHide();
    }
    /**
     * The current mode decides which method runs, and the flag is flipped afterwards.
     */
    private void toggleFullscreen() {
        if (fullscreenMode) exitFullscreen(); else enterFullscreen();
        fullscreenMode = !fullscreenMode; scheduleAutoHide();
    }
    /**
     * Fades out the bar below the player, fills the screen with the video by stretching it to the
     * view, and makes the view match its parent in both directions.
     */
    private void enterFullscreen() {
        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        controlsLayout.startAnimation(anim); controlsLayout.setVisibility(View.GONE);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        ViewGroup.LayoutParams lp = playerView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT; lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        playerView.setLayoutParams(lp); fullscreenIcon.setImageResource(R.drawable.fullscreen);
    }
    /**
     * Restores the saved height, fit scaling and the bar below the player, then shows the
     * controls.
     */
    private void exitFullscreen() {
        controlsLayout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        controlsLayout.startAnimation(anim); playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        ViewGroup.LayoutParams lp = playerView.getLayoutParams();
        lp.height = defaultPlayerHeight; lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        playerView.setLayoutParams(lp); fullscreenIcon.setImageResource(R.drawable.fullscreen_exit);
        showControls();
    }

    /**
     * Slides both control bars in and restarts the hide timer.
     */
    private void showControls() {
        if (controlsVisible) return; controlsVisible = true;
        Animation topAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        topControls.startAnimation(topAnim); topControls.setVisibility(View.VISIBLE);
        Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        bottomControls.startAnimation(bottomAnim); bottomControls.setVisibility(View.VISIBLE);
        // Focus is requested 50 ms later so it runs after the bars have been made visible.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (controller != null) controller.focusFirst();
        }, 50);
        scheduleAutoHide();
    }
    /**
     * The flag is cleared at once, but each bar becomes GONE only when its slide-out ends, so the
     * animation stays visible.
     */
    private void hideControls() {
        if (!controlsVisible) return; controlsVisible = false;
        Animation topAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        topAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {}
            public void onAnimationEnd(Animation a) { topControls.setVisibility(View.GONE); }
            public void onAnimationRepeat(Animation a) {}
        });
        topControls.startAnimation(topAnim);
        Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        bottomAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {}
            public void onAnimationEnd(Animation a) { bottomControls.setVisibility(View.GONE); }
            public void onAnimationRepeat(Animation a) {}
        });
        bottomControls.startAnimation(bottomAnim);
    }

    /**
     * Created on the main thread in startPlayback, so the hide runnable runs on the UI thread.
     */
    private void initHideHandler() { hideHandler = new Handler(); scheduleAutoHide(); }

    /**
     * Clearing every pending message before posting means only the most recent call's timer is
     * live: each tap restarts the full 3 s.
     */
    public void scheduleAutoHide() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
            hideHandler.postDelayed(() -> {
                // When the timer fires, the controls hide only if they are still shown, video is
                // playing and no settings dialog is open; a paused player keeps them on screen.
                if (controlsVisible && player != null && player.isPlaying() && (controller == null || !controller.isDialogShowing())) hideControls();
            }, 3000);
        }
    }

    /**
     * Attaches the callbacks that keep the overlays, icons, seek bar and track lists in step with
     * the player; createPlayer and recreatePlayer each attach one to their new player.
     */
    private void addPlayerListener() {
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) {
                runOnUiThread(() -> {
                    updateMainOverlay();
                    updatePipOverlay();
                    if (playbackState == Player.STATE_READY) {
                        if (player.isPlaying()) playPauseIcon.setImageResource(R.drawable.stop);
                        // A streaming item that reports itself seekable gets a fully enabled,
                        // opaque seek bar.
                        if (hls && player.isCurrentMediaItemSeekable()) { seekBar.setEnabled(true); seekBar.setAlpha(1.0f); }
                        updateTrackInfo(); scheduleAutoHide();
                    } else if (playbackState == Player.STATE_ENDED) {
                        // A finished file rewinds to the start and waits paused; streams are left
                        // at their end.
                        if (!hls) { player.seekTo(0); player.pause(); playPauseIcon.setImageResource(R.drawable.play); }
                    }
                });
            }
            // On an error that leaves the player idle, it prepares again and resumes, retrying the
            // same item; the overlays are refreshed either way.
            @Override public void onPlayerError(PlaybackException error) {
                runOnUiThread(() -> {
                    Log.e("PlayerActivity", "Player error: " + error.getMessage());
                    if (player != null && player.getPlaybackState() == Player.STATE_IDLE) {
                        player.prepare(); player.setPlayWhenReady(true);
                    }
                    updateMainOverlay();
                    updatePipOverlay();
                });
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                runOnUiThread(() -> {
                    playPauseIcon.setImageResource(isPlaying ? R.drawable.stop : R.drawable.play);
                    // Stopping playback brings the controls back and keeps them up, since the hide
                    // timer does nothing while paused.
                    if (isPlaying) scheduleAutoHide(); else showControls();
                });
            }
            // Fires whenever the available tracks change, such as after a manifest loads or a
            // period changes.
            @Override public void onTracksChanged(Tracks tracks) { updateTrackInfo(); }
        });
    }

    /**
     * Rebuilds both track lists from the player's current tracks on the UI thread, so the settings
     * dialog always offers what the stream offers now.
     */
    private void updateTrackInfo() {
        if (player == null || trackSelector == null) return;
        runOnUiThread(() -> {
            try {
                // Lists are cleared first, so a stream with fewer tracks than the last one leaves
                // no stale entries.
                videoQualities.clear(); audioTracks.clear();
                Tracks tracks = player.getCurrentTracks();
                if (tracks == null) return;
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() == C.TRACK_TYPE_VIDEO) {
                        for (int j = 0; j < group.length; j++) {
                            Format f = group.getTrackFormat(j);
                            // Video formats with no known height are skipped; widths are copied as
                            // given.
                            if (f.height > 0) {
                                VideoTrack vt = new VideoTrack(); vt.width = f.width; vt.height = f.height;
                                videoQualities.add(vt);
                            }
                        }
                    } else if (group.getType() == C.TRACK_TYPE_AUDIO) {
                        for (int j = 0; j < group.length; j++) {
                            Format f = group.getTrackFormat(j);
                            AudioTrack at = new AudioTrack();
                            // Index is the track's position across all audio groups together, so
                            // the second track of the second group gets 1 plus the first group's
                            // track count.
                            at.index = audioTracks.size(); at.language = f.language;
                            at.label = languageLabel(f); audioTracks.add(at);
                        }
                    }
                }
            } catch (Exception e) { Log.e("PlayerActivity", "Update tracks error: " + e.getMessage()); }
        });
    }

    /**
     * Refreshes the time text and seek bar once a second. The runnable reposts itself after each
     * run, and onDestroy stops it by clearing the handler.
     */
    private void startProgressUpdates() {
        progressHandler = new Handler();
        progressRunnable = () -> {
            if (player != null) updateProgress();
            // Reposts even when there is no player yet, so the loop keeps running through a player
            // rebuild.
            progressHandler.postDelayed(progressRunnable, 1000);
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Puts position and buffered amount on the seek bar as percentages of the duration and writes
     * "position / duration"; a live or unseekable stream gets the live label and an empty bar.
     */
    private void updateProgress() {
        if (player == null) return;
        runOnUiThread(() -> {
            long duration = getDurationMs(); long position = getPlaybackPosition(); long buffered = player.getBufferedPosition();
            // An unknown buffered position counts as nothing buffered, so no secondary progress is
            // drawn.
            if (buffered == C.TIME_UNSET) buffered = 0;
            if (hls) {
                if (player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemLive() && duration > 0) {
                    // Percentage of the duration: 90000 ms into a 360000 ms item gives 25.
                    seekBar.setProgress((int) (position * 100 / duration));
                    if (buffered > 0) seekBar.setSecondaryProgress((int) (buffered * 100 / duration));
                    timeText.setText(formatTime(position) + " / " + formatTime(duration));
                } else { timeText.setText("بث مباشر ●"); seekBar.setProgress(0); seekBar.setSecondaryProgress(0); }
            } else {
                if (duration > 0) {
                    seekBar.setProgress((int) (position * 100 / duration));
                    if (buffered > 0) seekBar.setSecondaryProgress((int) (buffered * 100 / duration));
                    timeText.setText(formatTime(position) + " / " + formatTime(duration));
                }
            }
        });
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up: 65000 gives 01:05, 3725000
     * gives 01:02:05. Unknown or negative values give 00:00.
     */
    private String formatTime(long millis) {
        if (millis == C.TIME_UNSET || millis < 0) return "00:00";
        int totalSeconds = (int) (millis / 1000); int hours = totalSeconds / 3600; int minutes = (totalSeconds % 3600) / 60; int seconds = totalSeconds % 60;
        if (hours > 0) return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        else return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Shows the message in whichever view the user currently sees, PiP or main, stops that view's
     * loader and brings the controls up.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            // In PiP the main overlay is hidden, so the message goes to the PiP error text.
            if (inPip) { pipErrorMessage.setVisibility(View.VISIBLE); pipErrorMessage.setText(message); pipLoadingAnimation.setVisibility(View.GONE); pipLoadingAnimation.pauseAnimation(); }
            else { errorMessage.setVisibility(View.VISIBLE); errorMessage.setText(message); loadingAnimation.setVisibility(View.GONE); loadingAnimation.pauseAnimation(); }
            showControls();
        });
    }

    /**
     * Resumes the loader only if it was visible, restarts playback, and puts D-pad focus back on
     * the controls when they are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (loadingAnimation != null && loadingAnimation.getVisibility() == View.VISIBLE) loadingAnimation.playAnimation();
        if (player != null) player.play();
        if (controlsVisible && controller != null) controller.focusFirst();
    }

    /**
     * Read by the focus handler to decide whether a key press should first reveal the controls.
     */
    public boolean isControlsVisible() { return controlsVisible; }
    /**
     * Shows hidden controls, restarts the timer and focuses the first control; it does nothing
     * when the controls are already visible.
     */
    public void revealControls() {
        runOnUiThread(() -> {
            if (!controlsVisible) {
                showControls(); scheduleAutoHide(); if (controller != null) controller.focusFirst();
            }
        });
    }
    /**
     * Null-checked wrappers so outside callers can start or stop playback before a player exists
     * or after it is released.
     */
    public void play() {
        if (player != null) {
            player.play();
        }
    }
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }
    /**
     * Null when there are fewer than two servers, since setupServerList builds the adapter only
     * then.
     */
    public ServiceAdapter getServerAdapter() {
        return serviceAdapter;
    }

    /**
     * The focus handler sees every key first; whatever it does not consume goes through normal
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (controller != null && controller.handleKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes the settings dialog if it is open; otherwise it leaves the player with the fade
     * transition.
     */
    @Override
    public void onBackPressed() {
        if (controller != null && controller.isDialogShowing()) {
            settingsDialog.dismiss();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in_soft, R.anim.fade_out_soft);
        }
    }
}
