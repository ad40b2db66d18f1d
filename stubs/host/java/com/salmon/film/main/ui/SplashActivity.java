// Stand-in for the first host app's splash screen.
package com.salmon.film.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.c.data.AppAccelerate;

import stubs.host.R;

public class SplashActivity extends Activity {
    public boolean adClicked;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_splash);
        ViewGroup ad = findViewById(R.id.mk);
        ad.setOnClickListener(v -> adClicked = true);
        // The splash ads the config names are shown in the ad view.
        AppAccelerate config = AppAccelerate.load();
        if (config.hasSplash()) {
            for (String s : config.getSplash()) {
                TextView t = new TextView(this);
                t.setText(s);
                ad.addView(t);
            }
        }
        // The skip button takes clicks once the ad has shown for a second.
        final View skip = findViewById(R.id.tv_skip);
        skip.postDelayed(() -> skip.setOnClickListener(v -> s6F()), 1000);
    }

    /** Leaves the splash for the main screen. */
    void s6F() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
