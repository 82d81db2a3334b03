/*
 * Shows one alert's details by hosting AlertDetailsFragment in alertDetailContainer and passing it
 * the launching intent's extras as arguments. The user session is acquired in onStart and released
 * in onStop, so each visible period of the screen holds one acquisition. The Up button returns to
 * AlertListActivity.
 */
package com.talvavan.raltenix;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity representing a single Alert detail screen.
 */
public class AlertDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_detail);

        // The fragment receives this same extras bundle, so any other extras from the launching
        // intent reach it as well.
        Bundle args = getIntent().getExtras();
        if (savedInstanceState == null) {
            // Pass the selected item id on to the detail fragment.
            args.putString("item_id", getIntent().getStringExtra("item_id"));
        }
        Fragment fragment = new AlertDetailsFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.alertDetailContainer, fragment).commit();

        // RESULT_OK is set as soon as the screen is created, before the user does anything on it.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            NavUtils.navigateUpTo(this, new Intent(this, AlertListActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        UserSession.acquire("AlertDetailsActivity/Start");
        super.onStart();
    }

    @Override
    protected void onStop() {
        UserSession.release("AlertDetailsActivity/Close", getApplicationContext());
        super.onStop();
    }
}
