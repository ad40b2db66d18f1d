// Stand-in for the first host app's settings page.
package com.salmon.film.main.ui;

import android.app.Activity;
import android.os.Bundle;

import stubs.host.R;

public class SettingActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_setting);
    }
}
