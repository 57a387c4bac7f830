/*
 * Shows a screen whose layout comes from AppBarBinding and installs its toolbar as the action bar,
 * with an up arrow whose taps go to onBackPressed. onCreate first sets the content view, then sets
 * up the toolbar, then initializes Firebase for this context, then calls initFirebase.
 */
package rodo.tv.com;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

public class BbbbActivity extends AppCompatActivity {

    private AppBarBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = AppBarBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupToolbar(savedInstanceState);
        FirebaseApp.initializeApp(this);

        initFirebase();
    }

    private void setupToolbar(Bundle savedInstanceState) {
        setSupportActionBar(binding.toolbar);
        // getSupportActionBar is only non-null here because setSupportActionBar has just installed
        // the toolbar, so these two calls must stay after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        binding.toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
    }

    private void initFirebase() {
    }
}
