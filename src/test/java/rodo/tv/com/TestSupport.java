package rodo.tv.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Shared by the tests: the stand-in backend (stubs/backend, one process per test JVM, serving a
 * data folder that each test fills), the network, the main looper and the app's static state.
 */
final class TestSupport {

    /**
     * Resolved against the working directory when the class loads; the backend is given this
     * absolute path, so both sides use the same folder.
     */
    static final Path DATA = Paths.get("target", "test-backend").toAbsolutePath();
    /**
     * Every backend line after the banner, added by the reader thread; every access holds the
     * list's lock.
     */
    private static final List<String> LOG = new ArrayList<>();
    /**
     * Started once per test JVM and never restarted; the shutdown hook destroys it when the JVM
     * ends.
     */
    private static Process backend;

    private TestSupport() {}

    /** Starts the backend once, empties its data folder and log, and clears the app's caches. */
    static void reset() throws Exception {
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                // Deepest paths first, so each folder is already empty when its turn to be deleted
                // comes.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(DATA);
        startBackend();
        Thread.sleep(200); // lets requests that an earlier test left in flight land before the log empties
        synchronized (LOG) {
            LOG.clear();
        }
        // A TV's remote: the app's focus rules hold outside touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The app's static fields outlive each test in one JVM, so they are put back to their
        // starting values here; they are found by name, so renaming one makes every reset throw
        // NoSuchFieldException.
        setStatic(DataFetcher.class, "cachedResult", null);
        setStatic(DataFetcher.class, "fetching", false);
        setStatic(DataFetcher.class, "appContext", null);
        setStatic(DataFetcher.class, "sharedClient", null);
        setStatic(AppDataStore.class, "instance", null);
    }

    private static synchronized void startBackend() throws Exception {
        // Later calls return at once; every test shares the one process.
        if (backend != null) return;
        backend = new ProcessBuilder("java", "stubs/backend/Backend.java", DATA.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        BufferedReader out = new BufferedReader(
                new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the backend prints its banner, so no test sends a request before the server
        // listens. If the process exits first, for instance because port 80 cannot be bound,
        // readLine gives null and this throws.
        String first = out.readLine();
        if (first == null || !first.startsWith("backend serving")) {
            throw new IllegalStateException("backend did not start: " + first);
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (LOG) {
                        LOG.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon, so the reader never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Writes a file of the backend's data folder. */
    static void serve(String name, String content) throws IOException {
        Path file = DATA.resolve(name);
        // Lets a name such as "a/b.json" create its folder first.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /** Copies a file or folder of the example data (stubs/backend/data) into the data folder. */
    static void serveExample(String name) throws IOException {
        Path from = Paths.get("stubs", "backend", "data", name);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // A file keeps its own name: serveExample("games.json") writes DATA/games.json,
                // and a folder's entries keep their places under DATA/name. Files.copy throws if
                // the target exists, so each name can be copied once per reset.
                Path to = DATA.resolve(name).resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
    }

    /** The requests the backend has logged since the last reset, as "METHOD /path?query | headers". */
    static List<String> requests(String startingWith) {
        List<String> found = new ArrayList<>();
        synchronized (LOG) {
            for (String line : LOG) {
                if (line.startsWith(startingWith)) found.add(line);
            }
        }
        return found;
    }

    /** Config and data as the splash loads them: config.json pointing at the given data.json. */
    static void serveConfigAndData(String dataJson) throws IOException {
        // Addresses on localhost without a port reach the backend on port 80; the backend compares
        // only their paths.
        serve("config.json", "{\"data_url\":\"http://localhost/data.json\","
                + "\"auth_device\":\"http://localhost/devices\","
                + "\"matches_config\":\"http://localhost/matches.json\"}");
        serve("data.json", dataJson);
    }

    /** Loads the config from the backend as the splash does, and waits for it. */
    static void loadConfig() throws InterruptedException {
        boolean[] done = new boolean[1];
        ConfigManager.fetchConfig(RuntimeEnvironment.getApplication(), new ConfigManager.ConfigListener() {
            @Override
            public void onLoaded(String dataUrl, String authUrl, String matchesConfig) {
                done[0] = true;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        // The flag lives in an array so the anonymous listener can set it.
        idleUntil(() -> done[0]);
    }

    /** Presses a remote key on an activity's window. */
    static void press(Activity activity, int keyCode) throws InterruptedException {
        // Robolectric's Activity.getCurrentFocus answers what was set on its shadow; a device answers
        // the window's focused view.
        shadowOf(activity).setCurrentFocus(focus(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Gives work that the key posted, and work on other threads, 200 ms of looper clock.
        idleFor(200);
    }

    /** The focused view of an activity's window. */
    static View focus(Activity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    /** Gives the active network the internet capability, as a connected device has. */
    static void networkUp(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // With up false the network stays active but lacks the internet capability.
        if (up) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper (and its clock) while background threads work, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit of 20 s, kept apart from the looper's clock, which the loop itself
        // moves.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A real sleep, so background threads get time to post their results to the looper.
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until its clock has moved on by the given time, letting background
     * threads work meanwhile. Animation frames move the clock too, so it is read, not counted.
     */
    static void idleFor(long millis) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + millis;
        for (long now = SystemClock.uptimeMillis(); now < end; now = SystemClock.uptimeMillis()) {
            // Steps of at most 100 ms with the last one cut short: idleFor(250) runs 100, 100 and
            // 50, unless frames move the clock further.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - now)));
            Thread.sleep(10);
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so its children are not visited.
        if (!root.isShown()) return texts;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
