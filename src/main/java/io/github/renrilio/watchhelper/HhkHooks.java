/*
 * Hooks a host Android app through Xposed to hide advertising and promotional content, block
 * announcement, guide and update dialogs, skip splash and in-player ads, and let the user hide
 * bottom navigation tabs. install sets up the view, adapter, dialog and config hooks, and
 * installLate adds Activity hooks that sweep each window and drive splash skipping. Every view the
 * module hides is recorded with a reason tag in the weak HIDDEN map. The setVisibility and
 * setOnClickListener hooks read that tag to override later calls from the host. Switches come from
 * a SharedPreferences file opened lazily from the current application. Adapter list fields are
 * filtered by reflection, and dropped daily sections are kept so they can be put back.
 */
package io.github.renrilio.watchhelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class HhkHooks {
    /**
     * Boolean switches read through on(). A missing file or a missing value counts as on, and
     * defaults() writes all four as true the first time the file is opened.
     */
    static final String KEY_APP_CENTER = "hhk_app_center";
    static final String KEY_NOTICE = "hhk_notice";
    static final String KEY_UPDATE = "hhk_update";
    static final String KEY_DAILY = "hhk_daily";

    /**
     * File name passed to getSharedPreferences in the host's context. KEY_DEFAULTS marks that
     * defaults() has already run, so later user choices are not overwritten.
     */
    private static final String PREF = "dylsnoad";
    private static final String KEY_DEFAULTS = "hhk_defaults_v1";

    /**
     * KEY_TAB_HIDDEN holds a comma-separated list of normalized tab names to hide. KEY_DEFAULT_TAB
     * and KEY_DEFAULT_GAME are one-time flags that let ensureDefaultTab and ensureDefaultGame seed
     * that list at most once each.
     */
    static final String KEY_TAB_HIDDEN = "hhk_tab_hidden";
    private static final String KEY_DEFAULT_TAB = "hhk_defaults_v3";
    private static final String TAB_GAME = "游戏";
    private static final String KEY_DEFAULT_GAME = "hhk_default_game_v1";
    /**
     * Fallback list returned by tabNamesNow before any real tab row has been read. Its first entry
     * is also the first tab that ensureDefaultTab expects to see.
     */
    static final String[] TAB_NAMES = {"首页", "发现", "看啥片", "我的"};

    /**
     * Each alias pair maps the name in [0] to the canonical name in [1]. The array is empty, so
     * normTab returns its input unchanged. TAB_LOCKED names are dropped by hiddenTabs and
     * setHiddenTabs and are kept visible by every applyTab caller.
     */
    private static final String[][] TAB_ALIAS = {};
    private static final String[] TAB_DEFAULT_HIDDEN = {"看啥片"};
    private static final String[] TAB_LOCKED = {"首页", "我的"};

    static final boolean DEBUG = false;
    /**
     * Turns on the per-item field dump that filterList writes the first time it changes a list.
     */
    private static final boolean DEBUG_ITEMS = false;

    /**
     * Set by notifyChanged while it triggers the adapter's own refresh, and also settable through
     * busy(). While it is true, the setText, setVisibility, Dialog and PopupWindow hooks and
     * sweepAdapter return early, so the module's own changes do not start new sweeps.
     */
    private static volatile boolean sBusy;
    static void busy(boolean v) { sBusy = v; }

    /**
     * Each flag is set once its hook group installs: the View.onAttachedToWindow hook, the
     * AbsListView and BaseAdapter hooks, and at least one config getter. healthy() reports true
     * only when all three succeeded.
     */
    private static volatile boolean sViewOk;
    private static volatile boolean sAdapterOk;
    private static volatile boolean sConfigOk;
    static boolean healthy() { return sViewOk && sAdapterOk && sConfigOk; }

    private static SharedPreferences sPref;
    private HhkHooks() {}

    /**
     * Detects the host by whether its splash activity class resolves through the given class
     * loader. Any exception counts as not the host.
     */
    static boolean isHost(ClassLoader cl) {
        try {
            return XposedHelpers.findClassIfExists(
                    "com.salmon.film.main.ui.SplashActivity", cl) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The logged values treat missing prefs as on, which matches on(). Each install step wraps its
     * own hooks in try blocks, so one failing hook group does not stop the rest.
     */
    static void install(ClassLoader cl) {
        SharedPreferences p = pref();
        Logx.i("HHK prefs app_center=" + (p == null || p.getBoolean(KEY_APP_CENTER, true))
                + " notice=" + (p == null || p.getBoolean(KEY_NOTICE, true))
                + " update=" + (p == null || p.getBoolean(KEY_UPDATE, true)));
        hookAttached();
        hookAdapters(cl);
        hookDialogs();
        hookAccelerate(cl);
    }

    /**
     * Sweeps are repeated after each resume because host content can attach after onResume
     * returns. The watchWindow call adds a throttled layout listener once per activity. Splash
     * activities, recognized by a simple class name containing "Splash", also get the skip poller.
     */
    static void installLate(final ClassLoader cl) {
        try {
            XposedBridge.hookAllMethods(Activity.class, "onResume", new XC_MethodHook() {
                @Override protected void afterHookedMethod(final MethodHookParam p) {
                    final Activity a = (Activity) p.thisObject;
                    try {
                        Handler h = new Handler(Looper.getMainLooper());
                        // Four posted sweeps, at 0, 400, 1200 and 2500 ms, catch views added at
                        // different points after the resume.
                        for (long delay : new long[]{0, 400, 1200, 2500}) {
                            h.postDelayed(new Runnable() {
                                @Override public void run() {
                                    try { sweepWindow(a); } catch (Throwable ig) {}
                                }
                            }, delay);
                        }
                        watchWindow(a);
                        if (a.getClass().getSimpleName().contains("Splash")) {
                            handleSplashAd(a);
                        }
                    } catch (Throwable ig) {}
                }
            });
            Logx.x("HHK activity hook ok");
        } catch (Throwable t) { Logx.e("HHK hook activity failed", t); }
        hookSplashJump();
        HhkSetting.install();
    }

    /**
     * Keyed weakly, so finished activities can be collected. Its only job is to make sure each
     * activity gets one layout listener.
     */
    private static final Map<Activity, Boolean> WATCHED = new WeakHashMap<Activity, Boolean>();

    private static void watchWindow(final Activity a) {
        final View d = a.getWindow() == null ? null : a.getWindow().getDecorView();
        if (d == null) return;
        // put returns the previous value, so a non-null result means this activity is already
        // watched and no second listener is added.
        synchronized (WATCHED) { if (WATCHED.put(a, Boolean.TRUE) != null) return; }
        // Re-sweep on layout changes, throttled to at most once per 500 ms.
        d.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Handler h = new Handler(Looper.getMainLooper());
            private long last;
            private boolean pending;
            private final Runnable scan = new Runnable() {
                @Override public void run() {
                    pending = false; last = System.currentTimeMillis();
                    try { sweepWindow(a); } catch (Throwable ig) {}
                }
            };
            @Override public void onGlobalLayout() {
                if (pending) return;
                // Example: with the last sweep at t=1000 and a layout pass at t=1200, wait is 300
                // and the sweep is posted for t=1500. Layouts before then return early because
                // pending is set. On the first call last is 0, so wait is negative and the sweep
                // runs at once.
                long wait = 500 - (System.currentTimeMillis() - last);
                if (wait <= 0) { scan.run(); return; }
                pending = true;
                h.postDelayed(scan, wait);
            }
        });
    }

    /**
     * The onAttachedToWindow hook routes each newly attached view through onAttached. sViewOk
     * reflects only this hook. The three helpers after it install independently with their own try
     * blocks.
     */
    private static void hookAttached() {
        try {
            XposedBridge.hookAllMethods(View.class, "onAttachedToWindow", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    try { onAttached((View) p.thisObject); } catch (Throwable ig) {}
                }
            });
            sViewOk = true;
            Logx.x("HHK hook View.onAttachedToWindow ok");
        } catch (Throwable t) { Logx.e("HHK hook View.onAttachedToWindow failed", t); }
        hookVisibility();
        hookText();
        hookAdClickListener();
    }

    /**
     * Keeps the host from putting a click listener back on ad views tagged with the four listed
     * prefixes. The "playerCover" prefix also covers "playerCoverEnd". A null listener passes
     * straight through, which eatClicks relies on when it clears a listener.
     */
    private static void hookAdClickListener() {
        try {
            XposedBridge.hookAllMethods(View.class, "setOnClickListener", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    if (p.args[0] == null) return;
                    View v = (View) p.thisObject;
                    String tag;
                    synchronized (HIDDEN) { tag = HIDDEN.get(v); }
                    if (tag == null) return;
                    if (tag.startsWith("splashAd")|| tag.startsWith("playerCover")
                            || tag.startsWith("adStart") || tag.startsWith("playerBadge")) {
                        // Setting a result in a before hook skips the original setOnClickListener,
                        // so the listener is never stored.
                        p.setResult(null);
                    }
                }
            });
            Logx.x("HHK hook View.setOnClickListener ok");
        } catch (Throwable t) { Logx.e("HHK hook View.setOnClickListener failed", t); }
    }

    /**
     * The host often sets the text after a view is attached, so every setText repeats the checks.
     * The tab check runs only when the text is not a mine entry.
     */
    private static void hookText() {
        try {
            XposedBridge.hookAllMethods(TextView.class, "setText", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    if (sBusy) return;
                    try {
                        if (!(p.thisObject instanceof TextView)) return;
                        TextView tv = (TextView) p.thisObject;
                        if (!tryHideMineCell(tv)) tryHideTab(tv);
                    } catch (Throwable ig) {}
                }
            });
            Logx.x("HHK hook TextView.setText ok");
        } catch (Throwable t) { Logx.e("HHK hook TextView.setText failed", t); }
    }

    /**
     * Returns true only when the trimmed text is a valid tab name sitting under a "tabs" bar in
     * the lower third of the screen. Here only TAB_LOCKED keeps a cell visible. The rule that
     * keeps the first and last cells comes from applyTabs and refreshTabs.
     */
    private static boolean tryHideTab(TextView tv) {
        CharSequence c = tv.getText();
        if (c == null) return false;
        String text = c.toString().trim();
        if (!validTabName(text) || !isBottomTab(tv)) return false;
        View cell = tabCellOf(tv);
        if (cell == null) return false;
        applyTab(cell, text, isLockedTab(normTab(text)), "attach");
        rememberRow(cell);
        return true;
    }
    /**
     * Exact trimmed texts that mark an entry. The entry's parent cell is what gets hidden.
     */
    private static final String[] MINE_ENTRY_TEXTS = {"应用中心", "分享赚钱"};

    /**
     * Returns true whenever the text matches, even if nothing is hidden because the switch is off
     * or the cell is inside the module's card, so callers stop further checks. The length test
     * from 2 to 8 rejects most texts before any comparison.
     */
    private static boolean tryHideMineCell(TextView tv) {
        CharSequence c = tv.getText();
        if (c == null) return false;
        String t = c.toString().trim();
        if (t.length() < 2 || t.length() > 8) return false;
        for (String x : MINE_ENTRY_TEXTS) {
            if (!x.contentEquals(t)) continue;
            ViewParent par = tv.getParent();
            if (par instanceof View) {
                View cell = (View) par;
                if (!inOwnCard(cell) && on(KEY_APP_CENTER)) hide(cell, "mine[" + t + "]");
            }
            return true;
        }
        return false;
    }

    /**
     * Intercepts only setVisibility(VISIBLE) on tagged views. Mine and herald tags are forgotten
     * when their switch is off, so the call goes through. Splash ads and player covers may become
     * visible but stay transparent and untouchable. An ended cover is forced INVISIBLE, and any
     * other tag turns the call into GONE.
     */
    private static void hookVisibility() {
        try {
            // Keeps tagged views from being made visible again by the host.
            XposedBridge.hookAllMethods(View.class, "setVisibility", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    if (sBusy) return;
                    if (!(p.args[0] instanceof Integer) || ((Integer) p.args[0]) != View.VISIBLE) return;
                    View v = (View) p.thisObject;
                    String tag;
                    synchronized (HIDDEN) { tag = HIDDEN.get(v); }
                    if (tag == null) return;
                    if (tag.startsWith("mine") && !on(KEY_APP_CENTER)) {
                        synchronized (HIDDEN) { HIDDEN.remove(v); } return;
                    }
                    if (tag.startsWith("herald") && !on(KEY_NOTICE)) {
                        synchronized (HIDDEN) { HIDDEN.remove(v); } return;
                    }
                    // Uses equals, not startsWith, so a cover retagged "playerCoverEnd" by
                    // watchCoverEnd falls to the next branch and becomes INVISIBLE instead of
                    // staying visible at alpha 0.
                    if (tag.startsWith("splashAd") || tag.equals("playerCover")) {
                        v.setAlpha(0f);
                        eatClicks(v);
                        return;
                    }
                    if (tag.startsWith("playerCoverEnd")) {
                        v.setAlpha(0f);
                        p.args[0] = View.INVISIBLE;
                        return;
                    }
                    if (tag.startsWith("playerBadge")) {
                        v.setAlpha(0f);
                        eatClicks(v);
                        return;
                    }
                    if (tag.startsWith("adStart")) {
                        eatClicks(v);
                        return;
                    }
                    // Any other tag, such as pageAd[...], pauseAd[...], floatGame[...], or mine
                    // and herald tags with their switch on, turns a request to show the view into
                    // GONE.
                    p.args[0] = View.GONE;
                }
            });
            Logx.x("HHK hook View.setVisibility ok");
        } catch (Throwable t) { Logx.e("HHK hook View.setVisibility failed", t); }
    }

    /**
     * Maps each view to the reason it was hidden. It is a synchronized weak map, so detached views
     * can be collected. Iteration must hold the map's lock, as restoreTagged does.
     */
    private static final Map<View, String> HIDDEN =
            Collections.synchronizedMap(new WeakHashMap<View, String>());
    /**
     * Caches resource entry names by id. An empty string marks an id that has no name, so the
     * lookup is not tried again.
     */
    private static final Map<Integer, String> ID_NAMES = new HashMap<Integer, String>();

    /**
     * Resource entry names compared through idName. ID_AD_START_CLASS is the exception: onAttached
     * compares it with a view's simple class name.
     */
    private static final String ID_BT_CONTAINER = "lyt_container";
    private static final String ID_HERALD = "txt_herald";
    private static final String ID_ANNOUNCE_BOX = "mShadowLayout";
    private static final String ID_ANNOUNCE_CONFIRM = "btn_confirm";
    private static final String ID_ANNOUNCE_MSG = "txt_message";
    private static final String ID_TABS = "tabs";
    private static final String ID_SPLASH_AD = "mk";
    private static final String ID_SPLASH_STATUS = "txt_status";
    private static final String ID_SB_JUMP = "sb_jump";
    private static final String ID_AD_DETAIL = "ad_detail";
    private static final String ID_AD_SEARCH = "ad_search";
    private static final String ID_AD_TIP = "ad_tip";
    private static final String ID_AD_TIME = "ad_time";
    private static final String ID_AD_IMG = "mk_img";
    private static final String ID_AD_PAUSE = "lyt_pause";
    private static final String ID_AD_PAUSE_IMG = "pause_img";
    private static final String ID_FLOAT_GAME = "fl_wd";
    private static final String ID_AD_START_CLASS = "XuAdStartView";

    /**
     * SWEPT records lists already seen by filterList, so the item dump runs once per list.
     * NOTIFY_HOOKED records adapter class names whose notify methods are already hooked.
     */
    private static final Map<Object, Boolean> SWEPT =
            Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    private static final Map<String, Boolean> NOTIFY_HOOKED = new HashMap<String, Boolean>();

    /**
     * Method names that can show up in the stack when a splash activity starts the main activity
     * but are not a skip routine. learnSkip refuses to record them.
     */
    private static final List<String> SKIP_BLACKLIST = Arrays.asList(
            "onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy",
            "onKeyDown", "onKeyUp", "onBackPressed", "onNewIntent", "initialize");
    /**
     * Fallback names that callSplashSkip tries after any learned one. sLearnedSkip and sLearnedPkg
     * cache the persisted learned name for one package. sNoSkipMethod stops further reflection
     * attempts until learnSkip clears it.
     */
    private static final String[] SPLASH_SKIP_METHODS = {"s6F"};
    private static final String KEY_SPLASH_SKIP = "splash_skip_";
    private static volatile String sLearnedSkip;
    private static volatile String sLearnedPkg;
    private static boolean sNoSkipMethod;

    private static final Map<Activity, Boolean> SPLASH_WATCHED = new WeakHashMap<Activity, Boolean>();

    private static final Map<View, Boolean> COVER_WATCHED = new WeakHashMap<View, Boolean>();

    /**
     * Returns true for every event, so the touch is consumed before the view's own touch and click
     * handling sees it.
     */
    private static final View.OnTouchListener EAT_TOUCH = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent e) { return true; }
    };

    /**
     * Checks run in a fixed order: class-name rules, then text rules for TextViews, then
     * resource-id rules. Each branch returns, so a view gets at most one treatment. Views with no
     * id, or with an id that has no resource name, stop before the id rules.
     */
    private static void onAttached(View v) {
        String cn = v.getClass().getSimpleName();
        if (cn.startsWith("Marketing")) {
            hide(v, "pageAd[" + cn + "]");
            return;
        }
        if (ID_AD_START_CLASS.equals(cn)) {
            // Tagged directly rather than through hide, so the view stays visible. The tag only
            // steers the setVisibility and setOnClickListener hooks.
            if (HIDDEN.put(v, "adStart") == null) Logx.i("HHK HIDE adStartView (eat touch only)");
            eatClicks(v);
            return;
        }

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (tryHideMineCell(tv)) return;
            if (tryHideTab(tv)) return;

        }
        int id = v.getId();
        if (id == View.NO_ID) return;
        String name = idName(v, id);
        if (name == null) return;
        if (ID_AD_SEARCH.equals(name) || ID_AD_DETAIL.equals(name)) {
            hide(v, "pageAd[" + name + "]");
            return;
        }
        // The splash ad stays in the layout but becomes transparent and untouchable, unlike hide,
        // which sets it GONE.
        if (ID_SPLASH_AD.equals(name)) {
            muteSplashAd(v);
            return;
        }
        // The herald view is hidden together with its parent when that parent is an unnamed
        // wrapper holding only this view.
        if (ID_HERALD.equals(name)) {
            if (on(KEY_NOTICE)) hideWithParentRow(v, "herald");
            return;
        }
        // The attach of the confirm button is the trigger. blockAnnouncement acts only if the full
        // box, confirm and message set is present in the same window.
        if (ID_ANNOUNCE_CONFIRM.equals(name)) {
            if (on(KEY_NOTICE)) blockAnnouncement(v);
            return;
        }
        // The player cover stays laid out but transparent, and watchCoverEnd releases it after the
        // ad ends.
        if (ID_AD_IMG.equals(name)) {
            muteAdImage(v);
            return;
        }
        if (ID_AD_TIP.equals(name) || ID_AD_TIME.equals(name)) {
            muteBadge(v);
            return;
        }
        if (ID_AD_PAUSE.equals(name) || ID_AD_PAUSE_IMG.equals(name)) {
            hide(v, "pauseAd[" + name + "]");
            return;
        }
        if (ID_FLOAT_GAME.equals(name)) {
            hide(v, "floatGame[" + name + "]");
            return;
        }
    }

    /**
     * Polls every 100 ms on the main thread. Runs with n from 0 to 100 continue, so polling gives
     * up after 101 runs, about ten seconds. While the splash ad view exists, it is muted each run,
     * and from the fifth run (about 400 ms in) the reflective skip is tried. After that it looks
     * for a clickable view carrying the skip text. When no ad view exists, any skip button found
     * is clicked and polling ends.
     */
    private static void handleSplashAd(final Activity a) {
        synchronized (SPLASH_WATCHED) { if (SPLASH_WATCHED.put(a, Boolean.TRUE) != null) return; }
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            private int n;
            private boolean jumped;
            @Override public void run() {
                try {
                    if (n++ > 100) return;
                    // A finishing or destroyed activity ends the poll without another post.
                    if (a.isFinishing() || a.isDestroyed()) return;
                    View d = a.getWindow() == null ? null : a.getWindow().getDecorView();
                    if (d == null) { h.postDelayed(this, 100); return; }
                    View ad = findByIdName(d, ID_SPLASH_AD);
                    if (ad != null) {
                        muteSplashAd(ad);
                        if (!jumped && n >= 5) {
                            String m = callSplashSkip(a);
                            if (m != null) {
                                jumped = true;
                                Logx.i("HHK splash skip fast (" + m + ")");
                                return;
                            }
                        }
                        View sk = findSkipButton(d, 0);
                        if (sk != null && sk.performClick()) {
                            Logx.i("HHK splash skip (" + sk.getClass().getSimpleName() + ")");
                            return;
                        }
                        // The ad is present but nothing could be skipped yet, so the poll is
                        // posted again.
                        h.postDelayed(this, 100); return;
                    }
                    View skip = findSkipButton(d, 0);
                    if (skip != null) { skip.performClick(); Logx.i("HHK splash auto-skip (" + skip.getClass().getSimpleName() + ")"); return; }
                } catch (Throwable ig) {}
                // Also reached after an exception, so a failed run does not end polling.
                h.postDelayed(this, 100);
            }
        }, 0);
    }

    // Invokes the splash activity's own no-arg skip method (learned or known) via reflection.
    private static String callSplashSkip(Activity a) {
        // Tries the learned name first, then each fallback not already in the list.
        // getDeclaredMethod searches only the activity's own class, not its superclasses. If
        // invoke throws, the method still counts as existing, and the next name is tried. Returns
        // the name that ran without an exception, or null.
        if (sNoSkipMethod) return null;
        List<String> names = new ArrayList<String>(2);
        String learned = learnedSkip(a);
        if (learned != null) names.add(learned);
        for (String m : SPLASH_SKIP_METHODS) if (!names.contains(m)) names.add(m);
        boolean allIllegal = true;
        for (String name : names) {
            try {
                java.lang.reflect.Method mt = a.getClass().getDeclaredMethod(name);
                if (mt.getParameterTypes().length != 0) continue;
                allIllegal = false;
                mt.setAccessible(true);
                mt.invoke(a);
                return name;
            } catch (NoSuchMethodException miss) {
                // A learned name that no longer exists on the class is removed from memory and
                // from prefs, so it is not tried again.
                if (name.equals(learned)) forgetSkip(a);
            } catch (Throwable t) {
                allIllegal = false;
            }
        }
        // Example: no learned name, and no no-arg method under any fallback name. allIllegal stays
        // true, so sNoSkipMethod is set, and later calls return null at once until learnSkip
        // records a name.
        if (allIllegal) sNoSkipMethod = true;
        return null;
    }

    // Learns which splash method starts the main activity by inspecting the call stack.
    private static void hookSplashJump() {
        // Fires before startActivity or startActivityForResult only when a Splash activity starts
        // a component whose class name contains "Main". It walks the stack from the innermost
        // frame and records the first frame belonging to the splash class. It returns after that
        // frame even when learnSkip rejects it, so outer splash methods are never considered.
        XC_MethodHook hook = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                try {
                    Activity a = (Activity) p.thisObject;
                    String cls = a.getClass().getSimpleName();
                    if (!cls.contains("Splash")) return;
                    Object arg = p.args.length > 0 ? p.args[0] : null;
                    if (!(arg instanceof Intent)) return;
                    ComponentName cn = ((Intent) arg).getComponent();
                    // An intent with no explicit component gives an empty target, which fails the
                    // "Main" test.
                    String target = cn == null ? "" : String.valueOf(cn.getClassName());
                    if (!target.contains("Main")) return;
                    String own = a.getClass().getName();
                    for (StackTraceElement el : new Throwable().getStackTrace()) {
                        if (own.equals(el.getClassName())) {
                            learnSkip(a, el.getMethodName());
                            return;
                        }
                    }
                } catch (Throwable ig) {}
            }
        };
        try {
            XposedBridge.hookAllMethods(Activity.class, "startActivity", hook);
            XposedBridge.hookAllMethods(Activity.class, "startActivityForResult", hook);
            Logx.x("HHK hook splash jump ok");
        } catch (Throwable t) { Logx.e("HHK hook splash jump failed", t); }
    }

    /**
     * Ignores blacklisted and empty names, and does nothing if the name and package match the
     * cache. Otherwise it updates the cache, clears sNoSkipMethod so reflection is tried again,
     * and stores the name under a key that includes the package, with an asynchronous apply.
     */
    private static void learnSkip(Activity a, String m) {
        if (m == null || m.isEmpty() || SKIP_BLACKLIST.contains(m)) return;
        String pkg = a.getPackageName();
        if (m.equals(sLearnedSkip) && pkg.equals(sLearnedPkg)) return;
        sLearnedSkip = m; sLearnedPkg = pkg; sNoSkipMethod = false;
        SharedPreferences p = pref();
        if (p != null) p.edit().putString(KEY_SPLASH_SKIP + pkg, m).apply();
        Logx.i("HHK splash skip learned: " + m);
    }

    /**
     * The in-memory value is used only when it belongs to the same package. Otherwise the stored
     * value is read and cached, including a null result.
     */
    private static String learnedSkip(Activity a) {
        String pkg = a.getPackageName();
        if (sLearnedSkip != null && pkg.equals(sLearnedPkg)) return sLearnedSkip;
        SharedPreferences p = pref();
        String m = p == null ? null : p.getString(KEY_SPLASH_SKIP + pkg, null);
        sLearnedSkip = m; sLearnedPkg = pkg; return m;
    }

    /**
     * Clears both the cache and the stored key, so the next learnedSkip call finds nothing.
     */
    private static void forgetSkip(Activity a) {
        sLearnedSkip = null; sLearnedPkg = null;
        SharedPreferences p = pref();
        if (p != null) p.edit().remove(KEY_SPLASH_SKIP + a.getPackageName()).apply();
    }

    /**
     * handleSplashAd calls this on every poll, so it is idempotent. setAlpha is skipped when the
     * view is already about transparent, and the log line is written only the first time the view
     * is tagged.
     */
    private static void muteSplashAd(View v) {
        boolean first = HIDDEN.put(v, "splashAd") == null;
        if (v.getAlpha() > 0.01f) v.setAlpha(0f);
        eatClicks(v);
        if (first) Logx.i("HHK HIDE splashAd (alpha=0 + eat touch)");
    }

    /**
     * Works like muteSplashAd, and also starts watchCoverEnd, which runs at most once per cover
     * view.
     */
    private static void muteAdImage(View v) {
        boolean first = HIDDEN.put(v, "playerCover") == null;
        if (v.getAlpha() > 0.01f) v.setAlpha(0f);
        eatClicks(v);
        if (first) Logx.i("HHK HIDE playerAd cover (alpha=0 + eat touch)");
        watchCoverEnd(v);
    }

    /**
     * The badge stays visible in layout, but is transparent and untouchable.
     */
    private static void muteBadge(View v) {
        if (HIDDEN.put(v, "playerBadge") == null) Logx.i("HHK HIDE playerAd badge (alpha=0)");
        v.setAlpha(0f);
        eatClicks(v);
    }

    // Polls the player: clicks skip while the ad runs, then releases the cover once the ad is gone.
    private static void watchCoverEnd(final View cover) {
        // Polls every 300 ms after a 200 ms start. Runs with n from 0 to 600 continue, which is
        // roughly three minutes. The ad counts as showing while its time or tip view is shown, and
        // the skip button is clicked at most once. After the ad has been seen and then disappears,
        // the cover is released. If the ad is never seen, the cover stays muted until polling
        // stops.
        synchronized (COVER_WATCHED) { if (COVER_WATCHED.put(cover, Boolean.TRUE) != null) return; }
        final Handler h = new Handler(Looper.getMainLooper());
        // Captured at the start, so lookups can go on from the window root if the cover itself is
        // detached while that root stays attached.
        final View cachedRoot = cover.getRootView();
        h.postDelayed(new Runnable() {
            private int n;
            private boolean seenAd;
            private boolean skipped;
            @Override public void run() {
                if (n++ > 600) return;
                try {
                    View root = cover.isAttachedToWindow() ? cover.getRootView() : cachedRoot;
                    // A detached root ends the poll without posting again.
                    if (root == null || !root.isAttachedToWindow()) return;
                    View adV = findByIdName(root, ID_AD_TIME);
                    View tip = findByIdName(root, ID_AD_TIP);
                    boolean adShown = (adV != null && adV.isShown()) || (tip != null && tip.isShown());
                    if (adShown) {
                        seenAd = true;
                        if (!skipped) {
                            try {
                                View sk = findByIdName(root, ID_SB_JUMP);
                                // hasOnClickListeners filters out a button that has not been wired
                                // yet. performClick returns true only when a listener actually
                                // ran.
                                if (sk != null && sk.hasOnClickListeners() && sk.performClick()) {
                                    skipped = true;
                                    Logx.i("HHK playerAd skip clicked (" + sk.getClass().getSimpleName() + ")");
                                }
                            } catch (Throwable ik) { Logx.e("HHK playerAd skip failed", ik); }
                        }
                    } else if (seenAd) {
                        // Removing EAT_TOUCH lets touches reach the view again. The tag must
                        // change to "playerCoverEnd" so later setVisibility(VISIBLE) calls are
                        // turned into INVISIBLE. The INVISIBLE call itself passes because the hook
                        // only intercepts VISIBLE.
                        cover.setOnTouchListener(null);
                        cover.setVisibility(View.INVISIBLE);
                        HIDDEN.put(cover, "playerCoverEnd");
                        Logx.i("HHK playerAd cover ended -> INVISIBLE, touch restored");
                        return;
                    }
                } catch (Throwable t) { Logx.e("HHK playerAd watch failed", t); }
                h.postDelayed(this, 300);
            }
        }, 200);
    }

    /**
     * setOnClickListener is called with null, which the click hook lets through. Because
     * View.setOnClickListener also marks the view clickable, setClickable(false) has to come after
     * it. EAT_TOUCH then consumes any touch that still arrives.
     */
    private static void eatClicks(View v) {
        if (v.hasOnClickListeners()) v.setOnClickListener(null);
        v.setLongClickable(false);
        v.setClickable(false);
        v.setFocusable(false);
        v.setOnTouchListener(EAT_TOUCH);
    }

    /**
     * Depth-first, parents before children, down to depth 30. Returns the first clickable view
     * whose content description, or text for a TextView, contains the skip text.
     */
    private static View findSkipButton(View v, int depth) {
        if (v == null || depth > 30) return null;
        CharSequence cd = v.getContentDescription();
        if (cd != null && cd.toString().contains("跳过") && v.isClickable()) return v;
        if (v instanceof TextView) {
            CharSequence tc = ((TextView) v).getText();
            if (tc != null && tc.toString().contains("跳过") && v.isClickable()) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View r = findSkipButton(vg.getChildAt(i), depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * The parent is hidden too, with ":row" added to the reason, only when it has exactly one
     * child and no id, so shared containers are left alone.
     */
    private static void hideWithParentRow(View v, String reason) {
        hide(v, reason);
        ViewParent p = v.getParent();
        if (p instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) p;
            if (vg.getChildCount() == 1 && vg.getId() == View.NO_ID) hide(vg, reason + ":row");
        }
    }

    /**
     * The tag is recorded even when the view is already GONE, so the setVisibility hook blocks any
     * later attempt to show it. The log line is written only when the visibility actually changes.
     */
    private static void hide(View v, String reason) {
        if (v == null) return;
        HIDDEN.put(v, reason == null ? "" : reason);
        if (v.getVisibility() != View.GONE) {
            v.setVisibility(View.GONE);
            Logx.i("HHK HIDE " + reason + " (" + v.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Matching views are collected while holding the map's lock, then shown outside it. Each tag
     * is removed before setVisibility(VISIBLE), so the visibility hook finds no tag and lets the
     * call through.
     */
    private static void restoreTagged(String prefix) {
        List<View> restore = new ArrayList<View>();
        synchronized (HIDDEN) {
            for (Map.Entry<View, String> en : HIDDEN.entrySet()) {
                String r = en.getValue();
                if (r != null && r.startsWith(prefix)) restore.add(en.getKey());
            }
        }
        for (View v : restore) {
            HIDDEN.remove(v);
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
                Logx.i("HHK SHOW " + prefix + " (" + v.getClass().getSimpleName() + ")");
            }
        }
    }

    private static void sweepWindow(Activity a) {
        if (a.isFinishing()) return;
        View d = a.getWindow() == null ? null : a.getWindow().getDecorView();
        if (d == null) return;
        sweepDecor(d);
    }

    /**
     * Each switchable item is either hidden or restored, so turning a switch off undoes earlier
     * hiding. Page ads and the tab settings are applied no matter what the switches say.
     */
    private static void sweepDecor(View d) {
        if (on(KEY_NOTICE)) {
            View tv = findByIdName(d, ID_HERALD);
            if (tv != null) hideWithParentRow(tv, "herald:resume");
        } else {
            restoreTagged("herald");
        }
        if (on(KEY_APP_CENTER)) hideMineEntries(d); else restoreTagged("mine");
        applyTabs(d);
        hidePageAd(d, ID_AD_SEARCH);
        hidePageAd(d, ID_AD_DETAIL);
    }

    private static void hidePageAd(View d, String idName) {
        View v = findByIdName(d, idName);
        if (v != null) hide(v, "pageAd[" + idName + "]");
    }

    /**
     * Logs each AdapterView found down to depth 40, with its id name, adapter class, count, and
     * the class and text of its first four items.
     */
    private static void probeAdapterViews(View v, int depth) {
        if (v == null || depth > 40) return;

        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> g = (android.widget.AdapterView<?>) v;
            android.widget.Adapter a = g.getAdapter();
            StringBuilder sb = new StringBuilder("HHK GRID ")
                    .append(v.getClass().getSimpleName())
                    .append(" id=").append(idName(v, v.getId()))
                    .append(" adapter=").append(a == null ? "null" : a.getClass().getName())
                    .append(" count=").append(g.getCount());
            for (int i = 0; i < 4 && a != null && i < a.getCount(); i++) {
                sb.append(" #").append(i).append('=').append(shortName(a.getItem(i)));
                sb.append('(').append(cut(String.valueOf(a.getItem(i)), 60)).append(')');
            }
            Logx.i(sb.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) probeAdapterViews(vg.getChildAt(i), depth + 1);
        }
    }

    private static void hideMineEntries(View d) {
        for (String t : MINE_ENTRY_TEXTS) hideCellsWithText(d, t, 0);
    }

    /**
     * Depth-first down to depth 40. On an exact trimmed match, the TextView's parent cell is
     * hidden unless it lies inside the module's own card, and that branch stops there.
     */
    private static void hideCellsWithText(View v, String text, int depth) {
        if (v == null || depth > 40) return;
        if (v instanceof TextView) {
            CharSequence c = ((TextView) v).getText();
            if (c != null && text.contentEquals(c.toString().trim())) {
                ViewParent p = v.getParent();
                if (p instanceof View) {
                    View cell = (View) p;
                    if (!inOwnCard(cell)) hide(cell, "mine[" + text + "]");
                }
                return;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) hideCellsWithText(vg.getChildAt(i), text, depth + 1);
        }
    }

    static boolean isLockedTab(String name) {
        for (String t : TAB_LOCKED) if (t.equals(name)) return true;
        return false;
    }

    // A tab name is 1-5 CJK ideographs.
    static boolean validTabName(String t) {
        // The range U+4E00 to U+9FFF is the CJK Unified Ideographs block, so digits, Latin
        // letters, spaces or badge counts make the name invalid. Callers trim before calling.
        // Example: a two-ideograph name passes, and the same name followed by a digit fails.
        if (t == null) return false;
        int n = t.length();
        if (n < 1 || n > 5) return false;
        for (int i = 0; i < n; i++) {
            char c = t.charAt(i);
            if (c < '\u4e00' || c > '\u9fff') return false;
        }
        return true;
    }

    static String normTab(String name) {
        if (name == null) return null;
        for (String[] a : TAB_ALIAS) if (a[0].equals(name)) return a[1];
        return name;
    }

    /**
     * True when the view's top edge lies below two thirds of the display height. Example: on a
     * 2400 px tall display the threshold is 1600, so a bar whose top is at y=2250 qualifies.
     */
    private static boolean isBottomBar(View v) {
        if (v == null) return false;
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        int h = v.getResources().getDisplayMetrics().heightPixels;
        return xy[1] > h * 2 / 3;
    }

    /**
     * Out of all views named "tabs" whose top edge is in the lower third, picks the lowest. Only a
     * strictly larger y replaces the current pick, so the earlier one in tree order wins a tie.
     */
    private static View findTabsBar(View d) {
        List<View> anchors = new ArrayList<View>();
        collectByIdName(d, ID_TABS, anchors, 0);
        View best = null;
        int bestY = -1;
        for (View b : anchors) {
            int[] xy = new int[2];
            b.getLocationOnScreen(xy);
            int h = b.getResources().getDisplayMetrics().heightPixels;
            if (xy[1] > h * 2 / 3 && xy[1] > bestY) { best = b; bestY = xy[1]; }
        }
        return best;
    }

    private static void collectByIdName(View v, String name, List<View> out, int depth) {
        if (v == null || depth > 60) return;
        if (v.getId() != View.NO_ID && name.equals(idName(v, v.getId()))) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) collectByIdName(vg.getChildAt(i), name, out, depth + 1);
        }
    }

    /**
     * Walks up at most six ancestors, starting from the parent. The first ancestor named "tabs"
     * decides the result by its screen position. Reaching a non-View parent, or six levels without
     * a match, gives false.
     */
    private static boolean isBottomTab(View tn) {
        View cur = tn;
        for (int i = 0; i < 6; i++) {
            ViewParent p = cur.getParent();
            if (!(p instanceof View)) return false;
            View pv = (View) p;
            if (ID_TABS.equals(idName(pv, pv.getId()))) return isBottomBar(pv);
            cur = pv;
        }
        return false;
    }

    /**
     * The tab cell is the text's direct parent, and the "tabs" view must be among that cell's six
     * nearest ancestors.
     */
    private static View tabCellOf(TextView tn) {
        ViewParent p = tn.getParent();
        if (!(p instanceof View)) return null;
        View cell = (View) p;
        return isBottomTab(cell) ? cell : null;
    }

    /**
     * Takes the first ViewGroup child of the "tabs" view as the row holding the tab cells.
     */
    private static ViewGroup tabRowOf(View cell) {
        if (!(cell instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) cell;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ViewGroup) return (ViewGroup) c;
        }
        return null;
    }

    private static String tabNameOf(View cell) {
        TextView tn = firstName(cell, 0);
        if (tn == null) return null;
        CharSequence c = tn.getText();
        return c == null ? null : c.toString().trim();
    }

    /**
     * Depth-first down to depth 4. Returns the first TextView whose trimmed text is a valid tab
     * name. A TextView with other text ends only its own branch, and the search goes on with its
     * siblings.
     */
    private static TextView firstName(View v, int depth) {
        if (v == null || depth > 4) return null;
        if (v instanceof TextView) {
            CharSequence c = ((TextView) v).getText();
            return (c != null && validTabName(c.toString().trim())) ? (TextView) v : null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView r = firstName(g.getChildAt(i), depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * cells and names stay aligned by index. Cells without a name are skipped. A GONE cell is kept
     * only if this module hid it, so it can be shown again when the setting changes. Cells the
     * host itself hid are left out.
     */
    private static void collectTabs(ViewGroup row, List<View> cells, List<String> names) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            String n = tabNameOf(c);
            if (n == null) continue;
            if (c.getVisibility() == View.GONE && !TAB_GONE_BY_US.containsKey(c)) continue;
            cells.add(c); names.add(n);
        }
    }

    /**
     * Tab cells this module set to GONE, kept so collectTabs can tell them apart from cells the
     * host removed.
     */
    private static final Map<View, Boolean> TAB_GONE_BY_US =
            Collections.synchronizedMap(new WeakHashMap<View, Boolean>());
    /**
     * Replaced with a new list on each read, never modified in place. It is empty until a tab row
     * has been read.
     */
    private static volatile List<String> sTabNames = new ArrayList<String>();

    /**
     * Returns a fresh copy of TAB_NAMES until a real row has been read, then returns the last list
     * read from the screen.
     */
    static List<String> tabNamesNow() {
        List<String> l = sTabNames;
        if (l != null && !l.isEmpty()) return l;
        List<String> d = new ArrayList<String>();
        Collections.addAll(d, TAB_NAMES);
        return d;
    }

    /**
     * Rows already given equal widths. relayoutTabs keeps adjusting them even after every tab is
     * visible again, so the fixed widths it set follow the new count.
     */
    private static final Map<ViewGroup, Boolean> TAB_REFLOW =
            new WeakHashMap<ViewGroup, Boolean>();

    /**
     * Finds the lowest "tabs" bar and its row, and stores the decor for applySetting and the row
     * for refreshTabs. The first-run defaults are seeded before the hide setting is applied, so
     * they take effect in the same pass. The first, last and locked cells are always kept visible.
     */
    static void applyTabs(View d) {
        View anchor = findTabsBar(d);
        if (anchor == null) return;
        sDecor = new WeakReference<View>(d);
        ViewGroup row = tabRowOf(anchor);
        if (row == null) return;
        List<View> cells = new ArrayList<View>();
        List<String> names = new ArrayList<String>();
        collectTabs(row, cells, names);
        if (names.isEmpty()) return;
        sTabRow = new WeakReference<ViewGroup>(row);
        if (!names.equals(sTabNames)) {
            sTabNames = names;
            Logx.i("HHK TAB list " + names);
        }
        ensureDefaultTab(names);
        ensureDefaultGame(names);
        View first = null, hiddenSelected = null;
        for (int i = 0; i < cells.size(); i++) {
            View c = cells.get(i);
            String n = names.get(i);
            if (i == 0) first = c;
            int vis = applyTab(c, n,
                    isLockedTab(normTab(n)) || i == 0 || i == cells.size() - 1, "window");
            if (vis == View.GONE && c.isSelected()) hiddenSelected = c;
        }
        // A hidden tab was selected: switch back to the first tab.
        if (hiddenSelected != null && first != null && first != hiddenSelected && clickCell(first)) {
            Logx.i("HHK TAB back to " + names.get(0));
        }
        relayoutTabs(first);
    }

    /**
     * The flag is written even when nothing is added, so the seeding runs once. It waits, without
     * setting the flag, until at least two tabs exist and the first one is TAB_NAMES[0]. The
     * default is written only if the hidden list is empty, so earlier user choices stay.
     */
    private static void ensureDefaultTab(List<String> names) {
        SharedPreferences p = pref();
        if (p == null || p.getBoolean(KEY_DEFAULT_TAB, false)) return;
        if (names.size() < 2 || !TAB_NAMES[0].equals(names.get(0))) return;
        String want = null;
        for (String pref : TAB_DEFAULT_HIDDEN) {
            String np = normTab(pref);
            for (String n : names) if (np.equals(normTab(n))) { want = n; break; }
            if (want != null) break;
        }
        SharedPreferences.Editor ed = p.edit().putBoolean(KEY_DEFAULT_TAB, true);
        String cur = p.getString(KEY_TAB_HIDDEN, null);
        if ((cur == null || cur.isEmpty()) && want != null) {
            ed.putString(KEY_TAB_HIDDEN, normTab(want));
            Logx.i("HHK defaults tab=" + want);
        }
        ed.apply();
    }

    /**
     * Waits until a tab that normalizes to TAB_GAME appears; until then the flag stays unset and
     * later passes try again. The name is then appended to the hidden list unless already there.
     * Example: a stored "X" becomes "X," plus the name, and an empty value becomes just the name.
     */
    private static void ensureDefaultGame(List<String> names) {
        SharedPreferences p = pref();
        if (p == null || p.getBoolean(KEY_DEFAULT_GAME, false)) return;
        String gameName = null;
        for (String n : names) if (TAB_GAME.equals(normTab(n))) { gameName = n; break; }
        if (gameName == null) return;
        String np = normTab(gameName);
        boolean already = false;
        String cur = p.getString(KEY_TAB_HIDDEN, "");
        if (cur != null) for (String t : cur.split(",")) if (np.equals(t.trim())) { already = true; break; }
        SharedPreferences.Editor ed = p.edit().putBoolean(KEY_DEFAULT_GAME, true);
        if (!already) {
            ed.putString(KEY_TAB_HIDDEN, (cur == null || cur.trim().isEmpty()) ? np : cur.trim() + "," + np);
            Logx.i("HHK defaults tab+=" + np);
        }
        ed.apply();
    }

    // Splits the row width evenly among the visible tabs once any tab has been hidden.
    private static void relayoutTabs(View first) {
        // Counts VISIBLE children of the whole row, not just named cells. Nothing changes when no
        // child is visible, when the row has not been measured, or when every child is visible and
        // the row was never reflowed, so untouched rows keep the host layout. Example: width 1080
        // with 3 visible cells gives 360 px each and weight 0. With 1000 px, each gets 333 and 1
        // px is left over.
        if (first == null) return;
        ViewParent pr = first.getParent();
        if (!(pr instanceof ViewGroup)) return;
        ViewGroup row = (ViewGroup) pr;
        int total = row.getChildCount(), visible = 0;
        for (int i = 0; i < total; i++) if (row.getChildAt(i).getVisibility() == View.VISIBLE) visible++;
        boolean neverReflowed;
        synchronized (TAB_REFLOW) { neverReflowed = !TAB_REFLOW.containsKey(row); }
        int w = row.getWidth();
        if (visible == 0 || w <= 0 || (visible == total && neverReflowed)) return;
        int cw = w / visible;
        boolean changed = false;
        for (int i = 0; i < total; i++) {
            View c = row.getChildAt(i);
            if (c.getVisibility() != View.VISIBLE) continue;
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            if (lp == null) continue;
            if (lp.width != cw || (lp instanceof LinearLayout.LayoutParams
                    && ((LinearLayout.LayoutParams) lp).weight != 0f)) {
                lp.width = cw;
                if (lp instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) lp).weight = 0f;
                c.setLayoutParams(lp);
                changed = true;
            }
        }
        synchronized (TAB_REFLOW) { TAB_REFLOW.put(row, Boolean.TRUE); }
        if (changed) Logx.i("HHK TAB 均分 " + cw + "px x" + visible);
    }

    /**
     * Tries the view itself, then its children depth-first. performClick returns true only when a
     * click listener ran, so the first view with a listener wins.
     */
    private static boolean clickCell(View c) {
        if (c == null) return false;
        if (c.getVisibility() == View.VISIBLE && c.performClick()) return true;
        if (c instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) c;
            for (int i = 0; i < g.getChildCount(); i++) if (clickCell(g.getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Returns the visibility it applied. The row is remembered for refreshTabs, and cells made
     * GONE are marked in TAB_GONE_BY_US. An invalid name returns VISIBLE without touching the
     * cell.
     */
    private static int applyTab(View cell, String name, boolean keepLocked, String reason) {
        if (cell == null || !validTabName(name)) return View.VISIBLE;
        rememberRow(cell);
        int vis = (!keepLocked && hiddenTabs().contains(normTab(name))) ? View.GONE : View.VISIBLE;
        if (vis == View.GONE) TAB_GONE_BY_US.put(cell, Boolean.TRUE); else TAB_GONE_BY_US.remove(cell);
        if (cell.getVisibility() != vis) {
            cell.setVisibility(vis);
            Logx.i("HHK TAB " + name + " -> " + (vis == View.GONE ? "GONE" : "VISIBLE") + " (" + reason + ")");
        }
        return vis;
    }

    private static void rememberRow(View cell) {
        ViewParent p = cell.getParent();
        if (p instanceof ViewGroup) sTabRow = new WeakReference<ViewGroup>((ViewGroup) p);
    }

    /**
     * The last tab row seen, held weakly. It is set by applyTabs, by rememberRow and by
     * tryHideTab.
     */
    private static volatile WeakReference<ViewGroup> sTabRow = new WeakReference<ViewGroup>(null);
    /**
     * Applies the same first, last and locked rule as applyTabs, but to the stored row, without
     * searching the window. It does not seed defaults or move the selection away from a hidden
     * tab.
     */
    static void refreshTabs() {
        ViewGroup row = sTabRow.get();
        if (row == null) return;
        List<View> cells = new ArrayList<View>();
        List<String> names = new ArrayList<String>();
        collectTabs(row, cells, names);
        if (names.isEmpty()) return;
        sTabNames = names;
        View first = null;
        for (int i = 0; i < cells.size(); i++) {
            if (i == 0) first = cells.get(i);
            applyTab(cells.get(i), names.get(i), isLockedTab(normTab(names.get(i))) || i == 0 || i == cells.size() - 1, "setting");
        }
        relayoutTabs(first);
    }

    /**
     * Runs on the caller's thread and then once more 300 ms later on the main looper, to catch
     * views the host rebuilds right after the change.
     */
    static void onSettingChanged(String key) {
        applySetting();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { applySetting(); }
        }, 300);
        Logx.i("HHK setting applied " + key);
    }

    /**
     * Re-sweeps the last decor stored by applyTabs and every adapter seen so far. The adapter keys
     * are copied while holding the lock and swept outside it.
     */
    private static void applySetting() {
        View d = sDecor.get();
        if (d != null) {
            try { sweepDecor(d); } catch (Throwable t) { Logx.e("HHK setting apply view failed", t); }
        }
        List<Object> as;
        synchronized (ADAPTERS) { as = new ArrayList<Object>(ADAPTERS.keySet()); }
        for (Object o : as) {
            try { sweepAdapter(o); } catch (Throwable ig) {}
        }
    }

    /**
     * Missing prefs or an empty value give an empty set. Entries are trimmed, and empty, invalid
     * or locked names are dropped. Example: " A, ,B" gives {A, B} when both are valid tab names.
     */
    static Set<String> hiddenTabs() {
        Set<String> s = new HashSet<String>();
        SharedPreferences p = pref();
        String raw = p == null ? null : p.getString(KEY_TAB_HIDDEN, "");
        if (raw == null || raw.isEmpty()) return s;
        for (String t : raw.split(",")) {
            t = t.trim();
            if (!t.isEmpty() && validTabName(t) && !isLockedTab(normTab(t))) s.add(normTab(t));
        }
        return s;
    }

    /**
     * Drops nulls, invalid names, locked names and duplicates, and keeps the first-seen order. An
     * empty result is stored as an empty string, which hiddenTabs reads as an empty set.
     */
    static void setHiddenTabs(Collection<String> names) {
        List<String> clean = new ArrayList<String>();
        for (String s : names) {
            if (s == null) continue;
            s = normTab(s.trim());
            if (!validTabName(s) || isLockedTab(s) || clean.contains(s)) continue;
            clean.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : clean) { if (sb.length() > 0) sb.append(','); sb.append(s); }
        SharedPreferences p = pref();
        if (p != null) p.edit().putString(KEY_TAB_HIDDEN, sb.toString()).apply();
        Logx.i("HHK setting tabs=" + (sb.length() == 0 ? "(none)" : sb));
    }

    private static boolean inOwnCard(View v) {
        for (int i = 0; i < 8 && v != null; i++) {
            // A view within eight levels below the module's card, or the card itself, is never
            // hidden.
            if (HhkSetting.TAG_CARD.equals(v.getTag())) return true;
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Packages whose objects have their url field checked by dataUrl. PROMO_CLASSES lists exact
     * class names that isPromo always treats as promotions.
     */
    private static final String[] DATA_PREFIX = {
            "com.salmon.film.", "com.c.data.", "com.c.marketing."
    };
    private static final String[] PROMO_CLASSES = {
            "com.c.data.AppMkVideoItem", "com.c.data.AppMkItem", "com.c.data.AppCenterItem",
            "com.c.data.AppItem", "com.c.data.GameTip"
    };
    /**
     * ADAPTERS weakly holds every adapter that sweepAdapter has seen, for applySetting. DAILY_GONE
     * compares lists by identity because a List's equals and hashCode depend on its content, which
     * filterList changes.
     */
    private static final Map<Object, Boolean> ADAPTERS = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    private static final Map<List<?>, DailyGone> DAILY_GONE = Collections.synchronizedMap(new IdentityHashMap<List<?>, DailyGone>());
    private static final String TEXT_DAILY = "每日推荐";

    // Daily sections removed from a list, with their places among the items that stay, so they can
    // be put back.
    private static final class DailyGone {
        /**
         * Each entry is {Integer index, item}. afterSize is the list size right after filtering.
         * restoreDaily reinserts only while the size is unchanged, so the saved indices still line
         * up.
         */
        final List<Object[]> items = new ArrayList<Object[]>();
        final int afterSize;
        DailyGone(int n) { afterSize = n; }
    }
    /**
     * Decor of the window whose tab bar applyTabs last handled. It is held weakly and re-swept by
     * applySetting.
     */
    private static WeakReference<View> sDecor = new WeakReference<View>(null);

    /**
     * Notify method names that hookNotify hooks on RecyclerView adapters.
     */
    private static final String[] NOTIFY_NAMES = {
            "notifyDataSetChanged", "notifyItemInserted", "notifyItemRangeInserted",
            "notifyItemRemoved", "notifyItemRangeRemoved", "notifyItemMoved",
            "notifyItemChanged", "notifyItemRangeChanged"
    };

    /**
     * ListView and GridView adapters are swept when set, and again at 300 and 1500 ms for data
     * loaded later. BaseAdapter refreshes trigger a sweep each time. RecyclerView is looked up in
     * the host class loader, and each of its adapter classes gets its notify methods hooked once.
     */
    private static void hookAdapters(ClassLoader cl) {
        try {
            XposedBridge.hookAllMethods(AbsListView.class, "setAdapter", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    Object a = p.args[0];
                    sweepNow(a);
                    sweepLater(a, 300);
                    sweepLater(a, 1500);
                }
            });
            XposedBridge.hookAllMethods(BaseAdapter.class, "notifyDataSetChanged", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) { sweepNow(p.thisObject); }
            });
            sAdapterOk = true;
            Logx.x("HHK hook AbsListView.setAdapter / BaseAdapter.notify ok");
        } catch (Throwable t) { Logx.e("HHK hook adapters failed", t); }

        try {
            Class<?> rv = XposedHelpers.findClassIfExists(
                    "androidx.recyclerview.widget.RecyclerView", cl);
            if (rv != null) {
                XposedBridge.hookAllMethods(rv, "setAdapter", new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam p) {
                        Object a = p.args[0];
                        hookNotify(a);
                        sweepNow(a);
                        sweepLater(a, 300);
                        sweepLater(a, 1500);
                    }
                });
            }
            Logx.x("HHK hook RecyclerView rv=" + (rv != null));
        } catch (Throwable t) { Logx.e("HHK hook RecyclerView failed", t); }
    }

    /**
     * Walks up to the first superclass whose name starts with androidx.recyclerview, normally the
     * adapter base class, and falls back to the adapter's own class. That class's declared notify
     * methods are hooked once per class name.
     */
    private static void hookNotify(Object a) {
        if (a == null) return;
        Class<?> c = a.getClass();
        while (c != null && c != Object.class
                && !c.getName().startsWith("androidx.recyclerview")) c = c.getSuperclass();
        if (c == null || c == Object.class) c = a.getClass();
        synchronized (NOTIFY_HOOKED) { if (NOTIFY_HOOKED.put(c.getName(), Boolean.TRUE) != null) return; }
        int n = 0;
        for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
            boolean want = false;
            for (String nm : NOTIFY_NAMES) if (nm.equals(m.getName())) { want = true; break; }
            if (!want) continue;
            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam p) { sweepNow(p.thisObject); }
                });
                n++;
            } catch (Throwable ig) {}
        }
        Logx.x("HHK hook notify " + c.getSimpleName() + " methods=" + n);
    }

    private static void sweepNow(Object a) {
        if (a == null) return;
        try { sweepAdapter(a); } catch (Throwable ig) {}
    }

    /**
     * The posted runnable keeps a strong reference to the adapter until it runs.
     */
    private static void sweepLater(final Object a, long delay) {
        if (a == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                try { sweepAdapter(a); } catch (Throwable t) { Logx.e("HHK sweepAdapter failed", t); }
            }
        }, delay);
    }

    /**
     * Counts elements by simple class name in first-seen order, giving a result such as "{A=2,
     * B=1}".
     */
    private static String elemClasses(Object arr) {
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        int n = java.lang.reflect.Array.getLength(arr);
        for (int i = 0; i < n; i++) {
            String k = shortName(java.lang.reflect.Array.get(arr, i));
            Integer c = m.get(k);
            m.put(k, c == null ? 1 : c + 1);
        }
        return m.toString();
    }

    // Filters every List field of the adapter (and its superclasses) and refreshes it if anything changed.
    private static void sweepAdapter(Object a) {
        // Skipped while sBusy, so the refresh that notifyChanged triggers does not sweep again.
        // Fields typed as List, a List subtype or an array are read, but only values that are
        // actually Lists get filtered. Changes from all fields are added up, and the adapter is
        // notified once at the end.
        if (a == null || sBusy) return;
        ADAPTERS.put(a, Boolean.TRUE);
        int changed = 0;
        Class<?> c = a.getClass();
        while (c != null && c != Object.class) {
            for (java.lang.reflect.Field fl : c.getDeclaredFields()) {
                boolean arr = fl.getType().isArray();
                boolean list = fl.getType() == List.class || List.class.isAssignableFrom(fl.getType()) || arr;
                if (!list) continue;
                Object v;
                try { fl.setAccessible(true); v = fl.get(a); } catch (Throwable t) { continue; }
                if (!(v instanceof List)) continue;
                changed += filterList((List<Object>) v, a.getClass().getSimpleName() + "." + fl.getName());
            }
            c = c.getSuperclass();
        }
        if (changed > 0) notifyChanged(a);
    }

    /**
     * Returns removals plus restorations. Restoration runs first. A list with no promo or daily
     * item returns only what was restored. Promos are dropped permanently, and daily sections are
     * saved with their positions. An exception, for example from a list that cannot be modified,
     * ends the pass, and the count reached so far is still returned.
     */
    private static int filterList(List<Object> l, String src) {
        if (l.isEmpty()) return 0;
        int changed = 0;
        try {
            boolean has = false;
            for (Object o : l) { if (isPromo(o) || isDailySection(o)) { has = true; break; } }
            int restored = restoreDaily(l);
            if (restored > 0) {
                Logx.i("HHK RESTORE " + TEXT_DAILY + " " + src + " n=" + restored);
            }
            if (!has) return restored;
            changed = restored;
            if (!SWEPT.containsKey(l)) {
                SWEPT.put(l, Boolean.TRUE);
                if (DEBUG_ITEMS) logItems(src, l);
            }
            // Example: for [K0, P, D, K1, D2], with P a promo and D and D2 daily sections, D is
            // saved at 1 and D2 at 3, leaving [K0, K1]. restoreDaily then inserts D at 1 and D2 at
            // 3, giving [K0, D, K1, D2].
            int daily = 0;
            List<Object[]> saved = null;
            int idx = 0;
            Iterator<Object> it = l.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (isPromo(o)) { it.remove(); changed++; continue; }
                if (isDailySection(o)) {
                    if (saved == null) saved = new ArrayList<Object[]>();
                    saved.add(new Object[]{Integer.valueOf(idx), o});
                    it.remove(); daily++; changed++;
                }
                // idx counts the kept items and the daily sections but not the promos, which
                // never come back, so saved indices are the places in the filtered list.
                idx++;
            }
            if (saved != null) {
                // The new record replaces any earlier one for the same list object.
                DailyGone dg = new DailyGone(l.size());
                dg.items.addAll(saved);
                synchronized (DAILY_GONE) { DAILY_GONE.put(l, dg); }
            }
            if (daily > 0) Logx.i("HHK DROP " + TEXT_DAILY + " " + src);
        } catch (Throwable t) {}
        if (changed > 0) Logx.i("HHK SWEEP " + src + " changed " + changed + " left " + l.size());
        return changed;
    }

    // Puts dropped daily sections back once the daily filter is switched off.
    private static int restoreDaily(final List<Object> live) {
        // Runs only when the daily switch is off. The record is removed whether or not reinsertion
        // happens. Entries are inserted in saved ascending order, so each index already counts the
        // earlier reinsertions. Items that are already present, compared by identity, and indices
        // past the end are skipped.
        if (on(KEY_DAILY)) return 0;
        DailyGone dg;
        synchronized (DAILY_GONE) { dg = DAILY_GONE.remove(live); }
        if (dg == null || dg.items.isEmpty() || live.size() != dg.afterSize) return 0;
        int added = 0;
        outer: for (Object[] en : dg.items) {
            int idx = ((Integer) en[0]).intValue();
            Object o = en[1];
            if (idx < 0 || idx > live.size()) continue;
            for (Object cur : live) if (cur == o) continue outer;
            try { live.add(idx, o); added++; } catch (Throwable t) {}
        }
        return added;
    }

    /**
     * Logs the size and, for up to eight items, the class and a 90-character text of each, ending
     * with an ellipsis when more remain.
     */
    private static void logList(String src, List<Object> l) {
        StringBuilder sb = new StringBuilder("HHK LIST " + src + " size=" + l.size());
        int n = 0;
        for (Object o : l) {
            if (n++ >= 8) { sb.append(" …"); break; }
            sb.append(" | ").append(shortName(o)).append(':')
                    .append(cut(String.valueOf(o), 90));
        }
        Logx.i(sb.toString());
    }

    /**
     * For up to 40 items, logs every String and int field found anywhere up the item's class
     * hierarchy.
     */
    private static void logItems(String src, List<Object> l) {
        int n = 0;
        for (Object o : l) {
            if (n++ >= 40) return;
            StringBuilder sb = new StringBuilder("HHK ITEM " + src + "#" + (n - 1));
            if (o == null) { sb.append(" null"); Logx.i(sb.toString()); continue; }
            sb.append(' ').append(shortName(o));
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (java.lang.reflect.Field fl : c.getDeclaredFields()) {
                    Class<?> t = fl.getType();
                    if (t != String.class && t != int.class) continue;
                    try {
                        fl.setAccessible(true);
                        sb.append(' ').append(fl.getName()).append('=').append(fl.get(o));
                    } catch (Throwable ig) {}
                }
            }
            Logx.i(sb.toString());
        }
    }

    /**
     * Keeps the part after the last dot, so nested classes keep their '$' form.
     */
    private static String shortName(Object o) {
        if (o == null) return "null";
        String s = o.getClass().getName();
        int dot = s.lastIndexOf('.');
        return dot < 0 ? s : s.substring(dot + 1);
    }

    /**
     * Invokes the nearest declared no-arg notifyDataSetChanged going up the hierarchy, and stops
     * after the first one found or the first failure other than a missing method. sBusy is global,
     * so while it is set, every other hook that checks it is paused too. The finally block always
     * clears it.
     */
    private static void notifyChanged(Object a) {
        sBusy = true;
        try {
            for (Class<?> c = a.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    java.lang.reflect.Method m = c.getDeclaredMethod("notifyDataSetChanged");
                    m.setAccessible(true);
                    m.invoke(a);
                    return;
                } catch (NoSuchMethodException ignore) {
                } catch (Throwable t) { Logx.e("HHK notifyDataSetChanged failed", t); return; }
            }
        } finally {
            sBusy = false;
        }
    }

    /**
     * Recognized only while the daily switch is on. The item needs a "header" field whose "title"
     * field is a String that trims to TEXT_DAILY.
     */
    private static boolean isDailySection(Object o) {
        if (o == null || !on(KEY_DAILY)) return false;
        Object h = field(o, "header");
        if (h == null) return false;
        Object t = field(h, "title");
        return t instanceof String && TEXT_DAILY.contentEquals(((String) t).trim());
    }

    /**
     * Order of checks: exact class names, then simple-name prefixes, then the url field of objects
     * in DATA_PREFIX packages. A url starting with "browser" always counts as a promotion.
     * "app_center" and "user/tg" count unless the item is a UserMenuItem. No preference switch is
     * consulted.
     */
    static boolean isPromo(Object o) {
        if (o == null) return false;
        String cn = o.getClass().getName();
        for (String s : PROMO_CLASSES) if (s.equals(cn)) return true;
        if (isMkModel(cn)) return true;
        String url = dataUrl(o);
        if (url.isEmpty()) return false;
        if (url.startsWith("browser")) return true;
        if (url.equals("app_center") || url.equals("user/tg")) return !isMineMenu(o);
        return false;
    }

    /**
     * When there is no dot, lastIndexOf returns -1, so the whole name is used.
     */
    private static boolean isMkModel(String cn) {
        String simple = cn.substring(cn.lastIndexOf('.') + 1);
        return simple.startsWith("AppMk") || simple.startsWith("VodMk");
    }

    private static boolean isMineMenu(Object o) {
        return o.getClass().getName().endsWith(".UserMenuItem");
    }

    /**
     * Returns an empty string for classes outside DATA_PREFIX or when the url field is missing or
     * not a String.
     */
    private static String dataUrl(Object o) {
        String cn = o.getClass().getName();
        boolean ours = false;
        for (String p : DATA_PREFIX) if (cn.startsWith(p)) { ours = true; break; }
        if (!ours) return "";
        Object v = field(o, "url");
        return v instanceof String ? ((String) v).trim() : "";
    }

    /**
     * Returns the first field with that name found going up the class hierarchy. A missing field,
     * an access failure and a field holding null all give null.
     */
    private static Object field(Object o, String name) {
        if (o == null) return null;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field fl = c.getDeclaredField(name);
                fl.setAccessible(true);
                return fl.get(o);
            } catch (NoSuchFieldException ignore) {
            } catch (Throwable t) { return null; }
        }
        return null;
    }

    /**
     * Before show, a matching dialog is not shown and is dismissed. peekDecorView does not create
     * the decor, so a dialog without one is only logged here. After show, a dialog that matches
     * only now, because its content filled in during show, is dismissed. PopupWindows are checked
     * by content view before both show methods.
     */
    private static void hookDialogs() {
        try {
            XposedBridge.hookAllMethods(Dialog.class, "show", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    if (sBusy) return;
                    try {
                        Dialog d = (Dialog) p.thisObject;
                        View root = d.getWindow() == null ? null
                                : d.getWindow().peekDecorView();
                        if (root == null) { Logx.i("HHK DIALOG show decor=null " + d.getClass().getSimpleName()); return; }
                        String why = blockReason(root);
                        if (why == null) {
                            logSuspicious(d, root);
                            return;
                        }
                        p.setResult(null);
                        Logx.i("HHK DIALOG blocked " + why);
                        try { d.dismiss(); } catch (Throwable ig) {}
                    } catch (Throwable t) { Logx.e("HHK dialog hook failed", t); }
                }
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    if (sBusy) return;
                    try {
                        Dialog d = (Dialog) p.thisObject;
                        if (!d.isShowing()) return;
                        String why = blockReason(d.getWindow() == null ? null
                                : d.getWindow().peekDecorView());
                        if (why == null) return;
                        Logx.i("HHK DIALOG blocked " + why + " (late)");
                        try { d.dismiss(); } catch (Throwable ig) {}
                    } catch (Throwable t) { Logx.e("HHK dialog after failed", t); }
                }
            });
            Logx.x("HHK hook Dialog.show ok");
        } catch (Throwable t) { Logx.e("HHK hook Dialog.show failed", t); }
        try {
            for (String m : new String[]{"showAsDropDown", "showAtLocation"}) {
                XposedBridge.hookAllMethods(android.widget.PopupWindow.class, m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        if (sBusy) return;
                        try {
                            android.widget.PopupWindow pw = (android.widget.PopupWindow) p.thisObject;
                            String why = blockReason(pw.getContentView());
                            if (why != null) {
                                p.setResult(null);
                                Logx.i("HHK POPUP blocked " + why);
                                pw.dismiss();
                            }
                        } catch (Throwable ig) {}
                    }
                });
            }
            Logx.x("HHK hook PopupWindow ok");
        } catch (Throwable t) { Logx.e("HHK hook PopupWindow failed", t); }
    }

    /**
     * Logs dialogs that have the announcement confirm button but did not match the full
     * announcement check, showing which other parts were present.
     */
    private static void logSuspicious(Dialog d, View root) {
        try {
            if (findByIdName(root, ID_ANNOUNCE_CONFIRM) != null) {
                Logx.i("HHK DIALOG look-like-announcement cls=" + d.getClass().getName()
                        + " box=" + (findByIdName(root, ID_ANNOUNCE_BOX) != null)
                        + " msg=" + (findByIdName(root, ID_ANNOUNCE_MSG) != null));
            }
        } catch (Throwable ig) {}
    }

    /**
     * Checks run in a fixed order. The bottom guide check has no switch, while the announcement
     * and update checks run only when their switch is on.
     */
    private static String blockReason(View root) {
        if (root == null) return null;
        if (on(KEY_NOTICE) && isAnnouncement(root)) return "announcement";
        if (isBtGuide(root)) return "btGuide";
        if (on(KEY_UPDATE) && isUpdateDialog(root)) return "update";
        return null;
    }

    private static boolean isAnnouncement(View root) {
        return findByIdName(root, ID_ANNOUNCE_BOX) != null
                && findByIdName(root, ID_ANNOUNCE_CONFIRM) != null
                && findByIdName(root, ID_ANNOUNCE_MSG) != null;
    }

    // Hides the announcement box and presses its confirm button a few times to close it.
    private static void blockAnnouncement(final View confirm) {
        // Hides the box first so nothing is visible, then clicks confirm while it stays attached.
        // Runs with n at 0, 1 and 2 click, so there are at most three clicks, at 0, 300 and 600
        // ms.
        try {
            final View root = confirm.getRootView();
            if (!isAnnouncement(root)) return;
            View box = findByIdName(root, ID_ANNOUNCE_BOX);
            if (box != null) box.setVisibility(View.GONE);
            Logx.i("HHK DIALOG blocked announcement (attach)");
            final Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                private int n;
                @Override public void run() {
                    if (n++ > 2 || !confirm.isAttachedToWindow()) return;
                    try { confirm.performClick(); } catch (Throwable ig) {}
                    h.postDelayed(this, 300);
                }
            }, 0);
        } catch (Throwable t) { Logx.e("HHK announcement block failed", t); }
    }

    /**
     * Matches when both the arrow image id and the container id are present in the same tree.
     */
    private static boolean isBtGuide(View v) {
        return findByIdName(v, "image_arrow") != null && findByIdName(v, ID_BT_CONTAINER) != null;
    }

    private static final String[] UPDATE_TEXTS = {
            "发现新版本", "立即更新", "立即升级", "马上更新", "版本更新", "更新内容", "新版本发布", "去更新"
    };
    /**
     * Needs at least one phrase from UPDATE_TEXTS plus one of three shorter fragments, each found
     * as a substring in any TextView's text. Every phrase costs a separate tree walk.
     */
    private static boolean isUpdateDialog(View v) {
        int hit = 0;
        for (String t : UPDATE_TEXTS) if (hasText(v, new String[]{t}, 0)) hit++;
        return hit >= 1 && hasText(v, new String[]{"版本", "更新", "升级"}, 0);
    }

    /**
     * Depth-first down to depth 30. Returns true as soon as any TextView's text contains any of
     * the fragments.
     */
    private static boolean hasText(View v, String[] frags, int depth) {
        if (v == null || depth > 30) return false;
        if (v instanceof TextView) {
            CharSequence c = ((TextView) v).getText();
            if (c != null) { String t = c.toString(); for (String s : frags) if (t.contains(s)) return true; }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (hasText(g.getChildAt(i), frags, depth + 1)) return true;
        }
        return false;
    }

    /**
     * Names of no-arg config getters whose results hookAccelerate empties.
     */
    private static final String[] ACC_AD_METHODS = {
            "getSplash", "hasSplash",
            "getDhz", "hasDhz"
    };

    // Forces the config's ad getters to return empty lists / false.
    private static void hookAccelerate(ClassLoader cl) {
        // Only no-arg methods with a listed name that return a Collection type or boolean/Boolean
        // are hooked. A result that is already empty is left as is. Any other collection is
        // replaced with a new empty ArrayList, and boolean results become false. sConfigOk is true
        // only when at least one hook installed.
        Class<?> acc = XposedHelpers.findClassIfExists("com.c.data.AppAccelerate", cl);
        if (acc == null) { Logx.i("HHK AppAccelerate = null"); return; }
        int n = 0;
        StringBuilder sb = new StringBuilder();
        Set<String> want = new HashSet<String>(Arrays.asList(ACC_AD_METHODS));
        for (java.lang.reflect.Method m : acc.getDeclaredMethods()) {
            if (m.getParameterTypes().length != 0) continue;
            if (!want.contains(m.getName())) continue;
            Class<?> rt = m.getReturnType();
            final boolean isList = Collection.class.isAssignableFrom(rt);
            if (!isList && rt != boolean.class && rt != Boolean.class) continue;
            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam p) {
                        if (isList) {
                            Object r = p.getResult();
                            if (r instanceof Collection && ((Collection<?>) r).isEmpty()) return;
                            p.setResult(new ArrayList<Object>());
                        } else {
                            p.setResult(Boolean.FALSE);
                        }
                    }
                });
                n++;
                sb.append(m.getName()).append(' ');
            } catch (Throwable t) { Logx.e("HHK hook " + m.getName() + " failed", t); }
        }
        sConfigOk = n > 0;
        Logx.i("HHK AppAccelerate hooked " + n + ": " + sb);
    }

    /**
     * Missing prefs or a missing key both count as on.
     */
    static boolean on(String key) {
        SharedPreferences p = pref();
        return p == null || p.getBoolean(key, true);
    }

    /**
     * Stays null until ActivityThread reports a current application, so early callers see null and
     * on() treats every switch as on. Defaults are written the first time the file is opened.
     */
    static SharedPreferences pref() {
        if (sPref == null) {
            Context ctx = currentApplication();
            if (ctx == null) return null;
            sPref = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            defaults(sPref);
        }
        return sPref;
    }

    /**
     * Reads the current Application through ActivityThread's static currentApplication by
     * reflection. Any failure gives null.
     */
    private static Context currentApplication() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            java.lang.reflect.Method m = at.getDeclaredMethod("currentApplication");
            m.setAccessible(true);
            return (Context) m.invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Runs once per file. commit writes synchronously, so the flag is stored before later reads.
     * After that, user changes are never overwritten.
     */
    private static void defaults(SharedPreferences p) {
        try {
            if (p.getBoolean(KEY_DEFAULTS, false)) return;
            p.edit()
                    .putBoolean(KEY_APP_CENTER, true)
                    .putBoolean(KEY_NOTICE, true)
                    .putBoolean(KEY_UPDATE, true)
                    .putBoolean(KEY_DAILY, true)
                    .putBoolean(KEY_DEFAULTS, true)
                    .commit();
            Logx.i("HHK defaults on");
        } catch (Throwable t) { Logx.e("HHK defaults failed", t); }
    }

    // Cached resource entry name of a view id; null if it has none.
    static String idName(View v, int id) {
        // Many views share the same ids, so names are cached per id. getResourceEntryName throws
        // for ids without a resource entry, such as generated ids. That failure is stored as an
        // empty string, which is returned as null.
        Integer key = Integer.valueOf(id);
        synchronized (ID_NAMES) {
            if (ID_NAMES.containsKey(key)) { String s = ID_NAMES.get(key); return s.length() == 0 ? null : s; }
        }
        String name;
        try { name = v.getResources().getResourceEntryName(id); } catch (Throwable ig) { name = ""; }
        synchronized (ID_NAMES) { ID_NAMES.put(key, name); }
        return name.isEmpty() ? null : name;
    }

    /**
     * Depth-first, checking each parent before its children, with no depth limit. Returns the
     * first view whose id resolves to the given name.
     */
    static View findByIdName(View root, String name) {
        if (root == null || name == null) return null;
        if (root.getId() != View.NO_ID && name.equals(idName(root, root.getId()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findByIdName(g.getChildAt(i), name);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Keeps at most max characters and adds an ellipsis when it cuts. Null becomes the text
     * "null".
     */
    private static String cut(String s, int max) {
        if (s == null) return "null";
        return s.length() <= max ? s : s.substring(0, max) + '…';
    }
}
