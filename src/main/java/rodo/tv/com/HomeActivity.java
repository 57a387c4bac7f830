/*
 * Home screen of a channel browser: a horizontal row of departments above a grid of channels, plus
 * info, screencast and match buttons. Data comes either from DataFetcher's cached snapshot or from
 * a load. applyData puts a synthetic id-0 "all" department in front of the categories, copies the
 * channels and publishes the snapshot lists to AppDataStore. filterChannels then refills the list
 * that ChannelAdapter holds by reference. Key events go first to a ChannelGridFocusHandler built
 * with this activity, and the ChannelNavigatorListener methods here hand it the lists, buttons and
 * item counts. Clicking a channel looks up its servers in the snapshot and passes them to
 * PlayerActivity as a JSON string.
 */
package rodo.tv.com;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements ChannelGridFocusHandler.ChannelNavigatorListener {

    private ImageView infoButton;
    private ImageView screencastButton;
    private ImageView matchButton;

    private RecyclerView departmentRecycler;
    private RecyclerView channelRecycler;

    private View infoFocusBorder;
    private View screencastFocusBorder;
    private View matchFocusBorder;

    private DataFetcher dataFetcher;

    private AlertDialog loadingDialog;
    private ChannelGridFocusHandler keyHandler;

    /**
     * departments and filteredChannels are the same list objects the two adapters hold, so they
     * are only changed in place with clear and addAll; a new list assigned here would no longer
     * reach the adapters.
     */
    private final List<HashMap<String, Object>> departments = new ArrayList<>();
    private final List<HashMap<String, Object>> allChannels = new ArrayList<>();
    private final List<HashMap<String, Object>> filteredChannels = new ArrayList<>();

    private DepartmentAdapter departmentAdapter;
    private ChannelAdapter channelAdapter;

    /**
     * 0 selects the synthetic "all" department; a department click sets this and passes it to
     * filterChannels.
     */
    private int selectedDepartmentId = 0;
    /**
     * Span count of the channel grid, kept between minColumns and maxColumns by updateColumnCount.
     */
    private int columnCount = 2;

    /**
     * Latest snapshot, either cached or loaded; playChannel reads each channel's server list from
     * it.
     */
    private DataFetcher.DataSnapshot channelData;

    private final int minColumns = 2;
    private final int maxColumns = 4;

    /**
     * One timestamp shared by the department and channel adapters through isClickThrottled.
     */
    private long lastClickTime = 0;

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // A HomeActivity that is not the root of its task closes at once, before any view is bound
        // or any load starts; keyHandler then stays null.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // Order matters: setupViews dereferences the views found by bindViews, and applyData
        // further down needs the adapters created in setupRecyclers.
        bindViews();
        setupViews();
        initAdsIfNeeded();

        // Use cached data when available, otherwise load it
        channelData = DataFetcher.getCached();
        // A load is needed when nothing is cached or the cached snapshot has no channels;
        // reloadData passes true for the second argument where this passes false. runOnUiThread
        // moves the dialog and adapter work onto the main thread whichever thread the listener is
        // called on.
        if (channelData == null || channelData.isChannelsEmpty()) {
            showLoading();
            DataFetcher.load(this, false, new DataFetcher.DataLoadListener() {
                @Override
                public void onSuccess(DataFetcher.DataSnapshot data) {
                    channelData = data;
                    runOnUiThread(() -> {
                        hideLoading();
                        applyData(data);
                    });
                }

                @Override
                public void onError(Exception error) {
                    runOnUiThread(() -> {
                        hideLoading();
                        Toast.makeText(HomeActivity.this,
                                "تعذر تحميل البيانات",
                                Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } else {
            // The cached path applies the data right away, and the loading dialog is never shown.
            applyData(channelData);
        }
    }

    private void initAdsIfNeeded() {
        initAds();
    }

    private void bindViews() {
        try {
            infoButton = findViewById(R.id.imageview_info);
            screencastButton = findViewById(R.id.imageview_screencast);
            matchButton = findViewById(R.id.imageview_match);

            departmentRecycler = findViewById(R.id.department_recyclerview);
            channelRecycler = findViewById(R.id.channel_recyclerview);

            infoFocusBorder = findViewById(R.id.focus_border_info);
            screencastFocusBorder = findViewById(R.id.focus_border_screencast);
            matchFocusBorder = findViewById(R.id.focus_border_match);
        } catch (Exception e) {
            finish();
            return;
        }
    }

    private void setupViews() {
        setupClickListeners();
        setupRecyclers();
        setupLoadingDialog();
        dataFetcher = new DataFetcher(this);

        setupWindow();
        setupFocusListeners();

        // Created after the recyclers and buttons exist, because the handler reaches them through
        // the getter methods this activity implements.
        keyHandler = new ChannelGridFocusHandler(this);

        // Give initial focus to the info button once the layout is ready
        handler.postDelayed(() -> {
            try {
                infoButton.requestFocus();
            } catch (Exception ignored) {
            }
        }, 300);
    }

    /**
     * updateColumnCount runs before the channel grid has a layout manager, so at that point it
     * only sets columnCount, and the GridLayoutManager is then built with that value.
     */
    private void setupRecyclers() {
        LinearLayoutManager departmentLayoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        departmentRecycler.setLayoutManager(departmentLayoutManager);
        departmentRecycler.setHorizontalScrollBarEnabled(false);
        departmentRecycler.setVerticalScrollBarEnabled(false);
        departmentRecycler.setFocusable(true);
        departmentRecycler.setFocusableInTouchMode(false);

        // Both adapters keep references to the activity's lists, so later notifyDataSetChanged
        // calls show whatever applyData and filterChannels put in them.
        departmentAdapter = new DepartmentAdapter(departments);
        departmentRecycler.setAdapter(departmentAdapter);

        updateColumnCount();

        GridLayoutManager channelLayoutManager =
                new GridLayoutManager(this, columnCount);

        channelRecycler.setLayoutManager(channelLayoutManager);
        channelRecycler.setHorizontalScrollBarEnabled(false);
        channelRecycler.setVerticalScrollBarEnabled(false);
        channelRecycler.setFocusable(true);
        channelRecycler.setFocusableInTouchMode(false);

        channelAdapter = new ChannelAdapter(filteredChannels);
        channelRecycler.setAdapter(channelAdapter);
    }

    private void setupClickListeners() {
        infoButton.setOnClickListener(v -> {
            try {
                AboutDialogFragment dialog = new AboutDialogFragment();
                dialog.show(getSupportFragmentManager(), "AboutBottomSheet");
            } catch (Exception ignored) {
            }
        });

        // "Interstitial_Android" is the placement that initAds loads. If it is not ready, no ad is
        // shown, and the data is reloaded either way.
        screencastButton.setOnClickListener(v -> {
            if (UnityAds.isReady("Interstitial_Android")) {
                UnityAds.show(this, "Interstitial_Android");
            }

            reloadData();
        });

        // Any exception from the ad or from starting MatchActivity is swallowed, so a failed click
        // does nothing visible.
        matchButton.setOnClickListener(v -> {
            try {
                if (UnityAds.isReady("Interstitial_Android")) {
                    UnityAds.show(this, "Interstitial_Android");
                }
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MatchActivity.class);
                startActivity(intent);
                overridePendingTransition(
                        R.anim.fade_in_soft,
                        R.anim.fade_out_soft);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Focusable but not focusable in touch mode, so remote or D-pad navigation can focus the
     * buttons while a touch on them clicks without moving focus; each border is visible only while
     * its button has focus.
     */
    private void setupFocusListeners() {
        infoButton.setFocusable(true);
        infoButton.setFocusableInTouchMode(false);

        screencastButton.setFocusable(true);
        screencastButton.setFocusableInTouchMode(false);

        matchButton.setFocusable(true);
        matchButton.setFocusableInTouchMode(false);

        infoButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (infoFocusBorder != null) {
                infoFocusBorder.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        screencastButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (screencastFocusBorder != null) {
                screencastFocusBorder.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        matchButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (matchFocusBorder != null) {
                matchFocusBorder.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds the dialog once: it cannot be cancelled, has a transparent background and no dimming,
     * spans the full width and sits 20 px above the bottom edge, since y is an offset from the
     * BOTTOM gravity. If building fails, loadingDialog may stay null, which showLoading and
     * hideLoading check for.
     */
    private void setupLoadingDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            View loadingView = LayoutInflater.from(this)
                    .inflate(R.layout.lodging, null);

            builder.setView(loadingView);
            loadingDialog = builder.create();
            loadingDialog.setCancelable(false);

            LottieAnimationView loadingAnimation =
                    loadingView.findViewById(R.id.lottie1);

            if (loadingAnimation != null) {
                loadingAnimation.setRepeatCount(LottieDrawable.INFINITE);
            }

            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT)
                );

                loadingDialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                );

                WindowManager.LayoutParams params =
                        loadingDialog.getWindow().getAttributes();

                params.gravity = Gravity.BOTTOM;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.y = 20;

                loadingDialog.getWindow().setAttributes(params);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives the status bar, navigation bar and window background the same near-black colour, with
     * the system bars drawn opaque instead of translucent.
     */
    private void setupWindow() {
        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        window.setStatusBarColor(0xFF030303);
        window.setNavigationBarColor(0xFF030303);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        getWindow().setBackgroundDrawable(
                new ColorDrawable(0xFF030303)
        );
    }

    /**
     * Skips a finishing or destroyed activity, because showing a dialog on a dead window throws,
     * and does nothing while the dialog is already showing. The Lottie animation is restarted on
     * each show and loops because setupLoadingDialog set an infinite repeat count.
     */
    private void showLoading() {
        try {
            if (isFinishing() || isDestroyed()) return;

            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();

                LottieAnimationView animationView =
                        loadingDialog.findViewById(R.id.lottie1);

                if (animationView != null) {
                    animationView.playAnimation();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void hideLoading() {
        try {
            if (isFinishing() || isDestroyed()) return;

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same success path as the first load in onCreate, but forced with true and with its own error
     * message; the current lists stay on screen if the load fails.
     */
    private void reloadData() {
        showLoading();

        DataFetcher.load(this, true, new DataFetcher.DataLoadListener() {
            @Override
            public void onSuccess(DataFetcher.DataSnapshot data) {
                channelData = data;
                runOnUiThread(() -> {
                    hideLoading();
                    applyData(data);
                });
            }

            @Override
            public void onError(Exception error) {
                runOnUiThread(() -> {
                    hideLoading();
                    Toast.makeText(HomeActivity.this,
                            "فشل تحديث البيانات",
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * For categories [A id 3, B id 5] the department row becomes [all id 0, A, B]. The selection
     * is reset to index 0 and filterChannels(0) shows every channel, so a refresh always returns
     * to the "all" view.
     */
    private void applyData(DataFetcher.DataSnapshot data) {
        departments.clear();

        // Synthetic "all" department shown first
        HashMap<String, Object> allDept = new HashMap<>();
        allDept.put("id", 0);
        allDept.put("name", "الكل");
        allDept.put("sort_order", -1);
        departments.add(allDept);

        departments.addAll(data.categories);

        allChannels.clear();
        allChannels.addAll(data.channels);

        // The same category, channel and settings objects from the snapshot are handed to the
        // AppDataStore singleton.
        AppDataStore.getInstance().setSettings(data.settings);
        AppDataStore.getInstance().setCategories(data.categories);
        AppDataStore.getInstance().setChannels(data.channels);

        if (departmentAdapter != null) {
            departmentAdapter.notifyDataSetChanged();
            // After applyData the list always has at least the "all" entry, so index 0 passes
            // setSelectedIndex's range check.
            departmentAdapter.setSelectedIndex(0);
        }

        filterChannels(0);
    }

    /**
     * category_id is compared through toString, so an Integer 3 and a String "3" both match
     * department 3. A channel with no category_id or a non-numeric one throws inside the loop and
     * is left out of every department except "all".
     */
    private void filterChannels(int departmentId) {
        filteredChannels.clear();

        if (departmentId == 0) {
            filteredChannels.addAll(allChannels);
        } else {
            for (HashMap<String, Object> channel : allChannels) {
                try {
                    int catId = Integer.parseInt(channel.get("category_id").toString());
                    if (catId == departmentId) {
                        filteredChannels.add(channel);
                    }
                } catch (Exception ignored) {}
            }
        }

        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Portrait always gives 2 columns. Landscape gives raw pixel width divided by 200, clamped to
     * 2..4: 1920 px gives 9, capped to 4; 700 gives 3; 300 gives 1, raised to 2. The span is
     * applied at once only when the grid already has its layout manager.
     */
    private void updateColumnCount() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            boolean isVertical = screenHeight > screenWidth;

            if (isVertical) {
                columnCount = minColumns;
            } else {
                int itemWidth = 200;
                int baseColumns = Math.max(minColumns, screenWidth / itemWidth);
                columnCount = Math.min(baseColumns, maxColumns);
            }

            GridLayoutManager layoutManager =
                    (GridLayoutManager) channelRecycler.getLayoutManager();

            if (layoutManager != null) {
                layoutManager.setSpanCount(columnCount);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When the activity receives configuration changes itself, the grid is given a new span for
     * the new orientation and rebound.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumnCount();
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The focus handler gets each key event first; only events it does not consume go on to normal
     * dispatch. The null check covers onCreate having returned early for a non-root task.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (keyHandler != null && keyHandler.handleKeyEvent(event))
                || super.dispatchKeyEvent(event);
    }

    /**
     * The ChannelNavigatorListener callbacks hand every focus move back to keyHandler's own
     * methods, so this activity only supplies views, counts and layout direction.
     */
    @Override
    public void onChannelDown(View currentView) {
        keyHandler.moveGridFocus(currentView, 1, 0);
    }

    @Override
    public void onChannelUp(View currentView) {
        keyHandler.moveUpInGrid(currentView);
    }

    @Override
    public void onChannelLeft(View currentView) {
        keyHandler.moveGridLeft(currentView);
    }

    @Override
    public void onChannelRight(View currentView) {
        keyHandler.moveGridRight(currentView);
    }

    @Override
    public void onPrimaryEdge(View currentView, boolean isLeft) {
        keyHandler.moveToAdjacentPrimary(currentView, isLeft);
    }

    @Override
    public void onLeaveControls() {
        // Leaving the buttons lands on the department currently selected, not on the first one.
        keyHandler.focusPrimaryPosition(departmentAdapter.getSelectedIndex());
    }

    @Override
    public void onEnterContent() {
        // With an empty grid there is no position 0 to focus, so entering the content is ignored.
        if (channelAdapter.getItemCount() > 0) {
            keyHandler.focusSecondaryPosition(0);
        }
    }

    @Override
    public int getPrimaryItemCount() {
        return departmentAdapter.getItemCount();
    }

    @Override
    public int getSecondaryItemCount() {
        return channelAdapter.getItemCount();
    }

    @Override
    public boolean isLayoutRtl(View view) {
        // Lets the focus handler find out whether a view is laid out right-to-left.
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public RecyclerView getPrimaryList() {
        return departmentRecycler;
    }

    @Override
    public RecyclerView getSecondaryList() {
        return channelRecycler;
    }

    @Override
    public View getTopControl() {
        return infoButton;
    }

    @Override
    public View getMiddleControl() {
        return screencastButton;
    }

    @Override
    public View getBottomControl() {
        return matchButton;
    }

    /**
     * Department row adapter: it keeps the selected index, paints the selected item differently,
     * and on click changes the selection and refilters the channel grid.
     */
    public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.DepartmentViewHolder> {

        private final List<HashMap<String, Object>> departmentItems;
        private int selectedIndex = 0;

        public DepartmentAdapter(List<HashMap<String, Object>> items) {
            this.departmentItems = items;
        }

        /**
         * Indexes outside the list are ignored; a valid one rebinds every row so the old highlight
         * is cleared.
         */
        public void setSelectedIndex(int index) {
            if (index >= 0 && index < departmentItems.size()) {
                selectedIndex = index;
                notifyDataSetChanged();
            }
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        @NonNull
        @Override
        public DepartmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_department, parent, false);

            return new DepartmentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull DepartmentViewHolder holder, int position) {
            try {
                HashMap<String, Object> item = departmentItems.get(position);

                // A department without "name" throws here; the catch then leaves the recycled
                // holder showing the row it showed before.
                String name = item.get("name").toString();
                holder.name.setText(name);

                boolean isSelected = position == selectedIndex;

                holder.background.setBackgroundResource(
                        isSelected
                                ? R.drawable.department_selected
                                : R.drawable.department_normal
                );

                // Black text on the selected background and white text on the normal one.
                holder.name.setTextColor(
                        isSelected
                                ? 0xFF000000
                                : 0xFFFFFFFF
                );

                // Listeners are set again on each bind because holders are recycled, and each
                // lambda captures the position and item of this bind.
                holder.container.setOnFocusChangeListener((v, hasFocus) -> {
                    holder.focusBorder.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                });

                holder.container.setOnClickListener(v -> {
                    if (isClickThrottled()) return;

                    // Clicking the department that is already selected does nothing. A missing or
                    // non-numeric id falls back to 0, so that click shows every channel.
                    int oldIndex = selectedIndex;

                    if (position != selectedIndex) {
                        selectedIndex = position;
                        notifyItemChanged(oldIndex);
                        notifyItemChanged(selectedIndex);

                        try {
                            selectedDepartmentId = Integer.parseInt(item.get("id").toString());
                        } catch (Exception e) {
                            selectedDepartmentId = 0;
                        }

                        filterChannels(selectedDepartmentId);
                    }
                });
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            return departmentItems.size();
        }

        /**
         * Looks up the item views once per holder; the FrameLayout container is the part that
         * takes focus and clicks.
         */
        class DepartmentViewHolder extends RecyclerView.ViewHolder {

            FrameLayout container;
            TextView name;
            LinearLayout background;
            View focusBorder;

            DepartmentViewHolder(@NonNull View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.department_container);
                name = itemView.findViewById(R.id.department_name);
                background = itemView.findViewById(R.id.container);
                focusBorder = itemView.findViewById(R.id.focus_border);

                container.setFocusable(true);
                container.setFocusableInTouchMode(false);
            }
        }
    }

    /**
     * Channel grid adapter: it binds name and logo and opens the player with the channel's servers
     * on click.
     */
    public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

        private final List<HashMap<String, Object>> channelItems;

        public ChannelAdapter(List<HashMap<String, Object>> items) {
            this.channelItems = items;
        }

        @NonNull
        @Override
        public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_channel, parent, false);

            return new ChannelViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
            try {
                HashMap<String, Object> item = channelItems.get(position);

                // A missing name throws here, and the catch leaves the recycled holder showing its
                // earlier contents. A missing logo_url gives "null", which loadLogo shows as no logo.
                String name = item.get("name").toString();

                holder.name.setText(name);
                String logoUrl = String.valueOf(item.get("logo_url"));
                loadLogo(holder.logo, logoUrl);

                holder.card.setOnFocusChangeListener((v, hasFocus) -> {
                    holder.focusBorder.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                });

                // A click within the throttle window is dropped; a channel whose id does not parse
                // as an int does nothing when clicked.
                holder.card.setOnClickListener(v -> {
                    if (isClickThrottled()) return;

                    try {
                        int channelId = Integer.parseInt(item.get("id").toString());
                        String channelName = item.get("name").toString();
                        playChannel(channelId, channelName);
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            return channelItems.size();
        }

        /**
         * Servers are looked up in the current snapshot by the channel id. With no snapshot, or no
         * server or an empty list for that id, the user gets a toast and the player is not opened.
         */
        private void playChannel(int channelId, String channelName) {
            List<HashMap<String, Object>> servers = null;
            if (channelData != null) {
                servers = channelData.servers.get(channelId);
            }

            if (servers == null || servers.isEmpty()) {
                Toast.makeText(HomeActivity.this,
                        "لا توجد سيرفرات متاحة لهذه القناة",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            openPlayer(channelId, channelName, servers);
        }

        private void openPlayer(int channelId, String channelName,
                                List<HashMap<String, Object>> servers) {
            // CLEAR_TOP with SINGLE_TOP means that if a PlayerActivity already sits in the task,
            // the activities above it are removed and that instance gets this intent through
            // onNewIntent instead of a new instance being created.
            Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);

            intent.putExtra("channel_id", channelId);
            intent.putExtra("channel_name", channelName);
            intent.putExtra("servers", serializeServers(servers));

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);

            overridePendingTransition(
                    R.anim.fade_in_soft,
                    R.anim.fade_out_soft
            );
        }

        /**
         * Copies eight known keys from each server map into a JSON array, and any other keys are
         * dropped. JSONObject.put with a null value removes the key, so missing fields are absent
         * from the JSON rather than null. A JSONException, for example from a non-finite number,
         * drops that whole server.
         */
        private String serializeServers(List<HashMap<String, Object>> servers) {
            JSONArray jsonArray = new JSONArray();

            for (HashMap<String, Object> server : servers) {
                JSONObject serverJson = new JSONObject();

                try {
                    serverJson.put("server_name", server.get("server_name"));
                    serverJson.put("server_url", server.get("server_url"));
                    serverJson.put("user_agent", server.get("user_agent"));
                    serverJson.put("drm_key", server.get("drm_key"));
                    serverJson.put("cookie", server.get("cookie"));
                    serverJson.put("referer", server.get("referer"));
                    serverJson.put("origin", server.get("origin"));
                    serverJson.put("quality", server.get("quality"));

                    jsonArray.put(serverJson);
                } catch (JSONException ignored) {
                }
            }

            return jsonArray.toString();
        }

        private void loadLogo(ImageView imageView, String logoUrl) {
            try {
                // Covers the literal "null" that String.valueOf gives for a missing logo_url; all
                // three cases show the default drawable.
                if (logoUrl == null || logoUrl.isEmpty() || logoUrl.equals("null")) {
                    imageView.setImageResource(R.drawable.aaa);
                    return;
                }

                // Outer spaces are trimmed and inner spaces are encoded as %20 before loading.
                String url = logoUrl.trim().replace(" ", "%20");

                // Protocol-relative URLs get an explicit https scheme
                if (url.startsWith("//")) {
                    url = "https:" + url;
                }

                // Glide bound to the activity stops the request with its lifecycle.
                // DiskCacheStrategy.ALL caches both the downloaded and the cropped image, and the
                // default drawable is shown while loading and on failure.
                Glide.with(HomeActivity.this)
                        .load(url)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.aaa)
                                .error(R.drawable.aaa)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop())
                        .into(imageView);
            } catch (Exception e) {
                imageView.setImageResource(R.drawable.aaa);
            }
        }

        /**
         * Looks up the card views once per holder; the card itself is the focusable, clickable
         * view.
         */
        class ChannelViewHolder extends RecyclerView.ViewHolder {

            View card;
            ImageView logo;
            TextView name;
            View focusBorder;

            ChannelViewHolder(@NonNull View itemView) {
                super(itemView);

                card = itemView.findViewById(R.id.cardview10);
                logo = itemView.findViewById(R.id.img_logo_channel);
                name = itemView.findViewById(R.id.name_channel);
                focusBorder = itemView.findViewById(R.id.focus_border);

                card.setFocusable(true);
                card.setFocusableInTouchMode(false);
            }
        }
    }

    // Ignores clicks arriving within 300 ms of the previous one
    private boolean isClickThrottled() {
        // Rejected clicks do not move lastClickTime, so the window counts from the last accepted
        // click: accepted at 1000 ms, 1200 is ignored, 1350 is accepted. Because the timestamp is
        // shared, a channel click within 300 ms of a department click is also dropped.
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastClickTime < 300) {
            return true;
        }

        lastClickTime = currentTime;
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the span, since the orientation or window size may have changed while paused.
        updateColumnCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the dialog from staying on screen while the activity is in the background.
        hideLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        executor.shutdown();
        // hideLoading skips a destroyed activity, so the dialog is dismissed here directly.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /**
     * Initializes Unity Ads with test mode off, sets a listener and loads the interstitial
     * placement in advance, so isReady can be true by the time the screencast or match button is
     * pressed.
     */
    public void initAds() {
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", false);

        UnityAds.setListener(new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
            }

            @Override
            public void onUnityAdsStart(String placementId) {
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
                // Only an ERROR finish state shows a toast; completed and skipped ads finish
                // silently.
                if (result == UnityAds.FinishState.ERROR) {
                    ToastHelper.showToast(getApplicationContext(), "Error");
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                // Any Unity Ads error shows a generic toast, and the message is not displayed.
                ToastHelper.showToast(getApplicationContext(), "...");
            }
        });

        UnityAds.load("Interstitial_Android");
    }
}
