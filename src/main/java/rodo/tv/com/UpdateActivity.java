/*
 * Shows the update prompt that MainActivity opens for a result. It fills the title, version,
 * message and image from the intent extras, with built-in text and the logo as fallbacks. Its
 * single button, styled for D-pad focus, opens the update URL in another app when one is given and
 * returns RESULT_OK, which makes MainActivity finish. The back key is consumed when the mandatory
 * extra is true; otherwise it returns RESULT_CANCELED, and MainActivity goes on to the ad or home
 * step.
 */
package rodo.tv.com;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

public class UpdateActivity extends AppCompatActivity {

    private TextView titleView, versionView, messageView, updateButton;
    private ImageView imageView;

    /**
     * Replaced in onCreate by the extra, which can be null; that is why the click handler checks
     * for null.
     */
    private String updateUrl = "";
    /**
     * Falls back to false when the extra is absent; MainActivity always sends true.
     */
    private boolean mandatory = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_activity);

        // ===================== INIT VIEWS =====================
        titleView = findViewById(R.id.address);
        versionView = findViewById(R.id.version);
        messageView = findViewById(R.id.dialogMessage);
        updateButton = findViewById(R.id.btnSup);
        imageView = findViewById(R.id.imageview1);
        LottieAnimationView animationView = findViewById(R.id.lottie1);
        if (animationView != null) {
            animationView.playAnimation();
        }

        // ===================== GET DATA =====================
        Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String version = intent.getStringExtra("version");
        String imageUrl = intent.getStringExtra("image_url");

        updateUrl = intent.getStringExtra("update_url");
        mandatory = intent.getBooleanExtra("mandatory", false);

        // ===================== SET UI =====================

        titleView.setText(title != null ? title : "تحديث جديد");

        versionView.setText("الإصدار " + (version != null ? version : ""));

        messageView.setText(message != null ? message : "يوجد تحديث جديد للتطبيق.");

        // Glide shows the logo while loading and on failure; with no URL the logo is set directly.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.logo);
        }

        // ===================== BUTTON =====================
        updateButton.setFocusable(true);
        updateButton.setFocusableInTouchMode(false);

        int redColor = Color.parseColor("#D90C11");

        // Red text marks the focused button and white the unfocused one.
        updateButton.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                updateButton.setTextColor(redColor);
            } else {
                updateButton.setTextColor(Color.WHITE);
            }
        });

        updateButton.setOnClickListener(v -> {

            // The result is OK even when no URL was given or no app opens it, so MainActivity
            // finishes either way.
            if (updateUrl != null && !updateUrl.isEmpty()) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ignored) {}
            }

            setResult(RESULT_OK);
            finish();
        });

        // Starting with focus on the button lets the center or enter key click it right away.
        updateButton.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A mandatory update cannot be dismissed: the back key is consumed with no result set.
            if (mandatory) return true;
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {

            // Center and enter click only while the button holds focus; other keys get the default
            // handling.
            if (getCurrentFocus() == updateButton) {
                updateButton.performClick();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
