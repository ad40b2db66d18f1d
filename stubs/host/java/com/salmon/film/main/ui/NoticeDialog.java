// Stand-in for the first host app's announcement dialog, which sets its content when shown.
package com.salmon.film.main.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import stubs.host.R;

public class NoticeDialog extends Dialog {
    public NoticeDialog(Context context) { super(context); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.dialog_notice);
        findViewById(R.id.btn_confirm).setOnClickListener(v -> dismiss());
    }
}
