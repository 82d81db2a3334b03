package com.talvavan.raltenix;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.o_2;
import androidx.fragment.app.Fragment;

import e.b_2;

/**
 * An activity representing a single Alert detail screen.
 */
public class AlertDetailActivity extends b_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_detail);

        Bundle args = getIntent().getExtras();
        if (savedInstanceState == null) {
            // Pass the selected item id on to the detail fragment.
            args.putString("item_id", getIntent().getStringExtra("item_id"));
        }
        Fragment fragment = new AlertDetailsFragment();
        fragment.w1(args);
        A().l().b(R.id.alertDetailContainer, fragment).g();

        setResult(RESULT_OK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            o_2.f(this, new Intent(this, AlertListActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        UserSession.logEvent("AlertDetailsActivity/Start");
        super.onStart();
    }

    @Override
    protected void onStop() {
        UserSession.logEventWithContext("AlertDetailsActivity/Close", getApplicationContext());
        super.onStop();
    }
}
