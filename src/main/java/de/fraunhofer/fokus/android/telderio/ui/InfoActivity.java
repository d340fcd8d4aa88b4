/*
 * Shows app information taken from intent extras: the app id, an optional legal text and an
 * optional expiry timestamp. It also offers a guide switch whose state persists in shared
 * preferences. Sections whose extra is empty are hidden. The delete button starts ProfileService
 * with a delete-device action.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.log.Log2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import listeners.ClickHandler;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.profile.ProfileService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InfoActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    public CompoundButton guideToggle;
    /**
     * Read once in onCreate to set the toggle, and written again on each toggle change.
     */
    public SharedPreferences prefs;

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        Intent intent = getIntent();
        String appId = intent.getStringExtra("AppID");
        String legal = intent.getStringExtra("legal");

        String validTo = intent.getStringExtra("valid_to");
        // Treating a missing extra as empty lets the single isEmpty check below hide both the
        // legal label and the legal text.
        if (legal == null) {
            legal = "";
        }

        final TextView app_id = findViewById(R.id.app_id);
        final TextView valid_to = findViewById(R.id.x_valid_to);
        final TextView label_valid_to = findViewById(R.id.x_label_valid_to);
        final View label_legal = findViewById(R.id.legal_label);
        final TextView legalText = findViewById(R.id.legal);
        final TextView privacyText = findViewById(R.id.privacy_link);
        privacyText.setOnClickListener(new ClickHandler(this, 1, privacyText));

        guideToggle = findViewById(R.id.guide_toggle);
        guideToggle.setOnCheckedChangeListener(this);

        ((Button) findViewById(R.id.x_delete_button)).setOnClickListener(this);

        // The preferences file and the key share the same name, and the guide flag defaults to
        // false when it has never been stored.
        prefs = getSharedPreferences("kwrn:pref:key:guide", MODE_PRIVATE);
        final boolean guideValue = prefs.getBoolean("kwrn:pref:key:guide", false);
        guideToggle.setChecked(guideValue);
        app_id.setText(appId);

        if (!legal.isEmpty()) {
            legalText.setText(legal);
        }
        else {
            legalText.setVisibility(View.GONE);
            label_legal.setVisibility(View.GONE);
        }

        if (validTo == null || validTo.isEmpty()) {
            valid_to.setVisibility(View.GONE);
            label_valid_to.setVisibility(View.GONE);
        }
        else {
            try {
                // 'Z' is quoted as a literal, so the parser's time zone is set to UTC, which the
                // 'Z' names. A value that does not match the pattern ends creation with
                // RuntimeException.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                final Date date = sdf.parse(validTo);

                // Formats the parsed instant in the device's default locale and time zone.
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                validTo = dateFormat.format(date);

                valid_to.setText(validTo);
            }
            catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

        ViewGroup contentView = (ViewGroup) findViewById(R.id.info_content);
        // The x_delete_device view is removed from info_content on every creation.
        contentView.removeView(findViewById(R.id.x_delete_device));
    }

    @Override
    public void onClick(final View view) {
        int NO_FLAGS = ProfileService.NO_FLAGS;
        // An explicit intent, so the action string reaches ProfileService only and no other
        // component that declares the same action.
        final Intent profileServiceIntent = new Intent("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETEDEVICE", null, InfoActivity.this, ProfileService.class);
        startService(profileServiceIntent);
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        if (buttonView == guideToggle) {
            // Setting the same state does not notify the listener again, so this does not recurse.
            // apply() then stores the value without blocking the UI thread.
            guideToggle.setChecked(isChecked);
            prefs.edit().putBoolean("kwrn:pref:key:guide", isChecked).apply();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        Object[] objArr = new Object[0];
        Log2.root.debug("onOptionsItemSelected: " + item, objArr);

        // The home arrow in the toolbar closes the screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
