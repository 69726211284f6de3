package com.calridor.futbolLigaPremier;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.DivisionListener;

/**
 * The launcher. With match data it opens the match list of the default division at once; with
 * an empty database it starts the update and opens the list once the data is there.
 */
public class SplashscreenActivity extends AppCompatActivity implements DivisionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        TextView loading = new TextView(this);
        loading.setGravity(Gravity.CENTER);
        loading.setText(R.string.loading);
        setContentView(loading);
        AppUtils.registerAppListener(this);

        if (hasMatches()) {
            openMatches();
        } else {
            // A failed update shows its toast; an update already running reports here when it ends.
            AppUtils.tryStartUpdate(this, 100, true);
        }
    }

    @Override
    public void onDivisionChanged(int division) {
        if (!isFinishing() && hasMatches()) {
            openMatches();
        }
    }

    @Override
    public void onDestroy() {
        AppUtils.unregisterAppListener(this);
        super.onDestroy();
    }

    private boolean hasMatches() {
        MatchDatabase database = new MatchDatabase(this);
        try {
            return database.isPopulated();
        } finally {
            AppUtils.closeDatabase(database);
        }
    }

    private void openMatches() {
        startActivity(new Intent(this, MatchesActivity.class).putExtra("division", AppUtils.defaultDivision));
        finish();
    }
}
