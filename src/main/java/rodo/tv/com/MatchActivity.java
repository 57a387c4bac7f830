/*
 * Shows the day's games grouped by competition and lets the user open a TV channel that carries a
 * game. onCreate starts loadCompetitions, which runs on a worker thread. It reads a remote
 * configuration for API addresses, timezone, country and a channel-name-to-sort_order map. It then
 * fetches each competition's fixtures, keeps only games starting today, and enriches each game
 * through fetchGameDetails with networks, live minute and scores. Back on the UI thread it fills
 * nested RecyclerViews, focuses the first game, creates the key navigator and starts a 30-second
 * loop that updates scored games in place. Clicking a game maps its sortOrder to a cached channel
 * and hands that channel's servers to PlayerActivity.
 */
package rodo.tv.com;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the focus handler's listener so ItemListFocusHandler can reach the game list, the
 * back button and a click hook through the three callbacks near the end.
 */
public class MatchActivity extends AppCompatActivity
        implements ItemListFocusHandler.ItemListListener {

    // ── models ─────────────────────────────────────────────

    static class Competition {
        /**
         * Taken from the configuration's competition entry. It is reused as the fixtures
         * "competitions" filter, the logo path suffix and the last part of every matchup id.
         */
        int id;
        String name;
        String flag;
        String color;
        String logoUrl;
        /**
         * Holds only games whose start time begins with today's date. A competition whose list
         * stays empty is never added to the displayed list.
         */
        List<Game> games = new ArrayList<>();
    }

    /**
     * One displayed row. It is built once during loading, and its time and scores are later
     * overwritten in place by refreshScores from a worker thread.
     */
    static class Game {
        int id;
        /**
         * The raw start time from the fixtures feed. loadCompetitions matches it by prefix against
         * today, and formatTime turns it into the HH:mm text held in displayTime.
         */
        String startTime;
        String displayTime;
        String statusText;
        Competitor homeCompetitor;
        Competitor awayCompetitor;
        List<TvNetwork> networks;
        /**
         * An empty string hides the minute badge. fetchGameDetails can also leave it null after a
         * failed request, and the adapter checks for both.
         */
        String gameTimeDisplay = "";

        // 0 if no channel matched
        int sortOrder;
    }

    static class Competitor {
        int id;
        String name;
        /**
         * Built from the competitor id by competitorLogoUrl rather than read from the feed.
         */
        String logoUrl;
        // -1 if no score
        int score;
    }

    /**
     * Only the name is used, both to look up a sort_order and as the text of the channel line.
     */
    static class TvNetwork {
        int id;
        String name;
    }

    // channel name -> sort_order, from the configuration's channels
    private Map<String, Integer> channelSortOrders = new HashMap<>();

    // API
    private String fixturesApiUrl = "";
    /**
     * Default detail endpoint, replaced by the configuration's api_game_detail when that key is
     * present. The query string is appended to it in fetchGameDetails.
     */
    private String gameDetailUrl  = "https://webws.365scores.com/web/game/";
    /**
     * Sent as timezoneName on both fixtures and detail requests. The configuration's
     * default_timezone replaces it.
     */
    private String timezone       = "Asia/Aden";
    /**
     * Sent as userCountryId on detail requests. The configuration's default_country_id replaces
     * it.
     */
    private int countryId         = 170;

    // UI
    private RecyclerView recyclerView;
    /**
     * Stays null until a non-empty list is shown, which is why refreshScores checks it before
     * notifying.
     */
    private CompetitionAdapter competitionAdapter;
    private LinearLayout noMatchLayout;
    /**
     * Doubles as the "action view" handed to the focus handler. Clicking it returns to
     * HomeActivity.
     */
    private FrameLayout backButton;
    private View focusBorderBack;
    /**
     * Built once in onCreate and reused for every show and hide.
     */
    private AlertDialog loadingDialog;
    /**
     * Shared by every fetchJson call, so the 10-second timeouts apply to every request.
     */
    private OkHttpClient httpClient;
    /**
     * Bound to the main looper so the refresh runnable is posted and removed on the UI thread. The
     * network work itself runs on the threads that runnable starts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so cancelRefresh can remove the exact instance it posted. It is null whenever no loop
     * is scheduled.
     */
    private Runnable refreshRunnable;

    // data
    private List<Competition> competitions = new ArrayList<>();
    /**
     * Created only after a non-empty list is shown. Until then dispatchKeyEvent skips it and keys
     * get default handling.
     */
    private ItemListFocusHandler keyNavigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up below all come from this layout, so it must be set first.
        setContentView(R.layout.match);

        recyclerView   = findViewById(R.id.recyclerView);
        // Outer vertical list of competitions. Each item hosts its own inner games list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        noMatchLayout  = findViewById(R.id.no_match);
        backButton     = findViewById(R.id.back_button);
        focusBorderBack = findViewById(R.id.focus_border_back);

        // Focusable for D-pad navigation but not in touch mode, so a tap clicks it without first
        // moving focus onto it.
        backButton.setFocusable(true);
        backButton.setFocusableInTouchMode(false);

        // Shows the border overlay only while the back button holds focus.
        backButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (focusBorderBack != null) {
                focusBorderBack.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        // Same navigation as onBackPressed: start HomeActivity with the soft fade, then finish
        // this screen.
        backButton.setOnClickListener(v -> {
            startActivity(new Intent(MatchActivity.this, HomeActivity.class));
            overridePendingTransition(R.anim.fade_in_soft, R.anim.fade_out_soft);
            finish();
        });

        // The dialog must exist before loadCompetitions calls showLoadingDialog, or that call does
        // nothing.
        createLoadingDialog();
        // Connect and read are each capped at 10 seconds per request. With one detail request per
        // game, a load can make many such calls in sequence.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        // Kicks off the only full data load. Later updates come from the refresh loop.
        loadCompetitions();
    }

    /**
     * The dialog cannot be cancelled by the user and has a transparent window without dimming. It
     * is anchored to the bottom at full width and raised 20 pixels, so the list stays visible
     * while it spins.
     */
    private void createLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.lodging, null);
        builder.setView(dialogView);
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);

        LottieAnimationView lottie = dialogView.findViewById(R.id.lottie1);
        // Loops the animation so it keeps playing however long the load takes.
        if (lottie != null) lottie.setRepeatCount(LottieDrawable.INFINITE);

        if (loadingDialog.getWindow() != null) {
            // A ColorDrawable of 0 is fully transparent, so only the inflated layout shows.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width   = WindowManager.LayoutParams.MATCH_PARENT;
            params.height  = WindowManager.LayoutParams.WRAP_CONTENT;
            params.y       = 20;
            loadingDialog.getWindow().setAttributes(params);
        }
    }

    /**
     * The isShowing guard makes repeated calls harmless and avoids restarting the animation. The
     * animation view is looked up through the dialog and played once it is shown.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
            LottieAnimationView lottie = loadingDialog.findViewById(R.id.lottie1);
            if (lottie != null) lottie.playAnimation();
        }
    }

    /**
     * Safe to call when the dialog is already hidden.
     */
    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to HomeActivity with a fresh start instead of popping the task stack,
        // then closes this screen.
        startActivity(new Intent(MatchActivity.this, HomeActivity.class));
        overridePendingTransition(R.anim.fade_in_soft, R.anim.fade_out_soft);
        finish();
    }

    // ── load from remote configuration ─────────────────────────────────────

    private void loadCompetitions() {
        // Shown first so it covers the whole worker run. Every exit path below dismisses it,
        // either through showError or on the UI thread.
        showLoadingDialog();

        // All fetches are blocking OkHttp calls, which Android does not allow on the main thread,
        // so the whole load runs on one worker thread.
        new Thread(() -> {
            try {
                String configUrl = ConfigManager.getMatchesConfig(this);

                // With no configuration address there is nothing to load. showError dismisses the
                // dialog, and the list views keep their layout state.
                if (configUrl == null || configUrl.isEmpty()) {
                    showError("رابط الإعدادات غير موجود");
                    return;
                }

                JSONObject config = fetchJson(configUrl);
                if (config == null) {
                    showError("فشل تحميل الإعدادات");
                    return;
                }

                // optString and optInt keep the current field value when a key is absent. These
                // must be assigned before the fixture and detail URLs are built below.
                fixturesApiUrl = config.optString("api_fixtures", fixturesApiUrl);
                gameDetailUrl  = config.optString("api_game_detail", gameDetailUrl);
                timezone       = config.optString("default_timezone", timezone);
                countryId      = config.optInt("default_country_id", countryId);

                JSONArray channelsArr = config.optJSONArray("channels");
                if (channelsArr != null) {
                    // Blank channel names are skipped. A later entry with the same trimmed name
                    // overwrites an earlier one. A missing sort_order stores 0, which the click
                    // handler treats like "no channel".
                    for (int i = 0; i < channelsArr.length(); i++) {
                        JSONObject ch = channelsArr.getJSONObject(i);
                        String name = ch.optString("name", "").trim();
                        int sortOrder = ch.optInt("sort_order", 0);
                        if (!name.isEmpty()) {
                            channelSortOrders.put(name, sortOrder);
                        }
                    }
                }

                // only games starting today are listed
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Today is formatted in the device's default timezone and compared by prefix with
                // startTime. For a startTime of the form yyyy-MM-ddTHH:mm:ss, only the first ten
                // characters decide.
                String today = sdf.format(new Date());

                // getJSONArray throws when "competitions" is missing. The catch below then turns
                // that into the loading-error toast.
                JSONArray competitionsArr = config.getJSONArray("competitions");
                // Cleared so the list is rebuilt from scratch. The adapter created later shares
                // this same list instance.
                competitions.clear();

                for (int i = 0; i < competitionsArr.length(); i++) {
                    JSONObject compJson = competitionsArr.getJSONObject(i);
                    // getInt throws on a competition without a numeric id, which aborts the whole
                    // load rather than skipping that entry.
                    int compId = compJson.getInt("id");

                    Competition competition = new Competition();
                    competition.id    = compId;
                    competition.name  = compJson.optString("name", "");
                    competition.flag  = compJson.optString("flag", "");
                    competition.color = compJson.optString("color", "#555");
                    // The competition id is appended after the image-cache transform, so each
                    // competition gets its own 32x32 logo with a default image as fallback.
                    competition.logoUrl = "https://imagecache.365scores.com/image/upload/" +
                            "f_png,w_32,h_32,c_limit,q_auto:eco,dpr_3,d_Competitions:default1.png" +
                            "/v3/Competitions/" + compId;

                    // ── fixtures of this competition ─────────────────────────────
                    String fixturesUrl = fixturesApiUrl +
                            "&competitions=" + compId +
                            "&timezoneName=" + timezone;
                    // fixturesApiUrl must already carry a query string, because the filters are
                    // appended with "&". Example: competition 7 adds
                    // "&competitions=7&timezoneName=" plus the configured zone.
                    JSONObject gamesData = fetchJson(fixturesUrl);

                    // A failed or non-JSON fixtures response skips just this competition, and the
                    // loop continues with the next one.
                    if (gamesData == null) continue;

                    JSONArray gamesArr = gamesData.optJSONArray("games");
                    if (gamesArr == null) continue;

                    for (int j = 0; j < gamesArr.length(); j++) {
                        JSONObject gameJson = gamesArr.getJSONObject(j);

                        String startTime = gameJson.optString("startTime");
                        // Games from other days in the feed are dropped before any detail request
                        // is made for them.
                        if (!startTime.startsWith(today)) continue;

                        Game game = new Game();
                        game.id         = gameJson.optInt("id");
                        game.startTime  = startTime;
                        game.displayTime = formatTime(startTime);
                        // statusText is used when present. Otherwise shortStatusText is used, and
                        // if both are missing the value is an empty string.
                        game.statusText  = gameJson.optString("statusText",
                                gameJson.optString("shortStatusText", ""));

                        JSONObject homeComp = gameJson.optJSONObject("homeCompetitor");
                        if (homeComp != null) {
                            game.homeCompetitor       = new Competitor();
                            game.homeCompetitor.id    = homeComp.optInt("id");
                            // A missing name shows as a dash. A missing score becomes -1, which
                            // the adapter reads as "not started" and shows the start time.
                            game.homeCompetitor.name  = homeComp.optString("name", "—");
                            game.homeCompetitor.logoUrl = competitorLogoUrl(game.homeCompetitor.id);
                            game.homeCompetitor.score = homeComp.optInt("score", -1);
                        }

                        JSONObject awayComp = gameJson.optJSONObject("awayCompetitor");
                        if (awayComp != null) {
                            game.awayCompetitor       = new Competitor();
                            game.awayCompetitor.id    = awayComp.optInt("id");
                            game.awayCompetitor.name  = awayComp.optString("name", "—");
                            game.awayCompetitor.logoUrl = competitorLogoUrl(game.awayCompetitor.id);
                            game.awayCompetitor.score = awayComp.optInt("score", -1);
                        }

                        // tv networks
                        GameDetails details = fetchGameDetails(
                                game.id,
                                homeComp != null ? homeComp.optInt("id") : 0,
                                awayComp != null ? awayComp.optInt("id") : 0,
                                compId
                        );
                        // networks is never null here, because GameDetails starts with an empty
                        // list. gameTimeDisplay is null when the detail request failed.
                        game.networks        = details.networks;
                        game.gameTimeDisplay = details.gameTimeDisplay;
                        // A side the fixture had no object for keeps no score.
                        if (details.homeScore >= 0 && game.homeCompetitor != null) game.homeCompetitor.score = details.homeScore;
                        if (details.awayScore >= 0 && game.awayCompetitor != null) game.awayCompetitor.score = details.awayScore;

                        // sort_order
                        game.sortOrder = resolveSortOrder(game.networks);

                        competition.games.add(game);
                    }

                    // Competitions with no games today are left out, so an all-empty day ends in
                    // the no-match view.
                    if (!competition.games.isEmpty()) {
                        competitions.add(competition);
                    }
                }

                // View changes must happen on the UI thread. By now the worker has finished
                // writing competitions.
                runOnUiThread(() -> {
                    hideLoadingDialog();

                    // The no-match layout and the list are mutually exclusive. The refresh loop is
                    // scheduled only in the non-empty branch.
                    if (competitions.isEmpty()) {
                        noMatchLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        noMatchLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        competitionAdapter = new CompetitionAdapter(competitions);
                        recyclerView.setAdapter(competitionAdapter);

                        // Created only now, once there is a list to navigate.
                        keyNavigator = new ItemListFocusHandler(MatchActivity.this);

                        // focus the first game once the list is laid out
                        recyclerView.post(() -> {
                            // Runs after the pending layout pass, when the first competition's
                            // view holder and its inner games list can be found. If either is not
                            // laid out yet, nothing is focused.
                            if (competitionAdapter.getItemCount() > 0) {
                                RecyclerView.ViewHolder vh =
                                        recyclerView.findViewHolderForAdapterPosition(0);
                                if (vh != null) {
                                    RecyclerView gamesRv = vh.itemView
                                            .findViewById(R.id.recyclerview_CompetitionInfo);
                                    if (gamesRv != null && gamesRv.getAdapter() != null
                                            && gamesRv.getAdapter().getItemCount() > 0) {
                                        View gameItem = gamesRv.getLayoutManager()
                                                .findViewByPosition(0);
                                        if (gameItem != null) gameItem.requestFocus();
                                    } else {
                                        // Falls back to focusing the competition row itself when
                                        // its games list has no items.
                                        vh.itemView.requestFocus();
                                    }
                                }
                            }
                        });

                        scheduleRefresh();
                    }
                });

            } catch (Exception e) {
                // Reached on any JSON or other exception during the load. The dialog is dismissed,
                // and showError dismisses it again on the UI thread before the toast.
                hideLoadingDialog();
                showError("خطأ في التحميل");
            }
        }).start();
    }

    // ── periodic refresh every 30s ─────────────────────────────────────────

    private void scheduleRefresh() {
        // Removing any earlier runnable first guarantees a single loop, even if this is called
        // twice.
        cancelRefresh();
        // Re-posts itself after each run, so it fires every 30 seconds until cancelRefresh removes
        // it. Each tick starts a new thread without waiting for the previous one to finish.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshScores();
                // 30s
                handler.postDelayed(this, 30000);
            }
        };
        // 30s
        handler.postDelayed(refreshRunnable, 30000);
    }

    /**
     * Removes the pending callback and clears the reference so a later scheduleRefresh starts
     * cleanly.
     */
    private void cancelRefresh() {
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
    }

    // refreshes game time and scores of games that already have a score
    private void refreshScores() {
        // Runs the detail requests off the main thread, and writes into the same Game objects the
        // adapters read.
        new Thread(() -> {
            // Set when any field of any game changes, so the whole list is redrawn once per pass
            // at most.
            boolean hasUpdate = false;

            for (Competition competition : competitions) {
                for (Game game : competition.games) {
                    // Games that had no score at load time, or lack a competitor, are never
                    // polled again, so a game that kicks off after the list loads keeps showing
                    // its start time until the activity is reloaded.
                    if (game.homeCompetitor == null || game.awayCompetitor == null
                            || game.homeCompetitor.score < 0 || game.awayCompetitor.score < 0) {
                        continue;
                    }

                    // Uses the ids stored at load time. They rebuild the same matchup id that the
                    // first detail request used.
                    GameDetails details = fetchGameDetails(
                            game.id,
                            game.homeCompetitor.id,
                            game.awayCompetitor.id,
                            competition.id
                    );

                    // gameTimeDisplay is null on a failed request, which keeps the shown minute.
                    if (details.gameTimeDisplay != null && !details.gameTimeDisplay.equals(game.gameTimeDisplay)) {
                        game.gameTimeDisplay = details.gameTimeDisplay;
                        hasUpdate = true;
                    }
                    // A negative score from details means missing or failed, so the shown score is
                    // kept. An equal score does not count as an update.
                    if (details.homeScore >= 0 && details.homeScore != game.homeCompetitor.score) {
                        game.homeCompetitor.score = details.homeScore;
                        hasUpdate = true;
                    }
                    if (details.awayScore >= 0 && details.awayScore != game.awayCompetitor.score) {
                        game.awayCompetitor.score = details.awayScore;
                        hasUpdate = true;
                    }
                }
            }

            // Notifies only when something changed and the adapter exists. The notify is posted to
            // the UI thread, since this code runs on a worker.
            if (hasUpdate && competitionAdapter != null) {
                runOnUiThread(() -> competitionAdapter.notifyDataSetChanged());
            }
        }).start();
    }

    // get game details model

    private GameDetails fetchGameDetails(int gameId, int homeCompId, int awayCompId, int compId) {
        // Starts from the defaults of empty networks, a null minute and -1 scores. Any failure
        // returns whatever was filled before it happened.
        GameDetails details = new GameDetails();
        try {
            // Example: home 12, away 34 and competition 7 give "12-34-7".
            String matchupId = homeCompId + "-" + awayCompId + "-" + compId;
            // gameDetailUrl is expected to have no query string, since this one starts with "?".
            // Timezone and country come from the configuration.
            String url = gameDetailUrl +
                    "?appTypeId=5&langId=27" +
                    "&timezoneName=" + timezone +
                    "&userCountryId=" + countryId +
                    "&gameId=" + gameId +
                    "&matchupId=" + matchupId +
                    "&topBookmaker=16";

            JSONObject json = fetchJson(url);
            // A failed request returns the defaults, so callers keep their current minute and
            // scores.
            if (json == null) return details;

            // tv networks
            JSONArray tvNetworksArr = json.optJSONObject("game").optJSONArray("tvNetworks");
            if (tvNetworksArr != null) {
                for (int i = 0; i < tvNetworksArr.length(); i++) {
                    JSONObject tv = tvNetworksArr.getJSONObject(i);
                    TvNetwork network = new TvNetwork();
                    network.id   = tv.optInt("id");
                    network.name = tv.optString("name", "");
                    details.networks.add(network);
                }
            }

            // game time
            JSONObject gameObj = json.optJSONObject("game");
            if (gameObj != null) {
                // A game object without a minute yields an empty string, not null. This lets
                // callers tell "no minute" apart from "request failed".
                details.gameTimeDisplay = gameObj.optString("gameTimeDisplay", "");
                JSONObject homeComp = gameObj.optJSONObject("homeCompetitor");
                // Each side's score is read only if that competitor object exists. Otherwise it
                // stays -1.
                if (homeComp != null) details.homeScore = homeComp.optInt("score", -1);
                JSONObject awayComp = gameObj.optJSONObject("awayCompetitor");
                if (awayComp != null) details.awayScore = awayComp.optInt("score", -1);
            }

        } catch (Exception ignored) {}

        return details;
    }

    /**
     * Result holder for fetchGameDetails. Its defaults signal that nothing was found.
     */
    static class GameDetails {
        List<TvNetwork> networks     = new ArrayList<>();
        String gameTimeDisplay       = null;
        int homeScore = -1;
        int awayScore = -1;
    }

    // sort_order of the first network found in the configured channels, 0 if none
    private int resolveSortOrder(List<TvNetwork> networks) {
        for (TvNetwork network : networks) {
            if (network.name != null) {
                String key = network.name.trim();
                if (channelSortOrders.containsKey(key)) {
                    // Unboxing is safe here, because only int values are ever put into the map.
                    return channelSortOrders.get(key);
                }
            }
        }
        return 0;
    }

    /**
     * A blocking call that must run off the main thread. It returns null on a network error, a
     * non-2xx status, an empty body or a body that is not a JSON object.
     */
    private JSONObject fetchJson(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            // try-with-resources closes the response on every path. Any failure, including a body
            // that is not a JSON object, returns null.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    return new JSONObject(body);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * DateFormat.parse reads from the start of the string and ignores trailing text such as a zone
     * offset. Parsing and formatting share the default zone, so the digits pass through unchanged.
     * Example: "...T21:45:00+03:00" gives "21:45". Unparseable input gives "", which leaves the
     * time blank.
     */
    private String formatTime(String dateTimeStr) {
        try {
            SimpleDateFormat in  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Date date = in.parse(dateTimeStr);
            SimpleDateFormat out = new SimpleDateFormat("HH:mm", Locale.US);
            return out.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The competitor id becomes the last path part of an image-cache URL for a 32x32 PNG with a
     * default image as fallback.
     */
    private String competitorLogoUrl(int id) {
        return "https://imagecache.365scores.com/image/upload/" +
                "f_png,w_32,h_32,c_limit,q_auto:eco,dpr_3,d_Competitors:default1.png" +
                "/v3/Competitors/" + id;
    }

    /**
     * Callable from any thread, since it hops to the UI thread. It dismisses the loading dialog
     * before showing the short toast.
     */
    private void showError(String msg) {
        runOnUiThread(() -> {
            hideLoadingDialog();
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        });
    }

    // ── dispatch arrows to keynavigator ───────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The navigator gets the first look at every key event once it exists. Only the events it
        // declines reach the normal dispatch.
        if (keyNavigator != null && keyNavigator.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // ── adapter for competitions ───

    class CompetitionAdapter
            extends RecyclerView.Adapter<CompetitionAdapter.CompetitionViewHolder> {

        /**
         * The same list instance the activity fills and refreshes, so in-place changes show after
         * notifyDataSetChanged.
         */
        List<Competition> competitions;

        CompetitionAdapter(List<Competition> data) { this.competitions = data; }

        @NonNull
        @Override
        public CompetitionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.competition_info, parent, false);
            return new CompetitionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull CompetitionViewHolder holder, int position) {
            Competition comp = competitions.get(position);

            holder.nameText.setText(comp.name);

            // Shows the app logo while loading and whenever the image cannot be fetched.
            Glide.with(MatchActivity.this)
                    .load(comp.logoUrl)
                    .placeholder(R.drawable.logo)
                    .into(holder.logo);

            // A fresh games adapter and layout manager are built on every bind. This is what picks
            // up refreshed scores when the outer adapter is notified.
            MatchAdapter matchAdapter = new MatchAdapter(comp.games);
            holder.gamesList.setLayoutManager(new LinearLayoutManager(MatchActivity.this));
            holder.gamesList.setAdapter(matchAdapter);
        }

        @Override
        public int getItemCount() { return competitions.size(); }

        /**
         * Holds the competition name, its logo and the nested games list that MatchAdapter fills.
         */
        class CompetitionViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageView logo;
            RecyclerView gamesList;

            CompetitionViewHolder(@NonNull View v) {
                super(v);
                nameText   = v.findViewById(R.id.CompetitionInfo_name);
                logo       = v.findViewById(R.id.CompetitionInfo_logo);
                gamesList  = v.findViewById(R.id.recyclerview_CompetitionInfo);
            }
        }
    }

    // ── adapter for the games of a competition ───

    class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MatchViewHolder> {

        /**
         * The competition's own games list, shared with the Game objects that refreshScores
         * updates.
         */
        List<Game> games;

        MatchAdapter(List<Game> data) { this.games = data; }

        @NonNull
        @Override
        public MatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_match, parent, false);
            return new MatchViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MatchViewHolder holder, int position) {
            Game game = games.get(position);

            // Teams names
            holder.homeName.setText(game.homeCompetitor != null ? game.homeCompetitor.name : "");
            holder.awayName.setText(game.awayCompetitor != null ? game.awayCompetitor.name : "");

            // A score is shown only when both competitors exist with non-negative scores.
            // Otherwise the start time replaces it.
            if (game.homeCompetitor != null && game.awayCompetitor != null
                    && game.homeCompetitor.score >= 0 && game.awayCompetitor.score >= 0) {
                holder.timeText.setVisibility(View.GONE);
                holder.scoreText.setText(
                        game.homeCompetitor.score + " - " + game.awayCompetitor.score
                );
                holder.scoreText.setVisibility(View.VISIBLE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(game.displayTime);
                holder.scoreText.setVisibility(View.GONE);
            }

            // game time
            if (game.gameTimeDisplay != null && !game.gameTimeDisplay.isEmpty()) {
                // The minute gets an apostrophe, so "45" displays as 45'.
                holder.gameTimeText.setText(game.gameTimeDisplay + "'");
                holder.gameTimeText.setVisibility(View.VISIBLE);
            } else {
                holder.gameTimeText.setVisibility(View.GONE);
            }

            // tv networks
            if (game.networks != null && !game.networks.isEmpty()) {
                // Empty and null names are dropped before joining. Example: "X", "" and "Y"
                // display as "X | Y". If nothing is left, the line is hidden.
                List<String> names = new ArrayList<>();
                for (TvNetwork network : game.networks) {
                    if (network.name != null && !network.name.isEmpty()) {
                        names.add(network.name);
                    }
                }

                if (!names.isEmpty()) {
                    String joined = String.join(" | ", names);
                    holder.channelText.setText(joined);
                    holder.channelText.setVisibility(View.VISIBLE);
                } else {
                    holder.channelText.setVisibility(View.GONE);
                }
            } else {
                holder.channelText.setVisibility(View.GONE);
            }

            // logos
            if (game.homeCompetitor != null) {
                Glide.with(MatchActivity.this)
                        .load(game.homeCompetitor.logoUrl)
                        .placeholder(R.drawable.aaa)
                        .into(holder.homeLogo);
            }
            if (game.awayCompetitor != null) {
                Glide.with(MatchActivity.this)
                        .load(game.awayCompetitor.logoUrl)
                        .placeholder(R.drawable.aaa)
                        .into(holder.awayLogo);
            }

            // play match
            holder.itemView.setOnClickListener(v -> {
                if (game.sortOrder > 0) {
                    openChannel(game.sortOrder);
                } else {
                    Toast.makeText(MatchActivity.this,
                            "لا توجد قناة مرتبطة", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /** use sortorder from channels */
        private void openChannel(int sortOrder) {
            // Channel data comes from DataFetcher's cache, not from this screen's requests. A
            // missing snapshot, channel list or server map stops here with a toast.
            DataFetcher.DataSnapshot snapshot = DataFetcher.getCached();

            if (snapshot == null || snapshot.channels == null || snapshot.servers == null) {
                Toast.makeText(MatchActivity.this,
                        "البيانات غير متاحة حالياً", Toast.LENGTH_SHORT).show();
                return;
            }

            // find the channel whose sort_order matches
            int    channelId   = -1;
            String channelName = "";

            // The first channel whose sort_order parses to the requested value wins. Channels
            // without sort_order are skipped.
            for (HashMap<String, Object> channel : snapshot.channels) {
                Object soObj = channel.get("sort_order");
                if (soObj == null) continue;

                int soValue = Integer.parseInt(soObj.toString());

                if (soValue == sortOrder) {
                    channelId = Integer.parseInt(channel.get("id").toString());
                    channelName = channel.get("name") != null
                            ? channel.get("name").toString() : "";
                    break;
                }
            }

            // -1 means no cached channel carries this sort order.
            if (channelId == -1) {
                Toast.makeText(MatchActivity.this,
                        "القناة المرتبطة غير موجودة", Toast.LENGTH_SHORT).show();
                return;
            }

            // Servers are keyed by channel id. A missing or empty list stops with a toast instead
            // of opening an empty player.
            List<HashMap<String, Object>> servers = snapshot.servers.get(channelId);
            if (servers == null || servers.isEmpty()) {
                Toast.makeText(MatchActivity.this,
                        "السيرفرات غير متاحة", Toast.LENGTH_SHORT).show();
                return;
            }

            // Reached only with a found channel and a non-empty server list.
            launchPlayer(channelId, channelName, servers);
        }

        /**
         * Passes the channel id, name and server list as a JSON string. Unlike the back button,
         * this screen is not finished, so returning from the player comes back here.
         */
        private void launchPlayer(int channelId, String channelName,
                                  List<HashMap<String, Object>> servers) {
            Intent intent = new Intent(MatchActivity.this, PlayerActivity.class);
            intent.putExtra("channel_id", channelId);
            intent.putExtra("channel_name", channelName);
            intent.putExtra("servers", serializeServers(servers));
            // With CLEAR_TOP and SINGLE_TOP, an existing PlayerActivity in the task is brought
            // forward with the new intent instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in_soft, R.anim.fade_out_soft);
        }

        /**
         * Copies eight known keys per server into one JSON object each. org.json's put removes a
         * key whose value is null, so absent fields are left out of that object.
         */
        private String serializeServers(List<HashMap<String, Object>> serversList) {
            JSONArray serversArray = new JSONArray();
            for (HashMap<String, Object> server : serversList) {
                JSONObject sObj = new JSONObject();
                try {
                    sObj.put("server_name", server.get("server_name"));
                    sObj.put("server_url",  server.get("server_url"));
                    sObj.put("user_agent",  server.get("user_agent"));
                    sObj.put("drm_key",     server.get("drm_key"));
                    sObj.put("cookie",      server.get("cookie"));
                    sObj.put("referer",     server.get("referer"));
                    sObj.put("origin",      server.get("origin"));
                    sObj.put("quality",     server.get("quality"));
                    serversArray.put(sObj);
                } catch (JSONException ignored) {}
            }
            return serversArray.toString();
        }

        @Override
        public int getItemCount() { return games.size(); }

        /**
         * Caches the row's views so bind does not repeat the lookups. The focus border is toggled
         * by the listener set below.
         */
        class MatchViewHolder extends RecyclerView.ViewHolder {
            TextView timeText, homeName, awayName, channelText, gameTimeText, scoreText;
            ImageView homeLogo, awayLogo;
            View focusBorder;

            MatchViewHolder(@NonNull View v) {
                super(v);
                timeText      = v.findViewById(R.id.time);
                homeName      = v.findViewById(R.id.home_name);
                awayName      = v.findViewById(R.id.away_name);
                channelText   = v.findViewById(R.id.channel);
                gameTimeText  = v.findViewById(R.id.game_time);
                scoreText     = v.findViewById(R.id.score);
                homeLogo      = v.findViewById(R.id.home_logo);
                awayLogo      = v.findViewById(R.id.away_logo);
                focusBorder   = v.findViewById(R.id.focus_border);

                // Shows the border only while the row has focus, mirroring the back button's
                // behaviour.
                v.setOnFocusChangeListener((view, hasFocus) -> {
                    if (focusBorder != null) {
                        focusBorder.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }
    }

    // ── focus handler callbacks ─────────────────────────────────────────────

    @Override
    public RecyclerView getItemList()  { return recyclerView; }

    /**
     * The focus handler uses this view as the non-list target, which here is the back button.
     */
    @Override
    public View getActionView()        { return backButton; }

    /**
     * performClick runs the row's own click listener, so a key-driven click opens the channel
     * exactly as a tap does.
     */
    @Override
    public void onItemClick(View focusedItem) {
        focusedItem.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the main-thread handler from re-posting the refresh. A refresh thread already
        // running can still finish its pass.
        cancelRefresh();
    }
}
