// Stand-in for the first host app's player: a pre-roll ad that the skip button ends, a pause ad
// and the ad start view.
package com.salmon.film.main.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import stubs.host.R;

public class PlayerActivity extends Activity {
    public int adClicks;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_player);
        findViewById(R.id.mk_img).setOnClickListener(v -> adClicks++);
        findViewById(R.id.ad_start).setOnClickListener(v -> adClicks++);
        // The skip button works once the ad has loaded.
        final View jump = findViewById(R.id.sb_jump);
        jump.postDelayed(() -> jump.setOnClickListener(v -> endAd()), 500);
    }

    private void endAd() {
        findViewById(R.id.ad_time).setVisibility(View.GONE);
        findViewById(R.id.ad_tip).setVisibility(View.GONE);
        findViewById(R.id.sb_jump).setVisibility(View.GONE);
    }

    /** The user pauses: the pause ad shows and the ad views are shown and armed again. */
    public void pauseVideo() {
        findViewById(R.id.lyt_pause).setVisibility(View.VISIBLE);
        findViewById(R.id.pause_img).setVisibility(View.VISIBLE);
        for (int id : new int[]{R.id.mk_img, R.id.ad_start}) {
            findViewById(id).setVisibility(View.VISIBLE);
            findViewById(id).setOnClickListener(v -> adClicks++);
        }
    }
}
