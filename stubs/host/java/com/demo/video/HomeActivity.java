// Stand-in for the other host app's main screen: tip text, notice, tab strip, social page and
// the dialogs it shows.
package com.demo.video;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import stubs.host.R;

public class HomeActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.other_home);
        ((TextView) findViewById(R.id.tv_marqu)).setText("官方推荐靠谱平台：某某娱乐");
        getFragmentManager().beginTransaction().add(R.id.social_container, new SocialFragment()).commitNow();
    }

    public Dialog showUpdate() {
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.other_update);
        d.show();
        return d;
    }

    public Dialog showPlain() {
        Dialog d = new Dialog(this);
        TextView t = new TextView(this);
        t.setText("清理缓存");
        d.setContentView(t);
        d.show();
        return d;
    }
}
