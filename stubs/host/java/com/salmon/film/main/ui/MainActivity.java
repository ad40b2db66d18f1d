// Stand-in for the first host app's main screen: page ads, herald, mine cells, home list, bottom
// tabs, and the dialogs it shows.
package com.salmon.film.main.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.c.data.AppMkItem;
import com.c.data.UserMenuItem;
import com.salmon.film.main.model.HomeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.R;

public class MainActivity extends Activity {
    public final HomeAdapter adapter = new HomeAdapter();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        fill();
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        // The server sends the list again a moment later, with one more video.
        list.postDelayed(() -> {
            fill();
            adapter.items.add(new HomeItem("综艺", "vod/3"));
            adapter.notifyDataSetChanged();
        }, 1000);
    }

    private void fill() {
        adapter.items.clear();
        adapter.items.addAll(homeItems());
    }

    /** The home list as the server sends it. */
    public static List<Object> homeItems() {
        return new ArrayList<>(Arrays.asList(new HomeItem("热播剧", "vod/1"), new AppMkItem("推广应用"),
                HomeItem.section("每日推荐"), new HomeItem("外链", "browser://promo"), new HomeItem("电影", "vod/2"),
                new HomeItem("应用中心", "app_center"), new UserMenuItem("我的应用", "app_center")));
    }

    /** A tab cell selects itself (android:onClick of the cells). */
    public void onTab(View cell) {
        ViewGroup row = (ViewGroup) cell.getParent();
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setSelected(row.getChildAt(i) == cell);
    }

    /** The announcement, which sets its content when shown. */
    public Dialog showNotice() {
        Dialog d = new NoticeDialog(this);
        d.show();
        return d;
    }

    public Dialog showUpdate() {
        return showDialog("发现新版本 V3.6.0", "立即更新");
    }

    public Dialog showPlain() {
        return showDialog("清理缓存", "确定");
    }

    /** The bt guide, shown as a popup over the tabs. */
    public PopupWindow showGuide() {
        View content = LayoutInflater.from(this).inflate(R.layout.popup_guide, null);
        PopupWindow pw = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.showAtLocation((View) findViewById(R.id.tabs), Gravity.BOTTOM, 0, 0);
        return pw;
    }

    /** The announcement as a popup. */
    public PopupWindow showNoticePopup() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_notice, null);
        PopupWindow pw = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.showAtLocation((View) findViewById(R.id.tabs), Gravity.CENTER, 0, 0);
        return pw;
    }

    private Dialog showDialog(String message, String button) {
        Dialog d = new Dialog(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView m = new TextView(this);
        m.setText(message);
        box.addView(m);
        TextView b = new TextView(this);
        b.setText(button);
        b.setOnClickListener(v -> d.dismiss());
        box.addView(b);
        d.setContentView(box);
        d.show();
        return d;
    }
}
