package io.github.renrilio.watchhelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 宿主界面附加调整：隐藏闪屏跳过广告视图、替换 TIP 文案、隐藏公告与福利分类、
 * 屏蔽软件更新弹窗、移除社区页网页 tab，并在设置页注入模块设置卡片。
 */
final class Extras {

    private static long sLastTweak;            // applyUiTweaks 节流
    private static final String WELFARE_TAB = "福利";
    private static final String[] UPDATE_TEXTS = {"立即更新", "发现新版本", "立即升级"};
    private static final String COPY_TEXT = "DemoChannel";

    // 已测试的宿主版本
    private static final String ADAPTED_HOST_VERSION = "3.1.2.4";

    // 适配说明文案
    private static final String TEXT_ADAPTED = "仅在"
            + ADAPTED_HOST_VERSION + "上进行测试";
    private static final String TEXT_PARTIAL = "未完全适配的版本，可能部分广告未被拦截，可联系作者进行反馈";

    /** 按广告过滤是否正常选择适配说明文案 */
    private static String adaptedNote() {
        return HhkHooks.healthy() ? TEXT_ADAPTED : TEXT_PARTIAL;
    }

    /** 闪屏页要隐藏的视图 id */
    private static final String[] SPLASH_AD_IDS = {
            "skipad",
    };
    /** 可能作为标签栏容器的视图 id */
    private static final String[] TAB_CONTAINERS = {
            "tabs", "tabLayout", "tab_ly", "tablayout", "tabStrip", "tab_strip",
            "indicator", "indicator_container", "magic_indicator",
            "scroll_view", "title_container", "tab_container",
    };

    private static SharedPreferences sPref;

    private Extras() {}

    /** 挂 Activity.onResume（闪屏页、设置页、界面调整），再挂更新弹窗与 TIP 文案 */
    static void installEarly() {
        try {
            XposedBridge.hookAllMethods(Activity.class, "onResume", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    Activity activity = (Activity) param.thisObject;
                    // Each step has its own try, so a failure in one does not skip the others.
                    try { maybeSplash(activity); } catch (Throwable t) { Logx.e("splash hook failed", t); }
                    try { maybeSettingPage(activity); } catch (Throwable t) { Logx.e("setting page hook failed", t); }
                    try { watchWindow(activity); } catch (Throwable t) { Logx.e("watchWindow failed", t); }
                }
            });
            Logx.i("Extras: activity hook ok");
        } catch (Throwable t) {
            Logx.e("Extras.installEarly failed", t);
        }
        // 软件更新弹窗：挂 Dialog.show
        hookUpdateDialog();
        // TIP 文案：挂 TextView.setText
        hookTipText();
    }

    /** 各 Activity 的 GlobalLayoutListener 只挂一次，不必每次 onResume 重注册 */
    private static final Map<Activity, Boolean> WATCHED = new WeakHashMap<>();

    private static void watchWindow(final Activity activity) {
        final View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decor == null) return;
        synchronized (WATCHED) {
            // put returns the previous value. A non-null result means this Activity already has a
            // listener. Weak keys let finished activities drop out.
            if (WATCHED.put(activity, Boolean.TRUE) != null) return;
        }
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                long now = System.currentTimeMillis();
                // sLastTweak is static, so the 120 ms gap is shared by every watched window.
                // setVisibility in applyUiTweaks causes another layout pass, and without the gap
                // each pass could start a new full tree walk.
                if (now - sLastTweak < 120) return;
                sLastTweak = now;
                try { applyUiTweaks(decor); } catch (Throwable t) { Logx.e("applyUiTweaks failed", t); }
            }
        });
    }

    private static void applyUiTweaks(View decor) {
        // TIP 提示：替换文案并取消单行跑马灯
        rewriteTip(decor);
        SharedPreferences sp = pref(decor.getContext());
        if (sp.getBoolean(KEY_NOTICE, true)) {
            View notice = findByIdName(decor, ID_ANNOUNCE);
            // Skipping a notice that is already GONE avoids a repeat log on every layout pass.
            if (notice != null && notice.getVisibility() != View.GONE) {
                notice.setVisibility(View.GONE);
                Logx.i("ANNOUNCE hidden");
            }
        }
        // With the switch off, tabs hidden earlier are shown again on the next tweak pass.
        if (sp.getBoolean(KEY_WELFARE, true)) walkWelfare(decor, 0); else restoreWelfare();
    }

    // ---- TIP 提示：挂 TextView.setText，把命中的提示换成自定文案 ----
    private static final String TIP_TEXT = "请勿相信视频播放过程中/页面中的任何广告，谨防诈骗";
    private static final String[] TIP_TEXTS = {"官方推荐靠谱平台", "请勿相信视频中任何广告"};
    private static final String ID_TIP = "tv_marqu";
    private static final String KEY_DEFAULT_ON = "defaults_on_v1";

    private static void hookTipText() {
        try {
            XposedBridge.hookAllMethods(TextView.class, "setText", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    if (param.args == null || param.args.length == 0) return;
                    if (!(param.args[0] instanceof CharSequence)) return;
                    String s = param.args[0].toString();
                    if (!isTipText(s)) return;
                    // The argument is swapped before the host's setText runs, so the host's tip
                    // never reaches the view. Only CharSequence overloads are matched, so
                    // resource-id setText calls pass through unchanged.
                    param.args[0] = TIP_TEXT;
                    // Runs for every TextView subclass whose text matches. Errors are swallowed so
                    // the host's setText still runs.
                    try { relaxMarquee((TextView) param.thisObject); } catch (Throwable ignored) {}
                    Logx.i("TIP text replaced");
                }
            });
            Logx.i("Extras: tip hook ok");
        } catch (Throwable t) {
            Logx.e("hookTipText failed", t);
        }
    }

    /** 判定宿主 TIP 文案（已替换过的自定文案不算） */
    private static boolean isTipText(String s) {
        if (s == null || s.length() == 0) return false;
        // fixTip calls setText(TIP_TEXT), which passes through the setText hook again. Excluding
        // the replacement text keeps the hook from acting on its own output.
        if (TIP_TEXT.equals(s)) return false;
        for (String t : TIP_TEXTS) if (s.contains(t)) return true;
        return false;
    }

    /** 取消单行截断与跑马灯 */
    private static void relaxMarquee(TextView tv) {
        tv.setSingleLine(false);
        tv.setEllipsize(null);
        tv.setHorizontallyScrolling(false);
        tv.setFocusable(false);
        tv.setFocusableInTouchMode(false);
        tv.setSelected(false);
    }

    // 先按 id tv_marqu 找，找不到再遍历整棵视图树
    private static void rewriteTip(View decor) {
        View tip = findByIdName(decor, ID_TIP);
        if (tip instanceof TextView) {
            fixTip((TextView) tip);
            return;
        }
        walkTip(decor, 0);
    }

    private static void walkTip(View v, int depth) {
        if (v == null || depth > 40) return;
        // Each TextView is checked on its own. A non-matching TextView ends that branch, and depth
        // is capped at 40.
        if (v instanceof TextView) { fixTip((TextView) v); return; }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) walkTip(vg.getChildAt(i), depth + 1);
        }
    }

    private static void fixTip(TextView tv) {
        String s = String.valueOf(tv.getText());
        if (!isTipText(s)) return;
        relaxMarquee(tv);
        tv.setText(TIP_TEXT);
        Logx.i("TIP text replaced");
    }

    // ---- WELFARE 福利分类：隐藏标签栏里文本是「福利」的那项 ----
    private final static Map<View, Boolean> HIDDEN_TABS = new WeakHashMap<>();
    private static void restoreWelfare() {
        synchronized (HIDDEN_TABS) {
            if (HIDDEN_TABS.isEmpty()) return;
            // Keys are weak, so rows of a destroyed page drop out. Every recorded view is set back
            // to VISIBLE, whatever it was before hiding.
            for (View v : HIDDEN_TABS.keySet()) { try { v.setVisibility(View.VISIBLE); } catch (Throwable ignored) {} }
            HIDDEN_TABS.clear();
        }
        Logx.i("WELFARE tabs restored");
    }

    private static void walkWelfare(View v, int depth) {
        if (v == null || depth > 40) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // 只隐藏位于标签栏内的「福利」
            if (WELFARE_TAB.equals(String.valueOf(t).trim()) && inTabStrip(v)) {
                hideTabItem(v);
                return;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) walkWelfare(vg.getChildAt(i), depth + 1);
        }
    }

    /** 向上查 8 层祖先：命中标签容器 id、TabLayout/TabStrip/MagicIndicator 类名，
     *  或是至少含 2 个文本叶的 HorizontalScrollView，即视为标签栏 */
    private static boolean inTabStrip(View v) {
        for (int i = 0; i < 8; i++) {
            if (!(v.getParent() instanceof View)) return false;
            // The search starts from the parent, not the view itself, and checks at most 8
            // ancestors.
            v = (View) v.getParent();
            String id = idName(v);
            if (id != null) {
                for (String t : TAB_CONTAINERS) if (t.equalsIgnoreCase(id)) return true;
            }
            String sn = v.getClass().getSimpleName();
            if (sn.contains("TabLayout") || sn.contains("TabStrip") || sn.contains("MagicIndicator")) return true;
            // A horizontal scroller counts as a tab strip only when its subtree holds nothing but
            // text leaves, and at least two of them. For example, scroller > LinearLayout > 3
            // TextViews gives 3 and matches; one icon anywhere gives −1000 and does not.
            if (v instanceof HorizontalScrollView && textLeaves(v, 0) >= 2) return true;
        }
        return false;
    }

    /** 子树里文本叶子数；出现 ImageView、过深或非文本非容器视图时返回负数 */
    private static int textLeaves(View v, int depth) {
        // −1000 works as a sentinel. Any negative child result is returned at once, so a single
        // ImageView, a non-text leaf, or nesting deeper than 4 disqualifies the whole subtree.
        if (depth > 4) return -1000;
        if (v instanceof TextView) return 1;
        if (v instanceof ImageView) return -1000;
        if (v instanceof ViewGroup) {
            int total = 0;
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                int n = textLeaves(g.getChildAt(i), depth + 1);
                if (n < 0) return n;
                total += n;
            }
            return total;
        }
        return -1000;
    }

    private static void hideTabItem(View v) {
        // 文本是父容器唯一子项且父容器不是标签栏本身时，隐藏整个父容器
        View target = v;
        if (v.getParent() instanceof ViewGroup) {
            ViewGroup p = (ViewGroup) v.getParent();
            // The parent is hidden instead of the text only when the text is its sole child. If
            // that parent is the strip itself, hiding it would remove every tab, so the text alone
            // is hidden then.
            if (p.getChildCount() <= 1 && !isStrip(p)) target = p;
        }
        // Views that were already GONE are never recorded, so restoreWelfare only unhides views
        // this code hid.
        if (target.getVisibility() == View.GONE) return;
        target.setVisibility(View.GONE);
        synchronized (HIDDEN_TABS) { HIDDEN_TABS.put(target, Boolean.TRUE); }
        Logx.i("WELFARE tab hidden");
    }

    private static boolean isStrip(ViewGroup p) {
        String id = idName(p);
        if (id != null) for (String t : TAB_CONTAINERS) if (t.equalsIgnoreCase(id)) return true;
        String sn = p.getClass().getSimpleName();
        return sn.contains("TabStrip") || sn.contains("TabLayout");
    }

    // ---- 软件更新弹窗屏蔽：Dialog.show 前检查内容里是否有更新文本 ----
    private static void hookUpdateDialog() {
        try {
            XposedBridge.hookAllMethods(Dialog.class, "show", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        Dialog dialog = (Dialog) param.thisObject;
                        Context ctx = dialog.getContext();
                        if (ctx == null || !pref(ctx).getBoolean(KEY_UPDATE, true)) return;
                        Window window = dialog.getWindow();
                        // peekDecorView does not create the decor. A dialog whose content is not
                        // set yet has no decor here and is shown without checking.
                        View decor = window == null ? null : window.peekDecorView();
                        if (decor == null) return;
                        if (hasUpdateText(decor, 0)) {
                            // A null result in the before-hook skips the original show. The
                            // dismiss call afterwards clears any state the dialog already holds.
                            param.setResult(null);
                            Logx.i("UPDATE dialog blocked");
                            try { dialog.dismiss(); } catch (Throwable ignored) {}
                        }
                    } catch (Throwable t) {
                        Logx.e("block update dialog failed", t);
                    }
                }
            });
            Logx.i("Extras: dialog hook ok");
        } catch (Throwable t) {
            Logx.e("hookUpdateDialog failed", t);
        }
    }

    private static boolean hasUpdateText(View v, int depth) {
        if (v == null || depth > 30) return false;
        if (v instanceof TextView) {
            String t = String.valueOf(((TextView) v).getText());
            for (String s : UPDATE_TEXTS) if (t.contains(s)) return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (hasUpdateText(vg.getChildAt(i), depth + 1)) return true;
            }
        }
        return false;
    }

    // =================================================================
    // 设置开关持久化（默认开）
    // =================================================================
    private static final String KEY_NOTICE = "hide_notice";
    private static final String KEY_WELFARE = "hide_welfare";
    private static final String KEY_UPDATE = "block_update";

    private static final String PREF = "dylsnoad";

    private static SharedPreferences pref(Context ctx) {
        // Created once per process from the application context, so no Activity is held. The
        // defaults are applied only on this first creation.
        if (sPref == null) {
            Context app = ctx.getApplicationContext();
            sPref = (app != null ? app : ctx).getSharedPreferences(PREF, Context.MODE_PRIVATE);
            applyDefaultOn(sPref);
        }
        return sPref;
    }

    /** 首次取用时把三项开关置为开启（只跑一次） */
    private static void applyDefaultOn(SharedPreferences sp) {
        try {
            // The marker makes the defaults a one-time write. Without it, a switch the user turned
            // off would be forced back on at each process start.
            if (sp.getBoolean(KEY_DEFAULT_ON, false)) return;
            // commit is synchronous, so the values are stored before the first getBoolean read
            // that follows.
            sp.edit().putBoolean(KEY_NOTICE, true).putBoolean(KEY_WELFARE, true)
                     .putBoolean(KEY_UPDATE, true).putBoolean(KEY_DEFAULT_ON, true).commit();
            Logx.i("SETTING defaults on");
        } catch (Throwable t) {
            Logx.e("applyDefaultOn failed", t);
        }
    }

    // ---- 闪屏页：隐藏 SPLASH_AD_IDS 中的视图 ----
    private static void maybeSplash(Activity activity) {
        String simple = activity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        // A splash screen is recognized only by its class simple name containing "splash",
        // lowercased with Locale.ROOT.
        if (!simple.contains("splash")) return;
        Handler h = new Handler(Looper.getMainLooper());
        // Rescans at 0, 300, 900 and 1800 ms catch views added after onResume. The Activity stays
        // referenced until the last run.
        for (long delay : new long[]{0, 300, 900, 1800}) {   // 视图出现时机不定，分几轮扫描
            h.postDelayed(new Runnable() { @Override public void run() {
                try { hideSplashAd(activity); } catch (Throwable ignored) {}
            }}, delay);
        }
    }

    private static void hideSplashAd(Activity activity) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        walkSplash(decor, 0);
    }

    private static void walkSplash(View v, int depth) {
        if (v == null || depth > 30) return;
        String id = idName(v);
        if (id != null) {
            // The search stops at the first matching id on this view, but its children are still
            // walked.
            for (String s : SPLASH_AD_IDS) if (s.equals(id)) { hide(v); break; }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) walkSplash(vg.getChildAt(i), depth + 1);
        }
    }

    private static void hide(View v) {
        if (v.getVisibility() == View.GONE) return;
        v.setVisibility(View.GONE);
        Logx.i("SPLASH hide #" + idName(v));
    }

    static void installLate(ClassLoader cl) {
        try { hookSocialTabs(cl); } catch (Throwable t) { Logx.e("Extras.hookSocialTabs failed", t); }
    }

    // ---- SocialFragment 生命周期后：从 List 字段里删掉网页类 tab ----
    private static void hookSocialTabs(ClassLoader cl) {
        Class<?> social = ClassIndex.find(cl, "SocialFragment");
        if (social == null) { Logx.i("Extras: SocialFragment not found"); return; }
        // Four lifecycle points, so the list is trimmed on creation, on view creation, on resume
        // and whenever the fragment is unhidden.
        hookLifecycle(social, new String[]{"onCreate", "onViewCreated", "onResume", "onHiddenChanged"},
                new OnInstance() { @Override public void run(Object frag) { dropWebTabs(frag); } });
        Logx.i("Extras: social tabs hooked");
    }

    private static void dropWebTabs(Object frag) {
        // 遍历各层类的 List 字段
        for (Class<?> c = frag.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) continue;
                Object value;
                try { f.setAccessible(true); value = f.get(frag); } catch (Throwable ignored) { continue; }
                if (!(value instanceof List)) continue;
                List<?> list = (List<?>) value;
                // Empty lists are skipped. Fields that cannot be read are skipped as well.
                if (list.isEmpty()) continue;
                List<Object> keep = new ArrayList<>();
                int dropped = 0;
                for (Object item : list) {
                    if (isWebTab(item)) { dropped++; Logx.i("TAB drop " + item); continue; }
                    keep.add(item);
                }
                if (dropped == 0) continue;
                // The list is edited in place so every holder of the same instance sees the
                // shorter list. If it cannot be modified, the field is pointed at a new ArrayList
                // instead. A failure there is ignored and leaves the tabs as they were.
                try { ((List) list).clear(); ((List) list).addAll(keep); }
                catch (Throwable t) { try { f.set(frag, new ArrayList<>(keep)); } catch (Throwable ignored) {} }
            }
        }
    }

    /** 类名含 Menu 且 toString 含 web_link / path=http 的条目视为网页 tab */
    private static boolean isWebTab(Object bean) {
        if (bean == null) return false;
        if (!bean.getClass().getSimpleName().contains("Menu")) return false;
        String s = String.valueOf(bean);
        return s.contains("web_link") || s.contains("path=http") || s.contains("path=https");
    }

    // =================================================================
    // 设置页模块卡片：尽量照搬宿主设置行的背景、字体和开关图标
    // =================================================================

    private final static int HOST_DIALOG_BG = 0xFF161619;
    private final static int FALLBACK_OFF = 0xFF606060;
    private final static int HOST_CARD_BG = 0xFF1B1B1E;
    private final static int FALLBACK_ON  = 0xFFF54300;
    // 宿主视图 id
    private final static String ID_ANNOUNCE = "announce_container";
    private final static String[] SETTING_ROW_IDS = {"setchild", "cl_current_version"};
    private static final String SETTING_ROW_SWITCH = "setchild";                    // 开关行
    private static final String SETTING_ROW_VALUE  = "cl_current_version";          // 版本号行
    private static final String SETTING_SCROLL = "setting_scroll";                  // 设置页滚动容器
    private static final String TAG_HEADER = "dylsnoad_header";                     // 分组标题
    private static final String TAG_CARD = "dylsnoad_card";                         // 本模块卡片（免重复注入）
    private static final String TAG_WRAP = "dylsnoad_wrap";                         // 本模块包的滚动容器

    private interface OnInstance { void run(Object instance); }

    // ---- 设置页卡片 ----

    private static void maybeSettingPage(Activity activity) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        View sw = findSettingRow(decor);
        // This runs on every Activity's onResume. A settings screen is recognized only by finding
        // one of SETTING_ROW_IDS in its window.
        if (sw == null || !(sw.getParent() instanceof ViewGroup)) return;
        ViewGroup host = (ViewGroup) sw.getParent();
        int at = 0;
        // 优先插入 setting_scroll 里的 LinearLayout；否则视外层布局决定插入位置，必要时包一层 ScrollView
        ViewGroup list = scrollListOf(decor);
        if (list != null) {
            host = list; at = 0;
        } else {
            ViewGroup outer = host.getParent() instanceof ViewGroup ? (ViewGroup) host.getParent() : null;
            if (outer != null && TAG_WRAP.equals(outer.getTag())) {
                host = outer;
                at = 0;
            } else if (outer instanceof LinearLayout
                    && ((LinearLayout) outer).getOrientation() == LinearLayout.VERTICAL
                    && outer.getChildCount() >= 2 && host.getBackground() != null
                    && !insideVerticalScroll(outer)) {
                ViewGroup wrapped = wrapInScroll((LinearLayout) outer, host);
                if (wrapped != null) { host = wrapped; at = 0; }
                else { at = Math.max(outer.indexOfChild(host), 0); host = outer; }
            } else if (outer instanceof LinearLayout
                    && ((LinearLayout) outer).getOrientation() == LinearLayout.VERTICAL
                    && outer.getChildCount() >= 2 && host.getBackground() != null) {
                // 已在垂直滚动容器内：直接并排插入，不再包 ScrollView
                at = Math.max(outer.indexOfChild(host), 0);
                host = outer;
            }
        }
        // 布局可能尚未就绪，分几次尝试注入
        final ViewGroup dstF = host;
        final int atF = at;
        Handler h = new Handler(Looper.getMainLooper());
        // Three timed attempts at 0, 250 and 800 ms. injectSettingCard returns at once when
        // TAG_CARD is present, so attempts after the first success add nothing.
        for (long d : new long[]{0, 250, 800}) {
            h.postDelayed(new Runnable() { @Override public void run() {
                try { injectSettingCard(activity, dstF, atF, 0); }
                catch (Throwable t) { Logx.e("injectSettingCard failed", t); }
            }}, d);
        }
    }

    /**
     * 把 column 中从 anchor 起的子视图搬进新的竖向 LinearLayout，再放进占满剩余高度的 ScrollView，
     * 返回该 LinearLayout；已在垂直滚动容器内或无可搬子视图时返回 null。
     */
    private static ViewGroup wrapInScroll(LinearLayout column, View anchor) {
        // A column that already scrolls is not wrapped, so no scroller ends up nested inside
        // another.
        if (insideVerticalScroll(anchor)) return null;   // 避免嵌套滚动
        int firstChild = column.indexOfChild(anchor);
        if (firstChild < 0 || firstChild >= column.getChildCount()) return null;
        LinearLayout cardWrap = new LinearLayout(column.getContext());
        cardWrap.setOrientation(LinearLayout.VERTICAL);
        cardWrap.setTag(TAG_WRAP);   // 免每次重包
        cardWrap.setPadding(0, 0, 0, dp(column.getContext(), 16));
        // Removing at the same index each time takes the anchor and every later sibling in order.
        // Each child keeps the LayoutParams it had, read before removal.
        while (column.getChildCount() > firstChild) {
            View c = column.getChildAt(firstChild);
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            column.removeViewAt(firstChild);
            cardWrap.addView(c, lp);
        }
        if (cardWrap.getChildCount() == 0) return null;
        ScrollView sv = new ScrollView(column.getContext());
        // Both new views carry TAG_WRAP. On a later onResume the row's grandparent is this
        // wrapper, so maybeSettingPage reuses it at index 0 instead of wrapping again.
        sv.setTag(TAG_WRAP);   // 免每次重包
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        sv.setScrollbarFadingEnabled(false);
        // Height 0 with weight 1 makes the scroller take the column's remaining height. Children
        // above the anchor stay fixed.
        column.addView(sv, firstChild, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));   // weight=1 占满剩余高度
        sv.addView(cardWrap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Logx.i("SETTING page wrapped in ScrollView rows=" + cardWrap.getChildCount());
        return cardWrap;
    }

    /**
     * 向上 6 层内是否有垂直滚动的祖先（ScrollView / RecyclerView / AbsListView）。
     */
    private static boolean insideVerticalScroll(View v) {
        ViewParent p = v.getParent();
        // Matching is by substring of the concrete class name, checked over at most 6 ancestors.
        // Names containing "Horizontal" are skipped so horizontal scrollers do not count.
        for (int i = 0; i < 6 && p instanceof View; i++, p = ((View) p).getParent()) {
            String n = p.getClass().getName();
            // 水平滚动容器不算
            if (n.contains("Horizontal")) continue;
            if (n.contains("ScrollView") || n.contains("RecyclerView") || n.contains("AbsListView")) return true;
        }
        return false;
    }

    /** 在设置页找开关行或版本行，找不到返回 null */
    private static View findSettingRow(View decor) {
        if (decor == null) return null;
        for (String id : SETTING_ROW_IDS) {
            View v = findByIdName(decor, id);
            if (v != null) return v;
        }
        return null;
    }

    /** setting_scroll 下的第一个 LinearLayout */
    private static ViewGroup scrollListOf(View decor) {
        View sc = findByIdName(decor, SETTING_SCROLL);
        if (!(sc instanceof ViewGroup)) return null;
        ViewGroup svg = (ViewGroup) sc;
        for (int i = 0; i < svg.getChildCount(); i++) {
            if (svg.getChildAt(i) instanceof LinearLayout) return (ViewGroup) svg.getChildAt(i);
        }
        return null;
    }

    private static void injectSettingCard(final Activity activity, final ViewGroup host, final int at, final int tries) {
        // The TAG_CARD check keeps injection single across the timed attempts, their retry chains
        // and repeated onResume calls.
        if (host.findViewWithTag(TAG_CARD) != null) return;
        View rowSwitch = findByIdName(host, SETTING_ROW_SWITCH);
        View rowVersion = findByIdName(host, SETTING_ROW_VALUE);
        // Each missing row falls back to the other. Only when neither id is found under host does
        // the fallback card get used.
        if (rowSwitch == null) rowSwitch = rowVersion;
        if (rowVersion == null) rowVersion = rowSwitch;
        ViewGroup rowParent = (rowSwitch != null && rowSwitch.getParent() instanceof ViewGroup) ? (ViewGroup) rowSwitch.getParent() : null;
        if (rowSwitch == null || rowVersion == null || rowParent == null) {
            injectFallbackCard(activity, host, at);
            return;
        }
        // 行容器尚未测量时每 200ms 重试，最多 12 次，之后改用兜底卡片
        if (rowParent.getWidth() <= 0) {
            if (tries < 12) {
                host.postDelayed(new Runnable() { @Override public void run() {
                    try { injectSettingCard(activity, host, at, tries + 1); }
                    catch (Throwable t) { Logx.e("injectSettingCard retry failed", t); }
                }}, 200);
                return;
            }
            injectFallbackCard(activity, host, at);
            return;
        }
        // When the rows sit in their own container, the card copies that container's background,
        // padding and LayoutParams so it looks like one more host group.
        final boolean outside = rowParent != host;   // 行容器不是插入容器时，卡片照搬行容器的背景与内衬
        final SharedPreferences sp = pref(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag(TAG_CARD);
        if (outside) {
            copyBackground(rowParent, card);
            card.setPadding(rowParent.getPaddingLeft(), rowParent.getPaddingTop(), rowParent.getPaddingRight(), rowParent.getPaddingBottom());
        } else {
            card.setPadding(0, 0, 0, 0);
        }
        // 开关图标：从宿主开关采样 ON/OFF 两态
        Drawable[] sw = switchDrawables(host, rowParent.getContext());
        String adaptNote = adaptedNote();
        View[] rows = new View[]{
                buildSwitchRow(activity, rowSwitch, "隐藏公告弹窗", "启动后不再弹出公告", true, sp.getBoolean(KEY_NOTICE, true), sw, sp, KEY_NOTICE),
                buildSwitchRow(activity, rowSwitch, "隐藏福利分类", "隐藏主页、探索片单里的「福利」分类", true, sp.getBoolean(KEY_WELFARE, true), sw, sp, KEY_WELFARE),
                buildSwitchRow(activity, rowSwitch, "屏蔽软件更新", "检测到新版本也不再弹窗提示", true, sp.getBoolean(KEY_UPDATE, true), sw, sp, KEY_UPDATE),
                buildValueRow(activity, rowVersion, rowSwitch, "检查更新", "检查插件的最新版本", moduleVersion(), titleInset(rowSwitch), new View.OnClickListener() {
                    @Override public void onClick(View v) { showCheckUpdate(activity); }
                }),
                buildSwitchRow(activity, rowSwitch, "适配说明", adaptNote,
                        false, false, sw, sp, null),
        };
        // A null row means the host row lacked a title or a switch view. It is left out rather
        // than added empty.
        for (int i = 0; i < rows.length; i++) if (rows[i] != null) card.addView(rows[i]);
        // 「模块设置」分组标题，插在卡片上方
        TextView group = buildGroupHeader(activity, rowSwitch, "模块设置", rowParent);
        ViewGroup.LayoutParams dlp;
        if (outside) {
            dlp = copyLp(rowParent.getLayoutParams());
        } else {
            dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (dlp instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) dlp).topMargin = dp(activity, 6);
        // Indices are clamped to the current child count, because host may have fewer children
        // than when at was computed.
        int idx = Math.min(at, host.getChildCount());
        if (group != null) { host.addView(group, idx, groupParams(activity, rowParent)); idx++; }
        host.addView(card, Math.min(idx, host.getChildCount()), dlp);
        Logx.i("SETTING card injected rows=" + card.getChildCount() + " header=" + (group != null) + " at=" + at + " outside=" + outside);
        scheduleNoteRefresh(activity);
    }

    /**
     * 兜底：找不到可照搬的宿主行时，注入自绘的圆角卡片（含「模块设置」标题）。
     */
    private static void injectFallbackCard(final Activity activity, ViewGroup container, int at) {
        if (container.findViewWithTag(TAG_CARD) != null) return;
        final SharedPreferences sp = pref(activity);
        String adaptNote = adaptedNote();
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag(TAG_CARD);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(HOST_CARD_BG);
        gd.setCornerRadius(dp(activity, 12));
        card.setBackground(gd);
        card.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 4));
        card.addView(fallbackRow(activity, sp, "隐藏公告弹窗", "启动后不再弹出公告", null, true, KEY_NOTICE, null));
        card.addView(fallbackRow(activity, sp, "隐藏福利分类", "隐藏主页、探索片单里的「福利」分类", null, true, KEY_WELFARE, null));
        card.addView(fallbackRow(activity, sp, "屏蔽软件更新", "检测到新版本也不再弹窗提示", null, true, KEY_UPDATE, null));
        card.addView(fallbackRow(activity, sp, "检查更新", "检查插件的最新版本", moduleVersion(), false, null, new View.OnClickListener() {
            @Override public void onClick(View v) { showCheckUpdate(activity); }
        }));
        card.addView(fallbackRow(activity, sp, "适配说明", adaptNote, null, false, null, null));
        TextView group = new TextView(activity);
        group.setText("模块设置");
        group.setTag(TAG_HEADER);
        group.setTextColor(0xFF8A8A8F);
        group.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        glp.topMargin = dp(activity, 14);
        int idx = Math.min(at, container.getChildCount());
        container.addView(group, idx, glp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(activity, 6);
        lp.bottomMargin = dp(activity, 8);
        // The card goes right after the header, clamped the same way.
        container.addView(card, Math.min(idx + 1, container.getChildCount()), lp);
        Logx.i("SETTING fallback card injected rows=" + card.getChildCount());
        scheduleNoteRefresh(activity);
    }

    /** 注入后延时几次刷新适配说明 */
    private static void scheduleNoteRefresh(final Activity activity) {
        Handler h = new Handler(Looper.getMainLooper());
        // adaptedNote() is read when the card is built. Rechecks at 1.5, 4 and 8 s pick up a later
        // change in HhkHooks.healthy().
        for (long d : new long[]{1500, 4000, 8000}) {
            h.postDelayed(new Runnable() { @Override public void run() {
                try { refreshAdaptedNote(activity); } catch (Throwable t) { Logx.e("refreshAdaptedNote failed", t); }
            }}, d);
        }
    }

    /** 找到卡片里的适配说明，按当前过滤状态刷新文案 */
    private static void refreshAdaptedNote(Activity activity) {
        if (activity.isFinishing()) return;
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        View card = decor == null ? null : decor.findViewWithTag(TAG_CARD);
        if (card == null) return;
        updateNote(card, adaptedNote(), 0);
    }

    /** 在子树中把现为任一适配说明文案的 TextView 改为 target */
    private static void updateNote(View v, String target, int depth) {
        if (v == null || depth > 12) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence cur = tv.getText();
            if (cur == null || target.contentEquals(cur)) return;
            // Only text that currently equals one of the two note texts is replaced. Other
            // TextViews in the card are left alone.
            if (TEXT_ADAPTED.contentEquals(cur) || TEXT_PARTIAL.contentEquals(cur)) {
                tv.setText(target);
                Logx.i("ADAPT note -> " + target);
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) updateNote(vg.getChildAt(i), target, depth + 1);
        }
    }

    /**
     * 兜底卡片的一行：左侧标题与说明，右侧开关或数值。
     */
    private static View fallbackRow(Activity activity, SharedPreferences sp, String title, String sub,
            String value, boolean hasSwitch, final String key, View.OnClickListener click) {
        RelativeLayout row = new RelativeLayout(activity);
        row.setPadding(0, dp(activity, 14), 0, dp(activity, 14));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.CENTER_VERTICAL);
        if (hasSwitch) tlp.rightMargin = dp(activity, 52);
        else if (value != null) tlp.rightMargin = dp(activity, 72);
        row.addView(text, tlp);
        TextView t1 = new TextView(activity);
        t1.setText(title);
        t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t1.setTextColor(0xFFE6E6E6);
        text.addView(t1);
        if (sub != null) {
            TextView t2 = new TextView(activity);
            t2.setText(sub);
            t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            t2.setTextColor(0xFF8A8A8F);
            LinearLayout.LayoutParams s2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            s2.topMargin = dp(activity, 3);
            text.addView(t2, s2);
        }
        if (value != null) {
            TextView tv = new TextView(activity);
            tv.setText(value);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tv.setTextColor(0xFF8A8A8F);
            RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            alp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            alp.addRule(RelativeLayout.CENTER_VERTICAL);
            row.addView(tv, alp);
        }
        if (hasSwitch) {
            final ImageView sw = new ImageView(activity);
            // The switch defaults to on when no value is stored, matching the defaults written by
            // applyDefaultOn.
            final boolean[] on = {sp.getBoolean(key, true)};
            sw.setImageDrawable(selfSwitch(on[0], activity, null));
            RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(dp(activity, 32), dp(activity, 19));
            slp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            slp.addRule(RelativeLayout.CENTER_VERTICAL);
            row.addView(sw, slp);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    on[0] = !on[0];
                    sw.setImageDrawable(selfSwitch(on[0], activity, null));
                    sp.edit().putBoolean(key, on[0]).apply();
                    Logx.i("SETTING " + key + "=" + on[0]);
                    // Tweaks are reapplied at once so hiding or restoring tabs and the notice does
                    // not wait for the next layout. The update switch only affects later
                    // Dialog.show calls.
                    try { applyUiTweaks(activity.getWindow().getDecorView()); }
                    catch (Throwable t) { Logx.e("applyUiTweaks failed", t); }
                }
            });
        } else if (click != null) {
            row.setClickable(true);
            row.setOnClickListener(click);
        }
        return row;
    }

    /** 「模块设置」标题：照搬宿主开关行副标题的样式，找不到时用默认样式。 */
    private static TextView buildGroupHeader(Context ctx, View rowSwitch, String text, ViewGroup rowParent) {
        TextView sub = subTextOf(rowSwitch);
        TextView group = new TextView(ctx);
        group.setText(text);
        group.setTag(TAG_HEADER);
        if (sub != null) {
            copyTextStyle(sub, group);
        } else {
            group.setTextColor(0xFF8A8A8F);
            group.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        return group;
    }

    private static LinearLayout.LayoutParams groupParams(Context ctx, ViewGroup rowParent) {
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // getLeft is in the parent's coordinates and is valid only after layout. injectSettingCard
        // calls this only once the row container has a width.
        glp.leftMargin = rowParent.getLeft() + dp(ctx, 16);
        glp.topMargin = dp(ctx, 14);
        glp.bottomMargin = 0;
        return glp;
    }

    /** 开关行里与主标题 setchildtext 同级的另一个 TextView（副标题） */
    private static TextView subTextOf(View rowSwitch) {
        TextView title = findTextById(rowSwitch, "setchildtext");
        if (title == null) return null;
        ViewParent tp = title.getParent();
        if (tp instanceof ViewGroup) {
            ViewGroup pr = (ViewGroup) tp;
            for (int i = 0; i < pr.getChildCount(); i++) {
                View c = pr.getChildAt(i);
                if (c != title && c instanceof TextView) return (TextView) c;
            }
        }
        return null;
    }

    /** 照搬宿主开关行生成一行；找不到标题或开关视图时返回 null */
    private static View buildSwitchRow(final Activity activity, View src, String title, String sub,
            boolean hasSwitch, boolean initOn, Drawable[] sw, final SharedPreferences sp, final String key) {
        TextView title0 = findTextById(src, "setchildtext");
        if (title0 == null) title0 = firstText(src, null);
        View row0 = title0 == null ? null : (View) title0.getParent();
        View clickArea = findByIdName(src, "select_click_area");
        View switchView = findByIdName(src, "switchonoff");
        if (title0 == null || switchView == null) return null;
        RelativeLayout row = new RelativeLayout(activity);
        copyBackground(src, row);
        row.setClickable(true);
        if (src.getLayoutParams() != null) row.setLayoutParams(copyLp(src.getLayoutParams()));
        // 开关尺寸与右边距取自宿主开关行，未测量时用默认值
        int iw = switchView.getWidth() > 0 ? switchView.getWidth() : dp(activity, 32);
        int ih = switchView.getHeight() > 0 ? switchView.getHeight() : dp(activity, 19);
        // This is the distance from the click area's right edge to the row's right edge. For
        // example, a row width of 1080 with area right 1035 gives 45 px. It is 15 dp while the row
        // is unmeasured.
        int endMargin = (clickArea != null && src.getWidth() > 0) ? (src.getWidth() - clickArea.getRight()) : dp(activity, 15);

        // 主副标题竖排，带开关时右侧留出开关位置
        LinearLayout columnL = new LinearLayout(activity);
        columnL.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                hasSwitch ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.CENTER_VERTICAL);
        llp.leftMargin = row0 != null ? row0.getLeft() : dp(activity, 15);
        // Space is reserved for the switch, its end margin and 8 dp. For example, 96 + 45 + 24 =
        // 165 px at density 3.
        if (hasSwitch) llp.rightMargin = iw + endMargin + dp(activity, 8);
        row.addView(columnL, llp);

        TextView titleV = new TextView(activity);
        titleV.setText(title);
        titleV.setSingleLine(true);
        copyTextStyle(title0, titleV);
        columnL.addView(titleV);
        // 副标题样式取自宿主同级的另一个 TextView
        TextView subText = null;
        if (row0 instanceof ViewGroup) {
            ViewGroup pr = (ViewGroup) row0;
            for (int i = 0; i < pr.getChildCount(); i++) {
                View c = pr.getChildAt(i);
                if (c != title0 && c instanceof TextView) { subText = (TextView) c; break; }
            }
        }
        TextView subV = new TextView(activity);
        subV.setText(sub);
        subV.setSingleLine(false);
        copyTextStyle(subText, subV);
        // 主副标题间距按宿主两者的实际位置差设为上内衬
        if (subText != null) subV.setPadding(subText.getPaddingLeft(), subText.getTop() - title0.getBottom(), subText.getPaddingRight(), subText.getPaddingBottom());
        columnL.addView(subV);

        ImageView swIv = new ImageView(activity);
        // Rows without a switch, such as the adaptation note, return before the icon is added and
        // get no click handler.
        if (!hasSwitch) return row;
        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(iw, ih);
        slp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        slp.addRule(RelativeLayout.CENTER_VERTICAL);
        slp.rightMargin = endMargin;
        row.addView(swIv, slp);
        final boolean[] on = {initOn};
        // The first image passes the host switch as the size reference. Clicks pass null, so any
        // self-drawn fallback then uses the 32×19 dp defaults.
        swIv.setImageDrawable(pick(sw, on[0], activity, switchView));
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                on[0] = !on[0];
                swIv.setImageDrawable(pick(sw, on[0], activity, null));
                if (key != null) {
                    sp.edit().putBoolean(key, on[0]).apply();
                    Logx.i("SETTING " + key + "=" + on[0]);
                    try { applyUiTweaks(activity.getWindow().getDecorView()); }
                    catch (Throwable t) { Logx.e("applyUiTweaks failed", t); }
                }
            }
        });
        return row;
    }

    /** 数值行：背景与右侧数值样式取自版本行，标题样式取自开关行；开关行无标题时返回 null */
    private static View buildValueRow(final Activity activity, View versionRow, View src, String title, String sub,
            String value, int leftMargin, View.OnClickListener click) {
        TextView title0 = findTextById(src, "setchildtext");
        if (title0 == null) title0 = firstText(src, null);
        TextView sub0 = subTextOf(src);
        TextView versionText = findTextById(versionRow, "tvCurrentVersion");
        if (title0 == null) return null;
        RelativeLayout row = new RelativeLayout(activity);
        copyBackground(versionRow, row);
        if (versionRow.getLayoutParams() != null) row.setLayoutParams(copyLp(versionRow.getLayoutParams()));
        if (click != null) { row.setClickable(true); row.setOnClickListener(click); }
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.CENTER_VERTICAL);
        llp.leftMargin = leftMargin;
        row.addView(col, llp);
        TextView t1 = new TextView(activity);
        t1.setText(title);
        t1.setSingleLine(true);
        copyTextStyle(title0, t1);
        col.addView(t1);
        if (sub != null) {
            TextView t2 = new TextView(activity);
            t2.setText(sub);
            t2.setSingleLine(false);
            if (sub0 != null) {
                copyTextStyle(sub0, t2);
                // 主副标题间距按宿主两者的实际位置差设为上内衬
                if (title0.getBottom() > 0)
                    t2.setPadding(sub0.getPaddingLeft(), sub0.getTop() - title0.getBottom(), sub0.getPaddingRight(), sub0.getPaddingBottom());
            } else {
                t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                t2.setTextColor(0xFF8A8A8F);
            }
            col.addView(t2);
        }
        TextView vt = new TextView(activity);
        vt.setText(value);
        vt.setSingleLine(true);
        copyTextStyle(versionText != null ? versionText : title0, vt);
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        vlp.addRule(RelativeLayout.CENTER_VERTICAL);
        vlp.rightMargin = (versionText != null && versionRow.getWidth() > 0) ? (versionRow.getWidth() - versionText.getRight()) : dp(activity, 15);
        row.addView(vt, vlp);
        return row;
    }

    /**
     * 宿主开关行标题所在容器的左边距，用于对齐自家行。
     */
    private static int titleInset(View src) {
        TextView t = findTextById(src, "setchildtext");
        if (t == null) t = firstText(src, null);
        if (t == null) return 0;
        // When the title has no View parent, the title's own left edge is used.
        View p = t.getParent() instanceof View ? (View) t.getParent() : t;
        return p.getLeft();
    }

    /**
     * 从宿主 id 含 switch 的 ImageView 采样 ON（偏橙）/OFF 两态图标，缺失的一态用自绘开关。
     */
    private static Drawable[] switchDrawables(View src, Context ctx) {
        List<ImageView> sws = new ArrayList<>();
        collectSwitchViews(src, sws, 0);
        Drawable on = null, off = null;
        for (ImageView iv : sws) {
            Drawable d = iv.getDrawable();
            Integer c = sampleColor(d);
            if (c == null) continue;
            // The first orange-sampled icon becomes ON and the first other one becomes OFF. Later
            // matches are ignored, and a state that is not found is self-drawn.
            if (isOrange(c)) { if (on == null) on = copyDrawable(d); }
            else { if (off == null) off = copyDrawable(d); }
        }
        if (on == null) on = selfSwitch(true, ctx, null);
        if (off == null) off = selfSwitch(false, ctx, null);
        Logx.i("SETTING switch drawables on=" + (on != null) + " off=" + (off != null));
        return new Drawable[]{on, off};
    }

    private static void collectSwitchViews(View v, List<ImageView> out, int depth) {
        if (v == null || depth > 20) return;
        // Only laid-out ImageViews whose id name contains "switch" (any case) are sampled.
        if (v instanceof ImageView && v.getWidth() > 0) {
            String n = idName(v);
            if (n != null && n.toLowerCase(Locale.ROOT).contains("switch")) out.add((ImageView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectSwitchViews(g.getChildAt(i), out, depth + 1);
        }
    }

    /** 取对应状态的图标，缺失时自绘 */
    private static Drawable pick(Drawable[] sw, boolean on, Context ctx, View ref) {
        // Index 0 is ON and 1 is OFF, matching the order returned by switchDrawables.
        Drawable d = sw[on ? 0 : 1];
        return d != null ? d : selfSwitch(on, ctx, ref);
    }

    /** 自绘开关：圆角轨道加白色圆形滑块，开时滑块在右、关时在左，尺寸取 ref 或默认值 */
    private static Drawable selfSwitch(boolean on, Context ctx, View ref) {
        int w = (ref != null && ref.getWidth() > 0) ? ref.getWidth() : dp(ctx, 32);
        int h = (ref != null && ref.getHeight() > 0) ? ref.getHeight() : dp(ctx, 19);
        // The knob inset is 7.5% of the track height, with a floor of 2 px. For the default 32×19
        // dp at density 3 (96×57 px): pad = round(4.275) = 4, knob = 57 − 8 = 49, and in the ON
        // state the thumb inset is left 96 − 49 − 4 = 43, right 4.
        int pad = Math.max(2, Math.round(h * 0.075f));   // 滑块与轨道边缘的间距
        int knob = h - pad * 2;
        GradientDrawable track = new GradientDrawable();
        track.setShape(GradientDrawable.RECTANGLE);
        track.setCornerRadius(h / 2f);
        track.setColor(on ? FALLBACK_ON : FALLBACK_OFF);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(0xFFFFFFFF);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{track, thumb});
        // ON puts the thumb at the right edge and OFF at the left. Both keep pad from the track's
        // edges.
        int l = on ? (w - knob - pad) : pad;
        int rr = on ? pad : (w - knob - pad);
        ld.setLayerInset(1, l, pad, rr, pad);
        return ld;
    }

    // ---- 样式照搬工具 ----

    /** 模块版本文案 */
    private static String moduleVersion() {
        return "V 1.0";
    }

    /** 检查更新弹窗：提示关注公众号获取新版，按钮为「复制名字」与「知道了」；弹窗失败时改为 Toast。 */
    private static void showCheckUpdate(final Activity activity) {
        try {
            final Dialog dialog = new Dialog(activity);
            Window window = dialog.getWindow();
            if (window != null) {
                // requestFeature has to run before setContentView, which comes further down.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                // A transparent window background leaves only the rounded root visible, with
                // dimming behind it.
                window.setBackgroundDrawable(new ColorDrawable(0x00000000));
                window.setDimAmount(0.6f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            int pad = dp(activity, 22);
            root.setPadding(pad, dp(activity, 20), pad, dp(activity, 18));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(HOST_DIALOG_BG);
            bg.setCornerRadius(dp(activity, 10));
            root.setBackground(bg);

            TextView title = new TextView(activity);
            title.setText("检查更新");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(0xE6FFFFFF);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            root.addView(title);

            TextView hint = new TextView(activity);
            hint.setText("关注公众号：" + COPY_TEXT + "\n获取最新模块版");
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            hint.setTextColor(0x99FFFFFF);
            hint.setGravity(Gravity.CENTER);
            hint.setLineSpacing(dp(activity, 2), 1f);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            hlp.topMargin = dp(activity, 12);
            hlp.bottomMargin = dp(activity, 4);
            root.addView(hint, hlp);

            LinearLayout btns = new LinearLayout(activity);
            btns.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 40));
            blp.topMargin = dp(activity, 16);
            root.addView(btns, blp);

            TextView copy = new TextView(activity);
            copy.setText("复制名字");
            copy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            copy.setTextColor(0xCCFFFFFF);
            copy.setGravity(Gravity.CENTER);
            GradientDrawable copyBg = new GradientDrawable();
            copyBg.setColor(0x00000000);
            copyBg.setCornerRadius(dp(activity, 22));
            copyBg.setStroke(dp(activity, 1), 0x33FFFFFF);
            copy.setBackground(copyBg);
            // Zero width with equal weights splits the row between the two buttons. The 10 dp
            // right margin is the gap between them.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            clp.rightMargin = dp(activity, 10);
            btns.addView(copy, clp);

            TextView ok = new TextView(activity);
            ok.setText("知道了");
            ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            ok.setTextColor(0xFFFFFFFF);
            ok.setTypeface(Typeface.DEFAULT_BOLD);
            ok.setGravity(Gravity.CENTER);
            GradientDrawable okbg = new GradientDrawable();
            okbg.setColor(FALLBACK_ON);
            okbg.setCornerRadius(dp(activity, 22));
            ok.setBackground(okbg);
            btns.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

            copy.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        ClipboardManager cm = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(ClipData.newPlainText(COPY_TEXT, COPY_TEXT));
                            Toast.makeText(activity, "已复制 " + COPY_TEXT, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable t) { Logx.e("copy " + COPY_TEXT + " failed", t); }
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });

            dialog.setContentView(root, new ViewGroup.LayoutParams(dp(activity, 290), ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(true);
            // This show goes through the module's own Dialog.show hook. None of the texts in this
            // dialog may contain an UPDATE_TEXTS entry, or the dialog is blocked while the update
            // switch is on.
            dialog.show();
        } catch (Throwable t) {
            Logx.e("showCheckUpdate failed", t);
            // Any failure while building or showing the dialog falls back to a long Toast with the
            // same hint.
            Toast.makeText(activity, "关注公众号：" + COPY_TEXT + "\n获取最新模块版", Toast.LENGTH_LONG).show();
        }
    }

    /** 把 src 的字色、字号、字体、字体内衬与行距照搬到 dst；src 为空时用白色 16sp */
    private static void copyTextStyle(TextView src, TextView dst) {
        if (src == null) {
            dst.setTextColor(0xFFFFFFFF);
            dst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            return;
        }
        dst.setTextColor(src.getCurrentTextColor());
        // getTextSize is already in pixels. Setting it in SP would scale it a second time.
        dst.setTextSize(TypedValue.COMPLEX_UNIT_PX, src.getTextSize());
        dst.setTypeface(src.getTypeface());
        dst.setIncludeFontPadding(src.getIncludeFontPadding());
        dst.setLineSpacing(src.getLineSpacingExtra(), src.getLineSpacingMultiplier());
    }

    /**
     * 把 src 的背景复制一份给 dst（有 ConstantState 时新建实例，否则共用原 Drawable）。
     */
    private static void copyBackground(View src, View dst) {
        Drawable bg = src == null ? null : src.getBackground();
        if (bg == null) return;
        // newDrawable gives dst its own instance, so bounds set by dst's layout do not move the
        // source view's background.
        dst.setBackground(bg.getConstantState() != null ? bg.getConstantState().newDrawable() : bg);
    }

    /** 复制 Drawable（有 ConstantState 时新建实例） */
    private static Drawable copyDrawable(Drawable d) {
        if (d == null) return null;
        return d.getConstantState() != null ? d.getConstantState().newDrawable() : d;
    }

    /** ImageView 的图标，其他视图返回 null */
    private static Drawable drawableOf(View src) {
        return src instanceof ImageView ? ((ImageView) src).getDrawable() : null;
    }

    private static ColorStateList tintOf(View src) {
        return src instanceof ImageView ? ((ImageView) src).getImageTintList() : null;
    }

    /** 取图标中出现最多的不透明像素颜色；失败返回 null */
    private static Integer sampleColor(Drawable d) {
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
        try {
            // Rendering is capped at 120×120 px to bound the pixel loop.
            int w = Math.min(d.getIntrinsicWidth(), 120), h = Math.min(d.getIntrinsicHeight(), 120);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            Map<Integer, Integer> freq = new HashMap<>();
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int px = bmp.getPixel(x, y);
                // >>> 24 gives the alpha as 0–255. Pixels with alpha under 200 are skipped, so a
                // fully translucent icon yields an empty map and a null result.
                if ((px >>> 24) < 200) continue;   // 跳过半透明像素
                freq.put(px, freq.containsKey(px) ? freq.get(px) + 1 : 1);
            }
            bmp.recycle();
            int best = 0;
            Integer dom = null;
            // Ties keep whichever entry the HashMap yields first.
            for (Map.Entry<Integer, Integer> e : freq.entrySet()) {
                if (e.getValue() > best) { best = e.getValue(); dom = e.getKey(); }
            }
            return dom;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 复制 LayoutParams（宽高、边距，以及 RelativeLayout 规则或 LinearLayout 权重与 gravity） */
    private static ViewGroup.LayoutParams copyLp(ViewGroup.LayoutParams src) {
        // Null becomes MATCH_PARENT × WRAP_CONTENT. Other non-relative params become LinearLayout
        // params, keeping weight and gravity only when the source had them.
        if (src == null) return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (src instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams s = (RelativeLayout.LayoutParams) src;
            RelativeLayout.LayoutParams d = new RelativeLayout.LayoutParams(s.width, s.height);
            copyMargins(s, d);
            // Rule verbs 0 through ALIGN_PARENT_END, the last one, are copied. getRule returns 0
            // for an unset verb, and either an anchor id or TRUE for a set one.
            for (int i = 0; i <= RelativeLayout.ALIGN_PARENT_END; i++) {
                int r = s.getRule(i);
                if (r != 0) d.addRule(i, r);
            }
            return d;
        }
        if (src instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams s = (ViewGroup.MarginLayoutParams) src;
            LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(s.width, s.height);
            copyMargins(s, d);
            if (src instanceof LinearLayout.LayoutParams) {
                d.weight = ((LinearLayout.LayoutParams) src).weight;
                d.gravity = ((LinearLayout.LayoutParams) src).gravity;
            }
            return d;
        }
        return new LinearLayout.LayoutParams(src.width, src.height);
    }

    private static void copyMargins(ViewGroup.MarginLayoutParams s, ViewGroup.MarginLayoutParams d) {
        d.leftMargin = s.leftMargin;
        d.topMargin = s.topMargin;
        d.rightMargin = s.rightMargin;
        d.bottomMargin = s.bottomMargin;
    }

    private static TextView findTextById(View root, String name) {
        View v = findByIdName(root, name);
        return v instanceof TextView ? (TextView) v : null;
    }

    /** 子树中第一个不等于 ex 的 TextView */
    private static TextView firstText(View root, TextView ex) {
        if (root instanceof TextView && root != ex) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextView hit = firstText(vg.getChildAt(i), ex);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    // ---- 通用工具 ----

    /**
     * 沿继承链向上 hook 名字在 names 中的方法，回调只对 target 实例生效。
     */
    private static void hookLifecycle(Class<?> target, String[] names, final OnInstance cb) {
        for (Class<?> c = target; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                boolean match = false;
                for (String n : names) if (n.equals(m.getName())) { match = true; break; }
                if (!match) continue;
                try {
                    m.setAccessible(true);
                    XposedBridge.hookMethod(m, new XC_MethodHook() {
                        @Override protected void afterHookedMethod(MethodHookParam p) {
                            // 父类方法也会被其他子类调用，只处理 target 实例；回调异常不抛回宿主
                            if (p.thisObject == null || !target.isInstance(p.thisObject)) return;
                            try {
                                cb.run(p.thisObject);
                            } catch (Throwable t) {
                                Logx.e("Extras callback failed", t);
                            }
                        }
                    });
                } catch (Throwable t) {
                    Logx.e("Extras hook " + m.getName() + " failed", t);
                }
            }
            // 到 android.* / androidx.* 类为止
            String cn = c.getName();
            // The break comes after this class's methods are hooked. The first android./androidx.
            // class in the chain is still hooked, and its superclasses are not.
            if (cn.startsWith("androidx.") || cn.startsWith("android.")) break;
        }
    }

    private static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID) return null;
        // getResourceEntryName throws for ids without a resource entry, such as generated ids.
        // Those views are treated as having no id.
        try { return v.getResources().getResourceEntryName(id); } catch (Throwable t) { return null; }
    }

    private static View findByIdName(View root, String name) {
        if (root == null || name == null) return null;
        // Depth-first, pre-order, first match wins, with no depth cap.
        if (name.equals(idName(root))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View hit = findByIdName(vg.getChildAt(i), name);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static int dp(Context c, float v) {
        // Rounds half up. For example, 15 dp at density 2.75 is 41.25 + 0.5, giving 41 px.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static Activity activityOf(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** 偏橙判定：红分量大于 120，且比绿、蓝各高出 50 以上，用于区分开关 ON/OFF 图标 */
    private static boolean isOrange(int c) {
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        // For example, FALLBACK_ON (245, 67, 0) is orange. FALLBACK_OFF (96, 96, 96) fails the r >
        // 120 test.
        return r > 120 && r > g + 50 && r > b + 50;
    }
}
