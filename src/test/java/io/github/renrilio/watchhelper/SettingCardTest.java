/*
 * Drives the module's settings card inside the first host's settings page, with a main screen
 * already open to watch changes take effect. Setup clears the preferences, sets the daily switch
 * off, and builds the main screen and then the settings page. The helpers find a card row by its
 * title, count tagged views, and locate the tab picker sheet.
 */
package io.github.renrilio.watchhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.host.Views.idle;
import static stubs.host.Views.text;
import static stubs.host.Views.toggle;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.salmon.film.main.ui.MainActivity;
import com.salmon.film.main.ui.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Framework;
import stubs.host.R;

@RunWith(RobolectricTestRunner.class)
public class SettingCardTest {
    private MainActivity main;
    private ActivityController<SettingActivity> page;

    @Before
    public void open() throws Throwable {
        Framework.load(Framework.FIRST_HOST, Framework.firstHostLoader());
        HhkHooks.pref().edit().clear().commit();
        // Makes the daily switch start unchecked, so the card's switches can be shown to read
        // their state from preferences.
        HhkHooks.pref().edit().putBoolean(HhkHooks.KEY_DAILY, false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        page = Robolectric.buildActivity(SettingActivity.class).setup();
        idle(1000);
    }

    private View decor() {
        return page.get().getWindow().getDecorView();
    }

    /** The card row holding that title. */
    private View row(String title) {
        View v = text(decor(), title);
        while (!HhkSetting.TAG_CARD.equals(((View) v.getParent()).getTag())) v = (View) v.getParent();
        return v;
    }

    private static int count(View v, Object tag) {
        // Counts recursively, the view itself included, so duplicated cards or headers anywhere in
        // the tree show up.
        int n = tag.equals(v.getTag()) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), tag);
        }
        return n;
    }

    private View sheet() {
        return decor().findViewWithTag("dylsnoad_hhk_sheet");
    }

    @Test
    public void cardSwitchesStartFromPreferencesAndApplyAtOnce() {
        ViewGroup list = (ViewGroup) page.get().findViewById(R.id.lyt_teen).getParent();
        assertEquals("插件设置", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(HhkSetting.TAG_CARD, list.getChildAt(1).getTag());
        assertNotNull(text(decor(), "仅在3.5.0上进行测试"));
        // Default switches start checked, and the card uses Switch widgets.
        CompoundButton appCenter = toggle(row("隐藏推广入口"));
        assertTrue(appCenter instanceof Switch);
        assertTrue(appCenter.isChecked());
        assertFalse(toggle(row("隐藏首页每日推荐")).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.cell_app_center).getVisibility());

        // A click stores the value and the main screen updates without reopening.
        appCenter.performClick();
        assertFalse(HhkHooks.pref().getBoolean(HhkHooks.KEY_APP_CENTER, true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cell_app_center).getVisibility());
        toggle(row("屏蔽公告")).performClick();
        assertFalse(HhkHooks.pref().getBoolean(HhkHooks.KEY_NOTICE, true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_herald).getVisibility());
    }

    @Test
    public void cardIsAddedOnceHoweverOftenThePageResumes() {
        for (int i = 0; i < 3; i++) {
            page.pause().resume();
            idle(1000);
        }
        // However many times the page resumes, exactly one card and one header exist.
        assertEquals(1, count(decor(), HhkSetting.TAG_CARD));
        assertEquals(1, count(decor(), "dylsnoad_hhk_header"));
    }

    @Test
    public void tabPickerStoresOnOkOnly() {
        View tabsRow = row("隐藏底部TAB");
        TextView summary = (TextView) tabsRow.findViewWithTag("dylsnoad_hhk_value");
        // The summary joins names with "、" while the preference stores them with ",".
        assertEquals("看啥片、游戏", summary.getText().toString());

        tabsRow.performClick();
        for (String locked : new String[]{"首页", "我的"}) {
            ViewGroup item = (ViewGroup) text(sheet(), locked).getParent();
            // The locked tabs 首页 and 我的 have disabled boxes and no click listener.
            assertFalse(item.getChildAt(0).isEnabled());
            assertFalse(item.hasOnClickListeners());
        }
        assertTrue(((CheckBox) ((ViewGroup) text(sheet(), "游戏").getParent()).getChildAt(0)).isChecked());
        ((View) text(sheet(), "发现").getParent()).performClick();
        // Cancel closes the sheet and throws away the tick on 发现.
        text(sheet(), "取消").performClick();
        assertNull(sheet());
        assertEquals("看啥片,游戏", HhkHooks.pref().getString(HhkHooks.KEY_TAB_HIDDEN, null));

        tabsRow.performClick();
        ((View) text(sheet(), "发现").getParent()).performClick();
        idle(100);
        // Back closes the sheet without finishing the page and also discards the choice.
        page.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.get().isFinishing());
        assertNull(sheet());
        assertEquals("看啥片,游戏", HhkHooks.pref().getString(HhkHooks.KEY_TAB_HIDDEN, null));

        tabsRow.performClick();
        ((View) text(sheet(), "发现").getParent()).performClick();
        text(sheet(), "确定").performClick();
        assertNull(sheet());
        // Only OK stores the choice, refreshes the summary, and hides the tab on the open main
        // screen.
        assertEquals("发现,看啥片,游戏", HhkHooks.pref().getString(HhkHooks.KEY_TAB_HIDDEN, null));
        assertEquals("发现、看啥片、游戏", summary.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.tab_find).getVisibility());
    }

    @Test
    public void checkUpdateCopiesTheChannelName() {
        row("检查更新").performClick();
        // The copy button also closes the sheet.
        text(sheet(), "复制名字").performClick();
        assertNull(sheet());
        Activity a = page.get();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SampleChannel", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
