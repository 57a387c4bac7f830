/*
 * Shows a bottom sheet with four rows that can be navigated by D-pad: one closes the sheet, one
 * ends the app, and two open the privacy_url and telegram_url links from AppDataStore settings
 * through an ACTION_VIEW intent. onCreate resolves both URLs before onCreateView attaches the
 * click handlers, so the handlers only read the stored fields. onStart then gives the shown dialog
 * window its rounded background.
 */
package rodo.tv.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;

public class AboutDialogFragment extends BottomSheetDialogFragment {

    private LinearLayout backButton;
    private LinearLayout logoutButton;
    private LinearLayout privacyButton;
    private LinearLayout telegramButton;

    /**
     * Both fields start empty. privacyUrl keeps that value when settings lack the key, and openUrl
     * then takes its empty-URL branch instead of launching anything.
     */
    private String privacyUrl = "";
    private String telegramUrl = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is created, or the theme is not applied to
        // it.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTransparent);

        // Read URLs from AppDataStore
        HashMap<String, String> settings = AppDataStore.getInstance().getSettings();
        if (settings != null) {
            if (settings.containsKey("privacy_url")) {
                // The value is copied as is, so a key mapped to null leaves privacyUrl null;
                // openUrl treats null the same as empty.
                privacyUrl = settings.get("privacy_url");
            }
            // telegram_url may map to null, which gets the default below.
            if (settings.containsKey("telegram_url")) {
                telegramUrl = settings.get("telegram_url");
            }
        }

        // Default Telegram link when none is configured
        if (telegramUrl == null || telegramUrl.isEmpty()) {
            telegramUrl = "https://t.me/example_channel";
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.about_bottomdialog_fragment,
                container,
                false
        );

        backButton   = view.findViewById(R.id.back);
        logoutButton = view.findViewById(R.id.Logout);
        privacyButton = view.findViewById(R.id.privacy);
        telegramButton = view.findViewById(R.id.telegram);

        // Each row becomes focusable for key navigation and gets a highlight that follows focus.
        setupFocus(backButton);
        setupFocus(logoutButton);
        setupFocus(privacyButton);
        setupFocus(telegramButton);

        backButton.setOnClickListener(v -> dismiss());

        logoutButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                // finishAffinity finishes this activity and those below it in the task that share
                // its affinity, and System.exit then ends the process. Nothing happens when the
                // fragment is detached and getActivity returns null.
                getActivity().finishAffinity();
                System.exit(0);
            }
        });

        privacyButton.setOnClickListener(v -> {
            openUrl(privacyUrl);
        });

        telegramButton.setOnClickListener(v -> {
            openUrl(telegramUrl);
        });

        // Posting delays requestFocus until the view is attached, so the back row starts out
        // focused.
        view.post(() -> backButton.requestFocus());

        return view;
    }

    /**
     * A null URL, or one that is blank after trimming, shows one toast without building an intent.
     * Any exception from startActivity, for example when no app handles the URI, is caught and
     * shows the other toast.
     */
    private void openUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), "تعذر فتح الرابط", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "الرابط غير متوفر", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupFocus(View button) {
        button.setFocusable(true);
        // The row is focusable only outside touch mode, so a tap fires the click at once instead
        // of first taking focus.
        button.setFocusableInTouchMode(false);
        button.setOnFocusChangeListener((v, hasFocus) -> {
            // Switches between the focus stroke drawable and transparent, so the highlight clears
            // when focus moves to another row.
            v.setBackgroundResource(
                    hasFocus
                            ? R.drawable.focus_stroke
                            : android.R.color.transparent
            );
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog has been created, which is why the background is
        // set here rather than in onCreate.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bottom_sheet_rounded_top);
        }
    }
}
