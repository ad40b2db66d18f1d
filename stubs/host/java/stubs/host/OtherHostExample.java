// The example for the other host, in a JVM of its own: does the framework's part (Framework.load)
// with a class loader that hides the first host's classes, opens the host's stand-in screens under
// Robolectric, lets the main looper run and prints what the module did.
package stubs.host;

import static stubs.host.Views.idle;
import static stubs.host.Views.shownTexts;
import static stubs.host.Views.text;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.demo.video.HomeActivity;
import com.demo.video.SettingsActivity;
import com.demo.video.SocialFragment;
import com.demo.video.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherHostExample {

    private static void say(String s) {
        System.out.println("[other host] " + s);
    }

    @Test
    public void run() throws Throwable {
        Framework.load(Framework.OTHER_HOST, Framework.otherHostLoader());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(2000);
        say("splash skipad gone: " + (splash.findViewById(R.id.skipad).getVisibility() == View.GONE));

        // A user takes longer than Extras' 120 ms gap between layout tweaks to reach the next
        // screen; without this wait the home screen's layout passes could all fall inside it.
        Thread.sleep(150);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(2000);
        TextView tip = home.findViewById(R.id.tv_marqu);
        say("tip text: " + tip.getText() + " (max lines " + tip.getMaxLines() + ")");
        say("notice announce_container gone: " + (home.findViewById(R.id.announce_container).getVisibility() == View.GONE));
        say("tab strip shows: " + shownTexts(home.findViewById(R.id.tabs)));
        say("social tabs from the host: " + new SocialFragment().menus);
        SocialFragment social = (SocialFragment) home.getFragmentManager().findFragmentById(R.id.social_container);
        say("social tabs shown:         " + social.menus);
        say("update dialog shows: " + home.showUpdate().isShowing());
        say("ordinary dialog shows: " + home.showPlain().isShowing());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(2000);
        View decor = settings.getWindow().getDecorView();
        ViewGroup list = (ViewGroup) settings.findViewById(R.id.row_group).getParent();
        say("settings header: " + ((TextView) list.getChildAt(0)).getText());
        ViewGroup card = (ViewGroup) list.getChildAt(1);
        for (int i = 0; i < card.getChildCount(); i++) say("  card row: " + shownTexts(card.getChildAt(i)));
        ((View) text(decor, "隐藏福利分类").getParent().getParent()).performClick();
        say("隐藏福利分类 off: tab strip shows: " + shownTexts(home.findViewById(R.id.tabs)));
        ((View) text(decor, "检查更新").getParent().getParent()).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        text(d.getWindow().getDecorView(), "复制名字").performClick();
        ClipboardManager cm = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        say("检查更新, copy: clipboard=" + cm.getPrimaryClip().getItemAt(0).getText());
        text(d.getWindow().getDecorView(), "知道了").performClick();
        say("知道了 closes the dialog: " + !d.isShowing());
    }
}
