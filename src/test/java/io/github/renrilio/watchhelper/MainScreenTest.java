/*
 * Robolectric checks of the first host's main and player screens with the module loaded fresh and
 * its preferences cleared before each test. Each test builds a screen and runs idle so the
 * module's deferred passes finish, then asserts visibility, alpha, dialog and tab state. The set
 * helper then flips a switch the way the settings card does, to show the change reaches a screen
 * that is already open.
 */
package io.github.renrilio.watchhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.host.Views.idle;
import static stubs.host.Views.shownTexts;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.salmon.film.main.ui.MainActivity;
import com.salmon.film.main.ui.PlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Framework;
import stubs.host.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void load() throws Throwable {
        Framework.load(Framework.FIRST_HOST, Framework.firstHostLoader());
        // Every test starts from the module's defaults; a test that needs a stored value writes it
        // after this line.
        HhkHooks.pref().edit().clear().commit();
    }

    /** As the settings card does it. */
    private static void set(String key, boolean on) {
        // Commit first, then notify, then idle 400 ms, so the re-application the notice triggers
        // has run before anything is asserted.
        HhkHooks.pref().edit().putBoolean(key, on).commit();
        HhkHooks.onSettingChanged(key);
        idle(400);
    }

    private static MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3000 ms gives the delayed passes scheduled after the screen is built time to run.
        idle(3000);
        return a;
    }

    private static int vis(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void pageAdsGoAndStayGone() {
        MainActivity a = main();
        for (int id : new int[]{R.id.banner, R.id.ad_search, R.id.ad_detail, R.id.fl_wd}) {
            assertEquals(View.GONE, vis(a, id));
        }
        // Showing the ad again is undone at once, so hiding holds on every later change, not just
        // once.
        a.findViewById(R.id.ad_search).setVisibility(View.VISIBLE);
        assertEquals(View.GONE, vis(a, R.id.ad_search));
    }

    @Test
    public void playerAdIsMutedSkippedAndReleased() {
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle(100);
        View cover = p.findViewById(R.id.mk_img);
        assertEquals(0f, cover.getAlpha(), 0f);
        assertFalse(cover.isClickable());
        assertEquals(0f, p.findViewById(R.id.ad_tip).getAlpha(), 0f);
        assertEquals(0f, p.findViewById(R.id.ad_time).getAlpha(), 0f);
        View start = p.findViewById(R.id.ad_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        // A full down and up on the start button must not reach the host's ad click count.
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(0, p.adClicks);

        // After 1500 ms the countdown is gone and the invisible cover no longer takes touches.
        idle(1500);
        assertEquals(View.GONE, p.findViewById(R.id.ad_time).getVisibility());
        assertEquals(View.INVISIBLE, cover.getVisibility());
        assertFalse(cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        p.pauseVideo();
        assertEquals(View.GONE, p.findViewById(R.id.lyt_pause).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.pause_img).getVisibility());
        assertEquals(View.INVISIBLE, cover.getVisibility());
        assertFalse(start.hasOnClickListeners());
    }

    @Test
    public void mineEntriesFollowTheirSwitchButNotInsideTheCard() {
        MainActivity a = main();
        assertEquals(View.GONE, vis(a, R.id.cell_app_center));
        assertEquals(View.GONE, vis(a, R.id.cell_share));
        assertEquals(View.VISIBLE, vis(a, R.id.cell_history));

        // A cell inside a view tagged TAG_CARD keeps showing even when its text names an entry the
        // module hides elsewhere.
        LinearLayout card = new LinearLayout(a);
        card.setTag(HhkSetting.TAG_CARD);
        LinearLayout cell = new LinearLayout(a);
        TextView t = new TextView(a);
        cell.addView(t);
        card.addView(cell);
        ((ViewGroup) a.findViewById(R.id.mine_entries)).addView(card);
        t.setText("应用中心");
        assertEquals(View.VISIBLE, cell.getVisibility());

        set(HhkHooks.KEY_APP_CENTER, false);
        // With the switch off, both the app-center and share cells come back, so one key governs
        // the two.
        assertEquals(View.VISIBLE, vis(a, R.id.cell_app_center));
        assertEquals(View.VISIBLE, vis(a, R.id.cell_share));
    }

    @Test
    public void noticesAreHiddenAndAnnouncementsClosed() {
        MainActivity a = main();
        View herald = a.findViewById(R.id.txt_herald);
        assertEquals(View.GONE, herald.getVisibility());
        // The herald's parent is hidden too, so no empty bar is left behind.
        assertEquals(View.GONE, ((View) herald.getParent()).getVisibility());
        Dialog notice = a.showNotice();
        idle(1000);
        assertFalse(notice.isShowing());
        assertFalse(a.showNoticePopup().isShowing());

        set(HhkHooks.KEY_NOTICE, false);
        assertEquals(View.VISIBLE, herald.getVisibility());
        assertEquals(View.VISIBLE, ((View) herald.getParent()).getVisibility());
        Dialog again = a.showNotice();
        idle(1000);
        assertTrue(again.isShowing());
    }

    @Test
    public void updateDialogAndGuideAreBlocked() {
        MainActivity a = main();
        // Only the update dialog is stopped; an ordinary dialog shown next still appears.
        assertFalse(a.showUpdate().isShowing());
        PopupWindow guide = a.showGuide();
        assertFalse(guide.isShowing());
        assertTrue(a.showPlain().isShowing());

        set(HhkHooks.KEY_UPDATE, false);
        assertTrue(a.showUpdate().isShowing());
        // The guide stays blocked after the update switch is turned off, so it does not follow
        // KEY_UPDATE.
        assertFalse(a.showGuide().isShowing());
    }

    private static List<String> visibleTabs(MainActivity a) {
        return shownTexts(a.findViewById(R.id.tabs));
    }

    @Test
    public void bottomTabsHideWithDefaultsAndShareTheRow() {
        MainActivity a = main();
        assertEquals(Arrays.asList("首页", "发现", "我的"), visibleTabs(a));
        // On first run the default hidden list is stored; the three visible tabs then share the
        // row, each getting rowWidth / 3 with integer division.
        assertEquals("看啥片,游戏", HhkHooks.pref().getString(HhkHooks.KEY_TAB_HIDDEN, null));
        View find = a.findViewById(R.id.tab_find);
        int rowWidth = ((View) find.getParent()).getWidth();
        assertEquals(rowWidth / 3, find.getLayoutParams().width);
        assertEquals(rowWidth / 3, a.findViewById(R.id.tab_home).getLayoutParams().width);

        // The selected tab is hidden: the selection goes to the first tab.
        find.performClick();
        assertTrue(find.isSelected());
        HhkHooks.setHiddenTabs(Arrays.asList("发现"));
        HhkHooks.onSettingChanged(HhkHooks.KEY_TAB_HIDDEN);
        idle(400);
        assertEquals(View.GONE, find.getVisibility());
        // Hiding the selected tab moves the selection to the first tab.
        assertTrue(a.findViewById(R.id.tab_home).isSelected());
        // Defaults are written once: the user's list stays.
        assertEquals("发现", HhkHooks.pref().getString(HhkHooks.KEY_TAB_HIDDEN, null));
    }

    @Test
    public void storedTabListIsKeptAndEndsAndLockedTabsNeverHide() {
        HhkHooks.pref().edit().putString(HhkHooks.KEY_TAB_HIDDEN, "发现").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host itself hides its first tab: 发现 is now the first cell.
        a.findViewById(R.id.tab_home).setVisibility(View.GONE);
        idle(3000);
        // The stored "发现" stays in the list, yet the tab still shows because the host's own hiding
        // made it the first visible cell, and an end tab is never hidden.
        assertEquals("发现,游戏", HhkHooks.pref().getString(HhkHooks.KEY_TAB_HIDDEN, null));
        assertEquals(Arrays.asList("发现", "看啥片", "我的"), visibleTabs(a));

        HhkHooks.pref().edit().putString(HhkHooks.KEY_TAB_HIDDEN, " 首页, 看啥片 ,我的").commit();
        // On read, names are trimmed and the locked tabs 首页 and 我的 are dropped; on write, locked
        // names and duplicates are dropped as well.
        assertEquals(Collections.singleton("看啥片"), HhkHooks.hiddenTabs());
        HhkHooks.setHiddenTabs(Arrays.asList("首页", "看啥片", "我的", "看啥片"));
        assertEquals("看啥片", HhkHooks.pref().getString(HhkHooks.KEY_TAB_HIDDEN, null));
    }

    private static List<String> items(MainActivity a) {
        List<String> l = new ArrayList<>();
        for (Object o : a.adapter.items) l.add(o.toString());
        return l;
    }

    @Test
    public void listsLosePromosAndTheDailySectionComesBackInPlace() {
        MainActivity a = main();
        // The promo entry is already gone from the adapter list.
        assertEquals(Arrays.asList("热播剧", "电影", "我的应用", "综艺"), items(a));
        final int[] told = {0};
        a.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { told[0]++; }
        });
        set(HhkHooks.KEY_DAILY, false);
        // Turning the daily switch off puts 每日推荐 back in its own place, second in the list, and
        // the adapter reports a single change.
        assertEquals(Arrays.asList("热播剧", "每日推荐", "电影", "我的应用", "综艺"), items(a));
        assertEquals(1, told[0]);
    }
}
