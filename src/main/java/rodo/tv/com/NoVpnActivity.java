/*
 * Shows a full-screen warning with an animation and ends the whole app on the first touch, key
 * event or back press: exitApp finishes the task's activities and then kills the process.
 */
package rodo.tv.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

public class NoVpnActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.no_vpn);
        LottieAnimationView animationView = findViewById(R.id.lottie1);
        if (animationView != null) {
            animationView.setAnimation(R.raw.no_vpn);
            animationView.playAnimation();
        }

        View root = findViewById(android.R.id.content);
        if (root != null) {
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    exitApp();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        exitApp();
        return true;
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    private void exitApp() {
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
