package com.meltarix.portal.android.lib.forceupdate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meltarix.forceupdate.lib.R;

import timber.log.Timber;

/**
 * Wrapper Activity for launching AndroidMarket for updating the App.
 */
public class ForceUpdateActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Button updateButton;
    private Button cancelButton;
    private Button laterButton;
    private TextView updateTextView;
    /**
     * Set only in onStart when updateType is exactly "hard", and read by onBackPressed.
     */
    private boolean hardUpdate = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.force_update_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        updateButton = (Button) findViewById(R.id.buttonUpdate);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        laterButton = (Button) findViewById(R.id.buttonLater);
        updateTextView = (TextView) findViewById(R.id.updateText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no extras, no default title is set, setSupportActionBar is skipped and all three
        // buttons stay visible.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();

            if (bundle.containsKey("updateText")) {
                String s = bundle.getString("updateText");
                updateTextView.setText(s);
            }

            if (bundle.containsKey("updateTitle")) {
                String s = bundle.getString("updateTitle");
                toolbar.setTitle(s);
            } else {
                toolbar.setTitle(getResources().getString(R.string.forceupdate_title));
            }

            setSupportActionBar(toolbar);

            // Comparing from the literal gives false rather than a NullPointerException when
            // updateType is absent; the match is case-sensitive.
            if ("hard".equals(bundle.getString("updateType"))) {
                cancelButton.setVisibility(View.GONE);
                laterButton.setVisibility(View.GONE);

                hardUpdate = true;
            }

            Timber.d("displaying forceUpdate: " + bundle.getString("updateType"));
        }

        // These listeners are attached again on every onStart, and each call replaces the previous
        // one.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                String packageName = getApplicationContext().getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(final View v) {
                // Writes to the shared "forceUpdatePrefs" file, so a later
                // ForceUpdateStore.clear() also removes this flag.
                new ForceUpdateStore(ForceUpdateActivity.this).preferences.edit()
                    .putBoolean("forceUpdateDontShowAgain", true).apply();
                finish();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (hardUpdate) {
            // The whole task goes to the background instead of this activity finishing, so the
            // prompt is still on top when the app returns.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
