/*
 * Runs the Extras hooks against the second host, using stub splash, home, social and settings
 * screens. Before each test it loads the host and uses reflection to clear the module's cached
 * preferences and its last-tweak time, so every test starts as a fresh app launch. Two local
 * activities rearrange the host's settings layout. They check the module's fallbacks: wrapping a
 * plain column in a scroll view, and drawing its own card when the rows cannot be copied.
 */
package io.github.renrilio.watchhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.host.Views.idle;
import static stubs.host.Views.shownTexts;
import static stubs.host.Views.text;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.demo.video.HomeActivity;
import com.demo.video.SettingsActivity;
import com.demo.video.SocialFragment;
import com.demo.video.SplashActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Framework;
import stubs.host.R;

@RunWith(RobolectricTestRunner.class)
public class OtherHostTest {
    /**
     * The text the module puts in place of the host's tip line.
     */
    private static final String TIP = "请勿相信视频播放过程中/页面中的任何广告，谨防诈骗";

    @Before
    public void load() throws Throwable {
        Framework.load(Framework.OTHER_HOST, Framework.otherHostLoader());
        // Each test is a fresh start of the app: the module reads the preferences anew, and the
        // previous test's layout tweak does not hold back this one's (Extras waits 120 ms between
        // tweaks, and the tests run one right after another).
        Field cached = Extras.class.getDeclaredField("sPref");
        cached.setAccessible(true);
        cached.set(null, null);
        Field lastTweak = Extras.class.getDeclaredField("sLastTweak");
        lastTweak.setAccessible(true);
        lastTweak.set(null, 0L);
    }

    private static <T extends Activity> T open(Class<T> c) {
        T a = Robolectric.buildActivity(c).setup().get();
        idle(2000);
        return a;
    }

    private static boolean stored(String key) {
        // Reads the module's own preference file; a missing key counts as true, matching a switch
        // left at its default.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("dylsnoad", Context.MODE_PRIVATE).getBoolean(key, true);
    }

    @Test
    public void splashSkipAdGoes() {
        SplashActivity a = open(SplashActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.skipad).getVisibility());
    }

    @Test
    public void tipTextIsReplacedOnMoreThanOneLine() {
        HomeActivity a = open(HomeActivity.class);
        TextView tip = a.findViewById(R.id.tv_marqu);
        assertEquals(TIP, tip.getText().toString());
        // More than one line allows the replacement text to wrap.
        assertTrue(tip.getMaxLines() > 1);

        // A TextView already showing exactly TIP is left single-line, while one with a different
        // tip is rewritten to TIP and allowed to wrap.
        TextView own = new TextView(a);
        own.setSingleLine(true);
        own.setText(TIP);
        assertEquals(1, own.getMaxLines());
        TextView other = new TextView(a);
        other.setSingleLine(true);
        other.setText("请勿相信视频中任何广告!");
        assertEquals(TIP, other.getText().toString());
        assertTrue(other.getMaxLines() > 1);
    }

    @Test
    public void noticeAndWelfareTabGo() {
        HomeActivity a = open(HomeActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.announce_container).getVisibility());
        ViewGroup tabs = a.findViewById(R.id.tabs);
        assertEquals(View.GONE, text(tabs, "福利").getVisibility());
        assertEquals(Arrays.asList("推荐", "电影", "综艺"), shownTexts(tabs));
        // Only the welfare tab goes; the welfare_title view elsewhere is left visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.welfare_title).getVisibility());
    }

    @Test
    public void updateDialogIsBlocked() {
        HomeActivity a = open(HomeActivity.class);
        assertFalse(a.showUpdate().isShowing());
        assertTrue(a.showPlain().isShowing());
    }

    @Test
    public void socialWebTabsAreRemoved() {
        ClassLoader host = Framework.otherHostLoader();
        // Only the second host's loader is passed, so the second SplashActivity lookup shows that
        // find skips names this loader cannot load; an unknown name gives null.
        assertEquals(SocialFragment.class, ClassIndex.find(host, "SocialFragment"));
        // Both hosts have a SplashActivity; this host's loader can load only its own.
        assertEquals(SplashActivity.class, ClassIndex.find(host, "SplashActivity"));
        assertNull(ClassIndex.find(host, "NoSuchFragment"));
        HomeActivity a = open(HomeActivity.class);
        Fragment f = a.getFragmentManager().findFragmentById(R.id.social_container);
        assertEquals(Arrays.asList("关注", "广场"), shownTexts(f.getView()));
    }

    private static View row(View root, String title) {
        // A title's grandparent is the clickable row.
        return (View) text(root, title).getParent().getParent();
    }

    @Test
    public void settingsCardSwitchesStoreAndApply() {
        HomeActivity home = open(HomeActivity.class);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle(2000);
        SettingsActivity page = controller.get();
        View decor = page.getWindow().getDecorView();
        ViewGroup list = (ViewGroup) page.findViewById(R.id.row_group).getParent();
        // The card sits right after the page's first child, the title, together with a note on
        // versions that are not fully supported.
        assertEquals("模块设置", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("dylsnoad_card", list.getChildAt(1).getTag());
        assertNotNull(text(decor, "未完全适配的版本，可能部分广告未被拦截，可联系作者进行反馈"));

        // Each row click stores the switch as false and applies it to the home screen that is
        // already open.
        row(decor, "隐藏福利分类").performClick();
        assertFalse(stored("hide_welfare"));
        assertEquals(View.VISIBLE, text(home.findViewById(R.id.tabs), "福利").getVisibility());
        row(decor, "屏蔽软件更新").performClick();
        assertFalse(stored("block_update"));
        assertTrue(home.showUpdate().isShowing());

        row(decor, "检查更新").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View content = d.getWindow().getDecorView();
        // The check-update dialog's copy button puts the channel name on the clipboard, and 知道了
        // closes the dialog.
        text(content, "复制名字").performClick();
        ClipboardManager cm = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DemoChannel", cm.getPrimaryClip().getItemAt(0).getText().toString());
        text(content, "知道了").performClick();
        assertFalse(d.isShowing());

        // A pause and resume must not add a second card, so the list keeps three children.
        controller.pause().resume();
        idle(2000);
        assertEquals(3, list.getChildCount());
    }

    /** The rows sit in a plain column, not in setting_scroll. */
    public static class ColumnSettingsActivity extends Activity {
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            View page = LayoutInflater.from(this).inflate(R.layout.other_setting, null);
            View group = page.findViewById(R.id.row_group);
            ((ViewGroup) group.getParent()).removeView(group);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("设置");
            column.addView(title);
            column.addView(group);
            setContentView(column);
        }
    }

    /** setting_scroll is there, but the rows are outside it, so they cannot be copied. */
    public static class SplitSettingsActivity extends Activity {
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            ViewGroup page = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.other_setting, null);
            View group = page.findViewById(R.id.row_group);
            ((ViewGroup) group.getParent()).removeView(group);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(group);
            // The original page is kept below the moved rows with a fixed height of 300.
            column.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
            setContentView(column);
        }
    }

    @Test
    public void columnIsWrappedInAScrollViewAndUncopiableRowsGetTheDrawnCard() {
        ColumnSettingsActivity a = open(ColumnSettingsActivity.class);
        View group = a.findViewById(R.id.row_group);
        ViewGroup wrap = (ViewGroup) group.getParent();
        // The rows' parent gets a tagged wrapper placed in a ScrollView, and the card goes at
        // index 1 of that wrapper.
        assertEquals("dylsnoad_wrap", wrap.getTag());
        assertTrue(wrap.getParent() instanceof ScrollView);
        assertEquals("dylsnoad_card", wrap.getChildAt(1).getTag());

        SplitSettingsActivity b = open(SplitSettingsActivity.class);
        ViewGroup list = (ViewGroup) ((ViewGroup) b.findViewById(R.id.setting_scroll)).getChildAt(0);
        View card = list.getChildAt(1);
        // When the rows lie outside setting_scroll, the card is drawn inside its first child and
        // holds all four entries.
        assertEquals("dylsnoad_card", card.getTag());
        for (String title : new String[]{"隐藏公告弹窗", "隐藏福利分类", "屏蔽软件更新", "检查更新"}) {
            assertNotNull(text(card, title));
        }
        ((View) text(card, "隐藏公告弹窗").getParent().getParent()).performClick();
        // A row on the drawn card stores its switch just like a copied row.
        assertFalse(stored("hide_notice"));
    }
}
