// The example for the first host: does the framework's part (Framework.load), opens the host's
// stand-in screens under Robolectric, lets the main looper run and prints what the module did.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Views.idle;
import static stubs.host.Views.shownTexts;
import static stubs.host.Views.text;
import static stubs.host.Views.toggle;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.c.data.AppAccelerate;
import com.salmon.film.main.ui.MainActivity;
import com.salmon.film.main.ui.PlayerActivity;
import com.salmon.film.main.ui.SettingActivity;
import com.salmon.film.main.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstHostExample {

    private static void say(String s) {
        System.out.println("[first host] " + s);
    }

    private static String shown(View v) {
        return v.getVisibility() == View.VISIBLE ? "VISIBLE" : v.getVisibility() == View.GONE ? "GONE" : "INVISIBLE";
    }

    private static String muted(View v) {
        return "alpha=" + v.getAlpha() + " clickable=" + v.isClickable() + " touch eaten=" + eaten(v) + " " + shown(v);
    }

    /** Whether the view itself consumes a touch. */
    private static boolean eaten(View v) {
        return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void run() throws Throwable {
        Framework.load(Framework.FIRST_HOST, Framework.firstHostLoader());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("dylsnoad", Context.MODE_PRIVATE);

        AppAccelerate config = AppAccelerate.load();
        say("config: hasSplash=" + config.hasSplash() + " getSplash=" + config.getSplash()
                + " hasDhz=" + config.hasDhz() + " getDhz=" + config.getDhz());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(600);
        ViewGroup ad = splash.findViewById(R.id.mk);
        say("splash ad view mk: " + muted(ad) + " ads from config shown=" + ad.getChildCount());
        Intent next = shadowOf(splash).getNextStartedActivity();
        say("splash skipped: finishing=" + splash.isFinishing() + " started="
                + (next == null ? null : next.getComponent().getShortClassName()));
        say("learned skip method: " + prefs.getString("splash_skip_" + splash.getPackageName(), null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        for (int id : new int[]{R.id.banner, R.id.ad_search, R.id.ad_detail, R.id.fl_wd, R.id.txt_herald,
                R.id.cell_app_center, R.id.cell_share, R.id.cell_history}) {
            View v = main.findViewById(id);
            say("main " + v.getResources().getResourceEntryName(id) + ": " + shown(v));
        }
        say("herald row: " + shown((View) main.findViewById(R.id.txt_herald).getParent()));
        printTabs(main);
        say("stored hidden tabs: " + prefs.getString("hhk_tab_hidden", null));
        say("list from the host: " + MainActivity.homeItems());
        say("list shown:         " + main.adapter.items);
        say("announcement shows: " + main.showNotice().isShowing() + ", as popup: " + main.showNoticePopup().isShowing());
        idle(1000);
        say("update dialog shows: " + main.showUpdate().isShowing());
        say("bt guide popup shows: " + main.showGuide().isShowing());
        say("ordinary dialog shows: " + main.showPlain().isShowing());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle(100);
        View cover = player.findViewById(R.id.mk_img);
        say("player cover mk_img: " + muted(cover));
        say("player ad_time: " + muted(player.findViewById(R.id.ad_time)) + ", ad_tip: " + muted(player.findViewById(R.id.ad_tip)));
        say("player XuAdStartView: " + muted(player.findViewById(R.id.ad_start)));
        idle(1500);
        say("after the skip: ad_time " + shown(player.findViewById(R.id.ad_time)) + ", cover " + shown(cover)
                + " touch eaten=" + eaten(cover));
        player.pauseVideo();
        say("host shows the pause ad: lyt_pause " + shown(player.findViewById(R.id.lyt_pause))
                + ", new listener on XuAdStartView taken=" + player.findViewById(R.id.ad_start).hasOnClickListeners());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(1000);
        ViewGroup list = (ViewGroup) settings.findViewById(R.id.lyt_teen).getParent();
        say("settings header: " + ((TextView) list.getChildAt(0)).getText());
        ViewGroup card = (ViewGroup) list.getChildAt(1);
        for (int i = 0; i < card.getChildCount(); i++) {
            View row = card.getChildAt(i);
            CompoundButton sw = toggle(row);
            say("  card row: " + shownTexts(row) + (sw == null ? "" : " switch=" + sw.isChecked()));
        }
        toggle(card.getChildAt(0)).performClick();
        say("隐藏推广入口 off: stored=" + prefs.getBoolean("hhk_app_center", true)
                + ", main 应用中心 " + shown(main.findViewById(R.id.cell_app_center)));
        View tabsRow = card.getChildAt(2);
        tabsRow.performClick();
        View sheet = settings.getWindow().getDecorView().findViewWithTag("dylsnoad_hhk_sheet");
        say("tab picker lists: " + shownTexts(sheet));
        ((View) text(sheet, "发现").getParent()).performClick();
        text(sheet, "确定").performClick();
        say("picked 发现, OK: stored=" + prefs.getString("hhk_tab_hidden", null)
                + ", summary=" + ((TextView) tabsRow.findViewWithTag("dylsnoad_hhk_value")).getText());
        printTabs(main);
        card.getChildAt(5).performClick();
        sheet = settings.getWindow().getDecorView().findViewWithTag("dylsnoad_hhk_sheet");
        text(sheet, "复制名字").performClick();
        ClipboardManager cm = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        say("检查更新, copy: clipboard=" + cm.getPrimaryClip().getItemAt(0).getText());
    }

    private static void printTabs(MainActivity main) {
        ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        StringBuilder sb = new StringBuilder("bottom tabs shown:");
        for (int i = 0; i < row.getChildCount(); i++) {
            View cell = row.getChildAt(i);
            if (cell.getVisibility() != View.VISIBLE) continue;
            sb.append(' ').append(shownTexts(cell)).append(" w=").append(cell.getLayoutParams().width)
                    .append(cell.isSelected() ? " (selected)" : "");
        }
        say(sb.toString());
    }
}
