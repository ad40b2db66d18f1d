// Stand-in for the other host app's settings page.
package com.demo.video;

import android.app.Activity;
import android.os.Bundle;

import stubs.host.R;

public class SettingsActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.other_setting);
    }
}
