// Stand-in for the TV that Robolectric is not: it starts the app from its launcher entry as a
// landscape TV with its network up, brings each activity the app starts to the front (delivering
// results for startActivityForResult), resumes the one below when the front one finishes, presses
// the remote keys given in -Dkeys (up, down, left, right, enter, back; comma-separated, -Dwait ms
// apart), and after each step prints the front screen with its visible texts, the focused one
// marked with ">", and saves it as target/tv/NN-step.png. -Dview=FILE opens a video file instead,
// as another app does. Run through stubs/start.sh.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvDriver {

    /** An activity on the screen stack, with who started it for which result. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity starter;
        Intent intent;
        int requestCode;
    }

    private static final Map<String, Integer> KEYS = Map.of(
            "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN,
            "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "enter", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK);

    private static final Map<Integer, Integer> DIRECTIONS = Map.of(
            KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private final File pictures = new File("target/tv");
    private int step;
    private int toasts;
    private static volatile boolean finished;

    @Test
    public void run() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        pictures.mkdirs();
        // A remote, not a touch screen: the app's focus rules hold outside touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!finished) System.out.println("== the app's process has ended");
        }));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // -Dview=FILE opens a video file in the app, as a file manager does, instead of the launcher.
        String view = System.getProperty("view", "");
        if (!view.isEmpty()) {
            launcher = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(new File(view).getAbsoluteFile()), "video/*");
        }
        open(launcher, null, -1);
        settle(Long.getLong("start.wait", 6000));
        report("start");

        String keys = System.getProperty("keys", "").trim();
        for (String key : keys.isEmpty() ? new String[0] : keys.split("\\s*,\\s*")) {
            if (stack.isEmpty()) break;
            Integer code = KEYS.get(key.toLowerCase());
            if (code == null) throw new IllegalArgumentException("unknown key " + key + ", use " + KEYS.keySet());
            press(code);
            settle(Long.getLong("wait", 1500));
            report(key);
        }
    }

    /** Passed or failed, the run ended here and not through the app. */
    @After
    public void end() {
        finished = true;
    }

    private void open(Intent intent, Activity starter, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : found) {
                // Of several matching activities the last is taken, where Android would offer a
                // chooser.
                if (info.activityInfo.packageName.equals(app.getPackageName())) {
                    component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            // Other apps' intents are only printed; on Android the other app would start and stop
            // this activity.
            System.out.println("-> opened outside the app: " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        // Only FLAG_ACTIVITY_CLEAR_TASK changes the stack here; Android also applies other flags,
        // such as FLAG_ACTIVITY_CLEAR_TOP, and launch modes.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen s : stack) s.controller.pause().stop().destroy();
            stack.clear();
        } else if (!stack.isEmpty()) {
            // The screen left behind is stopped before the new one is created; Android stops it
            // only after the new one has resumed.
            top().controller.pause().stop();
        }
        Screen screen = new Screen();
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            screen.controller = Robolectric.buildActivity(type, intent.setComponent(component));
            // The root of the task is its first activity that is not finishing.
            boolean root = true;
            for (Screen s : stack) root &= s.controller.get().isFinishing();
            shadowOf(screen.controller.get()).setIsTaskRoot(root);
            // The window is shown before onResume: a view that is not yet attached counts as in
            // touch mode here, as a TV's never does, so focus asked for in onResume would be lost.
            screen.controller.create().start().postCreate(null).visible().resume().topActivityResumed(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screen.starter = starter;
        screen.intent = intent;
        screen.requestCode = requestCode;
        stack.add(screen);
        System.out.println("-> " + component.getShortClassName());
    }

    private Screen top() {
        return stack.get(stack.size() - 1);
    }

    /** Lets the app work for the given time, bringing started activities up and finished ones down. */
    private void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            for (Screen s : new ArrayList<>(stack)) {
                ShadowActivity.IntentForResult started;
                while ((started = shadowOf(s.controller.get()).getNextStartedActivityForResult()) != null) {
                    open(started.intent, s.controller.get(), started.requestCode);
                }
            }
            for (Screen s : new ArrayList<>(stack)) {
                if (!s.controller.get().isFinishing()) continue;
                boolean wasTop = s == top();
                stack.remove(s);
                // The finishing screen is destroyed before the one below restarts; Android resumes
                // that one first, then stops and destroys it.
                s.controller.pause().stop().destroy();
                if (s.requestCode >= 0 && s.starter != null && !s.starter.isFinishing()) {
                    ShadowActivity finished = shadowOf(s.controller.get());
                    shadowOf(s.starter).receiveResult(s.intent, finished.getResultCode(), finished.getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) top().controller.restart().resume();
            }
        }
    }

    private void press(int code) {
        // Robolectric's Activity.getCurrentFocus answers what was set on its shadow; a TV answers the
        // window's focused view.
        Activity front = top().controller.get();
        shadowOf(front).setCurrentFocus(front.getWindow().getDecorView().findFocus());
        // Sent to the focused window; an arrow that it leaves unhandled moves focus, as the input
        // pipeline of a device does.
        Dialog dialog = frontDialog();
        View window = (dialog != null ? dialog.getWindow() : front.getWindow()).getDecorView();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            boolean handled = dialog != null ? dialog.dispatchKeyEvent(event) : front.dispatchKeyEvent(event);
            Integer direction = DIRECTIONS.get(code);
            View focused = window.findFocus();
            if (!handled && action == KeyEvent.ACTION_DOWN && direction != null && focused != null) {
                View next = focused.focusSearch(direction);
                if (next != null) next.requestFocus(direction);
            }
        }
    }

    /** The showing dialog of the front activity, which gets the keys as the focused window. */
    private Dialog frontDialog() {
        Dialog front = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity owner = dialog.getOwnerActivity();
            if (dialog.isShowing() && (owner == null || owner == top().controller.get())) {
                front = dialog;
            }
        }
        return front;
    }

    private void report(String what) throws Exception {
        step++;
        if (stack.isEmpty()) {
            System.out.println("== " + step + " " + what + ": the app has closed");
            return;
        }
        Activity activity = top().controller.get();
        System.out.println("== " + step + " " + what + ": " + activity.getClass().getSimpleName());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        View decor = activity.getWindow().getDecorView();
        View focus = decor.findFocus();
        System.out.println("  focus: " + (focus == null ? "none" : focus.getId() > 0
                ? focus.getResources().getResourceEntryName(focus.getId()) : focus.getClass().getSimpleName()));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        print(decor, decor.findFocus(), false);
        Dialog dialog = frontDialog();
        if (dialog != null && dialog.getWindow() != null) {
            View view = dialog.getWindow().getDecorView();
            System.out.println("  [dialog]");
            print(view, view.findFocus(), false);
            int gravity = dialog.getWindow().getAttributes().gravity;
            // Only bottom and centred dialogs are placed; Android also applies other gravities and
            // the x offset.
            int y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                    ? decor.getHeight() - view.getHeight() - dialog.getWindow().getAttributes().y
                    : (decor.getHeight() - view.getHeight()) / 2;
            canvas.save();
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, y);
            view.draw(canvas);
            canvas.restore();
        }
        File file = new File(pictures, String.format("%02d-%s.png", step, what));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }

    private static void print(View view, View focus, boolean inFocused) {
        if (!view.isShown()) return;
        boolean focused = inFocused || view == focus;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((focused ? "  > " : "    ") + ((TextView) view).getText());
        } else if (view == focus && !(view instanceof ViewGroup && hasText((ViewGroup) view))) {
            System.out.println("  > [" + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId())
                    : view.getClass().getSimpleName()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), focus, focused);
            }
        }
    }

    private static boolean hasText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isShown() && (child instanceof TextView && ((TextView) child).getText().length() > 0
                    || child instanceof ViewGroup && hasText((ViewGroup) child))) return true;
        }
        return false;
    }
}
