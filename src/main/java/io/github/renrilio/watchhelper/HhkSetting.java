/*
 * Adds a settings block to the host app's settings screen and shows small modal sheets for two of
 * its rows. An Xposed hook on every Activity's onResume calls maybePage. maybePage finds the
 * anchor row whose id name is lyt_teen and schedules inject several times. inject copies the look
 * of the host's own row, title text and switch to build a header and a card of rows, then inserts
 * them at the top of the anchor's parent list. Switch rows store booleans in the shared
 * preferences from HhkHooks and report each change back to HhkHooks. Value rows open sheets drawn
 * as a dimmed overlay on the decor view. View tags and the per-activity DONE map keep each screen
 * from receiving a second card or a second sheet.
 */
package io.github.renrilio.watchhelper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static helper that is never instantiated. All of its state is the DONE map plus the tags it sets
 * on the views it creates, so repeated resumes rely on those tags to find work that is already
 * done.
 */
final class HhkSetting {

    /**
     * Marks the injected card. It is not private, unlike the other tags, so it can be reached from
     * elsewhere in the package; inject and maybePage check for it to avoid adding a second card.
     */
    static final String TAG_CARD = "dylsnoad_hhk_card";
    /**
     * Marks the full-screen scrim of an open sheet; showSheet refuses to open a second sheet while
     * a view with this tag exists, and dismissSheet walks up to it.
     */
    private static final String TAG_SHEET = "dylsnoad_hhk_sheet";
    private static final String TAG_HEADER = "dylsnoad_hhk_header";
    /**
     * Marks the value TextView inside a value row so valueOf can find it from the clicked row and
     * update the tab summary in place.
     */
    private static final String TAG_VALUE = "dylsnoad_hhk_value";
    /**
     * Set on a ScrollView once its scrollbar hint has been scheduled, so limitHeight schedules the
     * hint only once per view.
     */
    private static final String TAG_SCROLL_HINTED = "dylsnoad_hhk_scrolled";
    /**
     * Text shown in the update sheet and copied to the clipboard by its copy button.
     */
    private static final String COPY_TEXT = "SampleChannel";

    /**
     * Colours used when the host has no resource of the looked-up name; FALLBACK_ROW_BG is also
     * the default card colour that darkCard measures.
     */
    private static final int FALLBACK_GREEN = 0xffaade00;
    private static final int FALLBACK_ROW_BG = 0xffebebeb;
    private static final int FALLBACK_BTN_BG = 0xffe6e6e6;
    private static final int FALLBACK_SUB_TEXT = 0xff9a9a9a;

    private static final String TEXT_HEADER = "插件设置";
    private static final String MODULE_VERSION = "1.0";
    private static final String ADAPTED_HOST_VERSION = "3.5.0";
    private static final String TEXT_ADAPTED = "仅在" + ADAPTED_HOST_VERSION + "上进行测试";

    /**
     * Resource id names looked up in the host's view tree: the switch row anchors the page and
     * supplies row and switch templates, and the value row supplies the value-text template.
     */
    private static final String ID_ROW_SWITCH = "lyt_teen";
    private static final String ID_ROW_VALUE = "lyt_version";

    /**
     * Records activities that already received a card. Weak keys let finished activities be
     * collected without explicit removal, and because WeakHashMap is not synchronized, every
     * access goes through its own lock.
     */
    private static final Map<Activity, Boolean> DONE = new WeakHashMap<>();

    private HhkSetting() {
    }

    /**
     * Call once at module load. hookAllMethods covers every onResume declared on Activity, so
     * every activity in the process passes through maybePage after its own onResume has run.
     * Failures are caught and logged at both levels so a module error never propagates into the
     * host's lifecycle.
     */
    static void install() {
        try {
            XposedBridge.hookAllMethods(Activity.class, "onResume", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    final Activity activity = (Activity) param.thisObject;
                    try {
                        maybePage(activity);
                    } catch (Throwable t) {
                        Logx.e("HHK setting page failed", t);
                    }
                }
            });
            Logx.x("HHK setting hook ok");
        } catch (Throwable t) {
            Logx.e("HHK setting install failed", t);
        }
    }

    private static void maybePage(final Activity activity) {
        // The decor view may be missing if the activity has no window yet, in which case this
        // resume is ignored and a later one can try again.
        View root = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (root == null) {
            return;
        }
        // Only a screen holding a view with the anchor id name counts as the settings page. The
        // anchor must sit in a ViewGroup, because that parent list is where the header and card
        // are inserted.
        final View switchRow = HhkHooks.findByIdName(root, ID_ROW_SWITCH);
        if (switchRow == null || !(switchRow.getParent() instanceof ViewGroup)) {
            return;
        }
        final ViewGroup list = (ViewGroup) switchRow.getParent();
        // Covers the common case of the page resuming again after the card is already in place.
        if (list.findViewWithTag(TAG_CARD) != null) {
            return;
        }

        // May be null; inject then falls back to the switch row for the value-text template.
        final View valueRow = HhkHooks.findByIdName(list, ID_ROW_VALUE);
        // All three runnables run on the main thread, as view changes must. inject is idempotent
        // through the tag check and DONE, so at most one of the 0, 300 and 900 ms attempts adds
        // the card for a given activity.
        Handler handler = new Handler(Looper.getMainLooper());
        // Retry a few times, the host list may not be laid out yet.
        for (final long delay : new long[]{0, 300, 900}) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        inject(activity, list, switchRow, valueRow);
                    } catch (Throwable t) {
                        Logx.e("HHK inject failed", t);
                    }
                }
            }, delay);
        }
    }

    private static void inject(Activity activity, ViewGroup list, View switchRow, View valueRow) {
        // A zero width means the anchor row has not been laid out yet. That attempt returns
        // without touching DONE, so a later delayed attempt can still succeed. Finishing
        // activities are skipped.
        if (list.findViewWithTag(TAG_CARD) != null || activity.isFinishing() || switchRow.getWidth() <= 0) {
            return;
        }
        synchronized (DONE) {
            // put returns the previous value, so only the first attempt that reaches here gets
            // null and continues. The activity is marked before the templates are checked, so if a
            // template is missing, later attempts for the same activity return here too.
            if (DONE.put(activity, Boolean.TRUE) != null) {
                return;
            }
        }

        // The first TextView of the host row provides title styling, and its first CompoundButton
        // is the switch to imitate.
        TextView titleTpl = firstText(switchRow);
        View switchTpl = firstSwitch(switchRow);
        if (titleTpl == null || switchTpl == null) {
            Logx.i("HHK setting template missing title=" + titleTpl + " switch=" + switchTpl);
            return;
        }
        // Depth-first, the second TextView of the value row is taken as the value-text template,
        // for example the version label after the row's title.
        TextView valueTpl = secondText(valueRow == null ? switchRow : valueRow);
        // May be null, as the checks below and in buildSwitchRow show; switch rows then start
        // checked.
        SharedPreferences pref = HhkHooks.pref();

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag(TAG_CARD);
        card.setBackground(cardBackground(activity));
        card.setClipToOutline(false);

        // Seven rows in this order: two switches, the tab picker row, two more switches, the
        // update row and the note row. The log line below reports this count.
        card.addView(buildSwitchRow(activity, switchRow, titleTpl, switchTpl, "隐藏推广入口",
                "隐藏我的页面的两个推广按钮", HhkHooks.KEY_APP_CENTER, pref));
        card.addView(buildSwitchRow(activity, switchRow, titleTpl, switchTpl, "隐藏首页每日推荐",
                "隐藏掉首页的每日推荐流", HhkHooks.KEY_DAILY, pref));
        card.addView(buildValueRow(activity, switchRow, titleTpl, valueTpl, "隐藏底部TAB",
                "勾选后不显示对应的底部入口", tabSummary(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // valueOf finds the tagged value TextView inside the clicked row, so the
                        // picker can rewrite the summary when the user confirms.
                        showTabPicker(activity, valueOf(v));
                    }
                }));
        card.addView(buildSwitchRow(activity, switchRow, titleTpl, switchTpl, "屏蔽公告",
                "屏蔽启动时的软件公告", HhkHooks.KEY_NOTICE, pref));
        card.addView(buildSwitchRow(activity, switchRow, titleTpl, switchTpl, "屏蔽软件更新",
                "屏蔽启动时的更新弹窗", HhkHooks.KEY_UPDATE, pref));
        card.addView(buildValueRow(activity, switchRow, titleTpl, valueTpl, "检查更新",
                "检查插件的最新版本", "V " + MODULE_VERSION, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCheckUpdate(v.getContext());
                    }
                }));
        card.addView(buildNoteRow(activity, switchRow, titleTpl));

        // Both params are derived from the host row's margins so the new block lines up with the
        // host's rows.
        ViewGroup.LayoutParams cardLp = cardParams(switchRow);
        ViewGroup.LayoutParams headerLp = headerParams(switchRow);
        // The header goes to index 0 first; inserting the card at index 1 then places it directly
        // below the header and above all of the host's existing rows.
        list.addView(buildHeader(activity, titleTpl), 0, headerLp);
        list.addView(card, 1, cardLp);
        Logx.i("HHK setting card injected rows=" + card.getChildCount());
    }

    /**
     * Aligns the header's text with the host title. getLeft gives the title's offset within its
     * row once laid out, for example 48 px gives a 48 px left padding. If the title has not been
     * positioned, its left margin is used, and 12dp if both are zero.
     */
    private static TextView buildHeader(Activity activity, TextView template) {
        TextView header = new TextView(activity);
        header.setTag(TAG_HEADER);
        header.setText(TEXT_HEADER);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        header.setTextColor(FALLBACK_SUB_TEXT);
        header.setSingleLine(true);
        ViewGroup.LayoutParams lp = template.getLayoutParams();
        int left = template.getLeft();
        if (left <= 0 && lp instanceof ViewGroup.MarginLayoutParams) {
            left = ((ViewGroup.MarginLayoutParams) lp).leftMargin;
        }
        header.setPadding(left > 0 ? left : dp(activity, 12), 0, 0, 0);
        return header;
    }

    /**
     * Copies the host row's horizontal margins so the header spans the same width, then adds 14dp
     * above and 6dp below to separate it from the rows around it.
     */
    private static ViewGroup.LayoutParams headerParams(View template) {
        ViewGroup.LayoutParams source = template.getLayoutParams();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (source instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams sourceLp = (ViewGroup.MarginLayoutParams) source;
            lp.leftMargin = sourceLp.leftMargin;
            lp.rightMargin = sourceLp.rightMargin;
        }
        lp.topMargin = dp(template.getContext(), 14);
        lp.bottomMargin = dp(template.getContext(), 6);
        return lp;
    }

    /**
     * Same horizontal margins as the header, with only a 6dp bottom gap between the card and the
     * host rows that follow.
     */
    private static ViewGroup.LayoutParams cardParams(View template) {
        ViewGroup.LayoutParams source = template.getLayoutParams();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (source instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams sourceLp = (ViewGroup.MarginLayoutParams) source;
            lp.leftMargin = sourceLp.leftMargin;
            lp.rightMargin = sourceLp.rightMargin;
        }
        lp.bottomMargin = dp(template.getContext(), 6);
        return lp;
    }

    /**
     * Rounded rectangle in the host's own label background colour and corner radius when the host
     * defines them by name, otherwise light grey with 8dp corners.
     */
    private static Drawable cardBackground(Activity activity) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(hostColor(activity, "labelBackgroundColor", FALLBACK_ROW_BG));
        background.setCornerRadius(hostDimen(activity, "bg_radius_normal", 8f));
        return background;
    }

    /**
     * A row is a FrameLayout around a horizontal line. The text block gets width 0 and weight 1,
     * so it takes all space left after the switch. The preference is read once here with true as
     * the default, so a missing key shows as on. The change listener writes the new value
     * asynchronously with apply and then tells HhkHooks which key changed.
     */
    private static View buildSwitchRow(Activity activity, View switchRow, TextView titleTpl, View switchTpl,
                                       String title, String summary, final String key, SharedPreferences pref) {
        FrameLayout row = newRow(activity, switchRow);
        LinearLayout inner = innerLine(activity, row);
        inner.addView(textBlock(activity, titleTpl, title, summary), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        View toggle = newSwitch(activity, switchTpl);
        // The listener is attached only when the new toggle is a CompoundButton; any other view is
        // shown but its state is not stored.
        if (toggle instanceof CompoundButton) {
            CompoundButton compound = (CompoundButton) toggle;
            compound.setChecked(pref == null || pref.getBoolean(key, true));
            compound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The preferences are fetched again at change time instead of reusing the
                    // instance captured at build time.
                    SharedPreferences sp = HhkHooks.pref();
                    if (sp != null) {
                        sp.edit().putBoolean(key, checked).apply();
                    }
                    Logx.i("HHK setting " + key + "=" + checked);
                    HhkHooks.onSettingChanged(key);
                }
            });
        }

        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchLp.gravity = Gravity.CENTER_VERTICAL;
        switchLp.leftMargin = dp(activity, 8);
        // The host switch's measured size is copied only when the template has been laid out;
        // otherwise the toggle wraps its content.
        if (switchTpl.getWidth() > 0 && switchTpl.getHeight() > 0) {
            switchLp.width = switchTpl.getWidth();
            switchLp.height = switchTpl.getHeight();
        }
        inner.addView(toggle, switchLp);
        return row;
    }

    /**
     * Builds a title and summary on the left with a value label at the end, and makes the whole
     * row the click target. The label takes its style from the value template, or from the title
     * template when there is none.
     */
    private static View buildValueRow(Activity activity, View switchRow, TextView titleTpl, TextView valueTpl,
                                      String title, String summary, String value, View.OnClickListener listener) {
        FrameLayout row = newRow(activity, switchRow);
        LinearLayout inner = innerLine(activity, row);
        inner.addView(textBlock(activity, titleTpl, title, summary), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView valueView = newText(activity, valueTpl == null ? titleTpl : valueTpl);
        valueView.setText(value);
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueView.setTag(TAG_VALUE);
        if (valueTpl != null) {
            // The relative drawables come back as start, top, end and bottom. They are copied only
            // if at least one is set, for example a trailing arrow on the host's value row,
            // together with its padding.
            Drawable[] drawables = valueTpl.getCompoundDrawablesRelative();
            if (drawables != null && (drawables[0] != null || drawables[1] != null || drawables[2] != null || drawables[3] != null)) {
                valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                valueView.setCompoundDrawablePadding(valueTpl.getCompoundDrawablePadding());
            }
        }

        LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueLp.leftMargin = dp(activity, 8);
        inner.addView(valueView, valueLp);

        // A null listener leaves the row inert, like a plain label.
        if (listener != null) {
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(listener);
        }
        return row;
    }

    /**
     * Informational row with only a title and summary and no trailing control or click handler.
     */
    private static View buildNoteRow(Activity activity, View switchRow, TextView titleTpl) {
        FrameLayout row = newRow(activity, switchRow);
        LinearLayout inner = innerLine(activity, row);
        inner.addView(textBlock(activity, titleTpl, "适配说明", TEXT_ADAPTED), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Stacks a single-line title and a summary of up to two lines. The summary size is 0.78 of the
     * title's pixel size, for example a 42 px title gives a 32.76 px summary; without a template
     * it falls back to 11sp.
     */
    private static LinearLayout textBlock(Activity activity, TextView template, String title, String summary) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = newText(activity, template);
        titleView.setText(title);
        titleView.setSingleLine(true);
        block.addView(titleView);

        TextView summaryView = new TextView(activity);
        if (template != null) {
            // getTextSize is in pixels, so the size is set in pixel units to avoid applying the
            // density a second time.
            summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, template.getTextSize() * 0.78f);
        } else {
            summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        }
        summaryView.setTextColor(FALLBACK_SUB_TEXT);
        summaryView.setText(summary);
        summaryView.setIncludeFontPadding(false);
        summaryView.setSingleLine(false);
        summaryView.setMaxLines(2);
        LinearLayout.LayoutParams summaryLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryLp.topMargin = dp(activity, 3);
        block.addView(summaryView, summaryLp);
        return block;
    }

    /**
     * Takes the host row's horizontal padding so the new content indents like the host's rows,
     * with a fixed 10dp above and below. The background is cleared so the card's rounded
     * background shows through.
     */
    private static FrameLayout newRow(Activity activity, View template) {
        FrameLayout row = new FrameLayout(activity);
        row.setBackground(null);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(template.getPaddingLeft(), dp(activity, 10), template.getPaddingRight(), dp(activity, 10));
        return row;
    }

    private static LinearLayout innerLine(Activity activity, FrameLayout row) {
        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        return inner;
    }

    /**
     * Copies the size in pixels, current colour, typeface, font padding and ellipsizing from the
     * template. Without a template it uses 14sp dark grey text.
     */
    private static TextView newText(Activity activity, TextView template) {
        TextView textView = new TextView(activity);
        if (template == null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            textView.setTextColor(0xff333333);
            return textView;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, template.getTextSize());
        textView.setTextColor(template.getCurrentTextColor());
        textView.setTypeface(template.getTypeface());
        textView.setIncludeFontPadding(template.getIncludeFontPadding());
        textView.setEllipsize(template.getEllipsize());
        return textView;
    }

    /**
     * Tries three sources in order: a switch inflated from the host's own settings layout, a new
     * instance of the template's class built through its single Context constructor, and finally a
     * plain platform Switch. Only the last two paths copy the template's look, since an inflated
     * host switch already carries the host's styling.
     */
    private static View newSwitch(Activity activity, View template) {
        View fresh = fromHostLayout(activity);
        if (fresh != null) {
            return fresh;
        }
        View toggle;
        try {
            toggle = template.getClass().getConstructor(Context.class).newInstance(activity);
        } catch (Throwable t) {
            Logx.i("HHK newSwitch fallback " + template.getClass().getName());
            toggle = new Switch(activity);
        }
        copySwitchLook(template, toggle);
        copyTint(template, toggle, "getThumbTintList", "setThumbTintList");
        copyTint(template, toggle, "getTrackTintList", "setTrackTintList");
        return toggle;
    }

    /**
     * Looks up a layout named activity_setting in the host package; getIdentifier returns 0 when
     * there is none. The layout is inflated detached and the whole layout is inflated again on
     * every call, once per switch row.
     */
    private static View fromHostLayout(Activity activity) {
        try {
            int id = activity.getResources().getIdentifier("activity_setting", "layout", activity.getPackageName());
            if (id == 0) {
                return null;
            }
            View setting = LayoutInflater.from(activity).inflate(id, null, false);
            View toggle = firstSwitch(setting);
            if (toggle != null) {
                // A view can have only one parent, so the switch must leave its inflated container
                // before it can be added to the card.
                ViewParent parent = toggle.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(toggle);
                }
                // Clearing the id keeps the copy from sharing an id with the host's own switch on
                // the same page.
                toggle.setId(View.NO_ID);
                Logx.i("HHK switch from host layout ok " + toggle.getClass().getSimpleName());
                return toggle;
            }
        } catch (Throwable t) {
            Logx.e("HHK inflate setting layout failed", t);
        }
        return null;
    }

    /**
     * Uses the public Switch API when both views are Switches, then also copies same-named private
     * fields by reflection so subclasses and non-Switch classes with matching fields get the
     * template's thumb, track and sizes. Any field either class lacks is skipped. The final log
     * line compares template and result drawables for inspection.
     */
    private static void copySwitchLook(View template, View toggle) {
        if (template == null || toggle == null) {
            return;
        }
        if (template instanceof Switch && toggle instanceof Switch) {
            Switch src = (Switch) template;
            Switch dst = (Switch) toggle;
            dst.setThumbDrawable(copyDrawable(src.getThumbDrawable()));
            dst.setTrackDrawable(copyDrawable(src.getTrackDrawable()));
            dst.setThumbTextPadding(src.getThumbTextPadding());
            dst.setSwitchMinWidth(src.getSwitchMinWidth());
            dst.setSwitchPadding(src.getSwitchPadding());
            dst.setShowText(src.getShowText());
        }
        copyDrawableField(template, toggle, "mThumbDrawable");
        copyDrawableField(template, toggle, "mTrackDrawable");
        copyIntField(template, toggle, "mSwitchMinWidth");
        copyIntField(template, toggle, "mSwitchPadding");
        copyIntField(template, toggle, "mThumbTextPadding");
        copyBoolField(template, toggle, "mSplitTrack");
        toggle.requestLayout();
        toggle.invalidate();
        Logx.i("HHK switch cls=" + template.getClass().getName()
                + " size=" + template.getWidth() + "x" + template.getHeight()
                + " thumb=" + desc(getFieldDrawable(template, "mThumbDrawable"))
                + " track=" + desc(getFieldDrawable(template, "mTrackDrawable"))
                + " now=" + desc(getFieldDrawable(toggle, "mThumbDrawable")));
    }

    /**
     * Short class and size label for logging, for example GradientDrawable(48x48).
     */
    private static String desc(Drawable drawable) {
        if (drawable == null) {
            return "null";
        }
        return drawable.getClass().getSimpleName() + "(" + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() + ")";
    }

    /**
     * Searches the class and then each superclass up to, but not including, Object, so inherited
     * private fields are found. Returns null when no class declares the field, or at once on any
     * other reflection failure.
     */
    static Field findField(Class<?> cls, String name) {
        while (cls != null && cls != Object.class) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Null when the field is missing, cannot be read, or holds something that is not a Drawable.
     */
    private static Drawable getFieldDrawable(View view, String name) {
        Field field = findField(view.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            Object object = field.get(view);
            if (object instanceof Drawable) {
                return (Drawable) object;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Does nothing unless both classes declare the field and the template's value is non-null. The
     * copy goes through copyDrawable so the two views do not share drawable state.
     */
    private static void copyDrawableField(View template, View toggle, String name) {
        Drawable drawable = getFieldDrawable(template, name);
        if (drawable == null) {
            return;
        }
        Field field = findField(toggle.getClass(), name);
        if (field == null) {
            return;
        }
        try {
            field.set(toggle, copyDrawable(drawable));
        } catch (Throwable t) {
            Logx.i("HHK copy " + name + " failed " + t);
        }
    }

    /**
     * Field.get and set box and unbox any type, so this copies ints and booleans alike, which is
     * why copyBoolField simply delegates here. The null check matters only for reference-typed
     * fields.
     */
    private static void copyIntField(View template, View toggle, String name) {
        Field source = findField(template.getClass(), name);
        Field target = findField(toggle.getClass(), name);
        if (source == null || target == null) {
            return;
        }
        try {
            Object value = source.get(template);
            if (value != null) {
                target.set(toggle, value);
            }
        } catch (Throwable ignore) {
        }
    }

    private static void copyBoolField(View template, View toggle, String name) {
        copyIntField(template, toggle, name);
    }

    /**
     * newDrawable from the constant state gives a separate instance. A drawable without constant
     * state is returned as is and therefore stays shared with the template.
     */
    private static Drawable copyDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            Drawable.ConstantState state = drawable.getConstantState();
            if (state != null) {
                return state.newDrawable();
            }
        } catch (Throwable ignore) {
        }
        return drawable;
    }

    /**
     * Uses public methods only, via getMethod. A class without the getter or setter is skipped
     * silently; other failures are logged. A null tint list is not copied, so the toggle keeps its
     * own tint.
     */
    private static void copyTint(View template, View toggle, String getter, String setter) {
        try {
            Method getMethod = template.getClass().getMethod(getter);
            Object value = getMethod.invoke(template);
            if (value == null) {
                return;
            }
            Method setMethod = toggle.getClass().getMethod(setter, ColorStateList.class);
            setMethod.invoke(toggle, value);
        } catch (NoSuchMethodException ignore) {
        } catch (Throwable t) {
            Logx.i("HHK copyTint " + getter + " failed " + t);
        }
    }

    private static TextView firstText(View root) {
        return nthText(root, 0);
    }

    private static TextView secondText(View root) {
        return nthText(root, 1);
    }

    /**
     * The one-element array is a counter shared across the whole recursion, counting TextViews
     * passed before the target.
     */
    private static TextView nthText(View root, int target) {
        return nthText(root, target, new int[]{0});
    }

    /**
     * Depth-first pre-order search. Each TextView that is not the target bumps the counter. For
     * target 1 in a row of title, summary and switch, the title raises the counter to 1 and the
     * summary is returned. CompoundButton extends TextView, so a switch met along the way is
     * counted as well.
     */
    private static TextView nthText(View view, int target, int[] counter) {
        if (view == null) {
            return null;
        }
        if (view instanceof TextView) {
            if (counter[0] == target) {
                return (TextView) view;
            }
            counter[0]++;
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView result = nthText(group.getChildAt(i), target, counter);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first CompoundButton in depth-first order, so a CheckBox or RadioButton
     * qualifies as well as a Switch.
     */
    private static View firstSwitch(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof CompoundButton) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = firstSwitch(group.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Needs an Activity because the sheet is added to an activity window. The row's context is the
     * activity the card was built with. The copy button copies the text and closes the sheet; the
     * other button only closes it.
     */
    private static void showCheckUpdate(Context context) {
        final Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null) {
            return;
        }

        int accent = hostColor(activity, "colorPrimary", FALLBACK_GREEN);
        int titleColor = hostColor(activity, "textPrimary", 0xff222222);
        int[] minor = minorButtonColors(activity);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 6));

        TextView title = new TextView(activity);
        title.setText("检查更新");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        title.setTextColor(titleColor);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(title);

        TextView content = new TextView(activity);
        content.setText("关注公众号：" + COPY_TEXT + "\n获取最新模块版");
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        content.setTextColor(FALLBACK_SUB_TEXT);
        content.setLineSpacing(dp(activity, 4), 1.0f);
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLp.topMargin = dp(activity, 10);
        panel.addView(content, contentLp);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsLp.topMargin = dp(activity, 20);
        panel.addView(buttons, buttonsLp);

        // Both buttons get weight 1 and width 0, so they split the row evenly, with a 5dp gap on
        // each side of the middle.
        TextView copy = pill(activity, "复制名字", minor[0], minor[1]);
        final TextView ok = pill(activity, "知道了", accent, 0xffffffff);
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        copyLp.rightMargin = dp(activity, 5);
        buttons.addView(copy, copyLp);
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        okLp.leftMargin = dp(activity, 5);
        buttons.addView(ok, okLp);

        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(activity, COPY_TEXT);
                dismissSheet(v);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet(v);
            }
        });
        showSheet(activity, panel);
    }

    /**
     * Centred label button with 11dp vertical and 8dp horizontal padding on a rounded, rippling
     * background.
     */
    private static TextView pill(Activity activity, String text, int background, int textColor) {
        TextView pill = new TextView(activity);
        pill.setText(text);
        pill.setGravity(Gravity.CENTER);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        pill.setTextColor(textColor);
        pill.setBackground(pillBg(activity, background));
        pill.setPadding(dp(activity, 8), dp(activity, 11), dp(activity, 8), dp(activity, 11));
        return pill;
    }

    /**
     * With no mask layer, the ripple is masked by the rounded rectangle, so the press feedback
     * stays inside the button's corners.
     */
    private static Drawable pillBg(Activity activity, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(color);
        background.setCornerRadius(hostDimen(activity, "bg_radius_normal", 8f));
        return new RippleDrawable(ColorStateList.valueOf(0x22000000), background, null);
    }

    /**
     * Walks the current tab names in display order and joins the hidden ones with an ideographic
     * comma. Names are normalised before the lookup, and display names are what is shown. It
     * returns the not-hidden text when the set is empty or when none of today's tabs match, for
     * example if only a tab that no longer exists is stored.
     */
    private static String tabSummary() {
        Set<String> hidden = HhkHooks.hiddenTabs();
        if (hidden.isEmpty()) {
            return "未隐藏";
        }
        StringBuilder out = new StringBuilder();
        for (String name : HhkHooks.tabNamesNow()) {
            if (hidden.contains(HhkHooks.normTab(name))) {
                if (out.length() > 0) {
                    out.append('、');
                }
                out.append(name);
            }
        }
        return out.length() == 0 ? "未隐藏" : out.toString();
    }

    /**
     * Builds a checklist of the current tabs. locked and checked are parallel to names and shared
     * with the click listeners. A locked tab starts unchecked even if it is stored as hidden, and
     * it can never be toggled. With five tabs, indices 0 and 4 are locked and 1 to 3 can be
     * chosen.
     */
    private static void showTabPicker(Activity activity, final TextView valueView) {
        final String[] names = HhkHooks.tabNamesNow().toArray(new String[0]);
        Set<String> hidden = HhkHooks.hiddenTabs();
        final boolean[] locked = new boolean[names.length];
        final boolean[] checked = new boolean[names.length];
        // The first and last tabs, and locked tabs, can never be hidden.
        for (int i = 0; i < names.length; i++) {
            locked[i] = HhkHooks.isLockedTab(HhkHooks.normTab(names[i])) || i == 0 || i == names.length - 1;
            checked[i] = !locked[i] && hidden.contains(HhkHooks.normTab(names[i]));
        }

        int accent = hostColor(activity, "colorPrimary", FALLBACK_GREEN);
        int titleColor = hostColor(activity, "textPrimary", 0xff222222);
        int[] minor = minorButtonColors(activity);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 6));

        TextView title = new TextView(activity);
        title.setText("隐藏底部TAB");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        title.setTextColor(titleColor);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(title);

        LinearLayout items = new LinearLayout(activity);
        items.setOrientation(LinearLayout.VERTICAL);
        final CheckBox[] boxes = new CheckBox[names.length];
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(0, dp(activity, 10), 0, dp(activity, 10));

            CheckBox box = new CheckBox(activity);
            // The box itself does not take input; the whole row's listener flips checked and
            // mirrors it onto the box, so the array is the only state read on confirm.
            box.setClickable(false);
            box.setFocusable(false);
            box.setEnabled(!locked[i]);
            box.setChecked(checked[i]);
            boxes[i] = box;
            item.addView(box, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView label = new TextView(activity);
            label.setText(names[i]);
            label.setTextSize(16f);
            label.setTextColor(titleColor);
            // Locked tabs are shown faded at 35% opacity and get no click listener below.
            label.setAlpha(locked[i] ? 0.35f : 1f);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.leftMargin = dp(activity, 8);
            item.addView(label, labelLp);

            if (!locked[i]) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checked[index] = !checked[index];
                        boxes[index].setChecked(checked[index]);
                    }
                });
            }
            items.addView(item);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(items, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollLp.topMargin = dp(activity, 6);
        panel.addView(scroll, scrollLp);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsLp.topMargin = dp(activity, 16);
        panel.addView(buttons, buttonsLp);

        TextView cancel = pill(activity, "取消", minor[0], minor[1]);
        TextView ok = pill(activity, "确定", accent, 0xffffffff);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cancelLp.rightMargin = dp(activity, 5);
        buttons.addView(cancel, cancelLp);
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        okLp.leftMargin = dp(activity, 5);
        buttons.addView(ok, okLp);

        // Runs after the ScrollView has been added to the panel, so its layout params already
        // exist when limitHeight reads them.
        limitHeight(activity, scroll, names.length,
                activity.getResources().getDisplayMetrics().heightPixels);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet(v);
            }
        });
        // Collects the display names of checked rows, so locked tabs are never included. It then
        // stores them, asks HhkHooks to refresh the tabs and rewrites the row's summary before
        // closing.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> picked = new ArrayList<>();
                for (int i = 0; i < names.length; i++) {
                    if (checked[i]) {
                        picked.add(names[i]);
                    }
                }
                HhkHooks.setHiddenTabs(picked);
                HhkHooks.refreshTabs();
                if (valueView != null) {
                    valueView.setText(tabSummary());
                }
                dismissSheet(v);
            }
        });

        // The busy flag is raised only while the sheet is being attached and is lowered in finally
        // even if that throws; showSheet runs synchronously.
        HhkHooks.busy(true);
        try {
            showSheet(activity, panel);
        } catch (Throwable t) {
            Logx.e("HHK tab picker failed", t);
        } finally {
            HhkHooks.busy(false);
        }
    }

    /**
     * Draws the sheet as an overlay on the decor view instead of a dialog, and opens nothing while
     * another sheet is present. The panel is clickable so taps inside it are consumed and do not
     * reach the scrim's dismiss listener. Its padding is reset here, so the callers' 6dp bottom
     * padding becomes 18dp.
     */
    private static void showSheet(final Activity activity, LinearLayout panel) {
        if (activity.getWindow() == null || !(activity.getWindow().getDecorView() instanceof ViewGroup)) {
            return;
        }
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (root.findViewWithTag(TAG_SHEET) != null) {
            return;
        }
        panel.setClickable(true);
        panel.setBackground(sheetBg(activity));
        panel.setElevation(dp(activity, 6));
        panel.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 18));

        FrameLayout scrim = new FrameLayout(activity);
        scrim.setTag(TAG_SHEET);
        scrim.setBackgroundColor(0x80000000);
        scrim.setClickable(true);
        scrim.setFocusableInTouchMode(true);

        // The panel is 84% of the screen width, for example 907 px on a 1080 px wide screen,
        // centred by gravity.
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.84f);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.CENTER;
        scrim.addView(panel, panelLp);

        scrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet(v);
            }
        });
        // Back is consumed on both down and up so the activity does not also handle it, and the
        // sheet closes on the up event. Key events only reach the scrim while it holds focus,
        // which is why it is focusable in touch mode and requests focus once attached.
        scrim.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismissSheet(v);
                }
                return true;
            }
        });
        root.addView(scrim, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrim.requestFocus();
    }

    /**
     * Walks up from any view inside a sheet to the tagged scrim and removes it from the decor
     * view. Called with a view outside a sheet, it does nothing.
     */
    private static void dismissSheet(View view) {
        View current = view;
        while (current != null) {
            if (TAG_SHEET.equals(current.getTag())) {
                ViewParent parent = current.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(current);
                }
                return;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
    }

    /**
     * On a dark host card colour the sheet uses that same host colour; otherwise the sheet is
     * plain white.
     */
    private static Drawable sheetBg(Activity activity) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(darkCard(activity)
                ? hostColor(activity, "labelBackgroundColor", 0xffffffff)
                : 0xffffffff);
        background.setCornerRadius(hostDimen(activity, "bg_radius_normal", 8f));
        return background;
    }

    /**
     * Returns the secondary button's background and text colour, in that order, picked to contrast
     * with a dark or light theme.
     */
    private static int[] minorButtonColors(Activity activity) {
        if (darkCard(activity)) {
            return new int[]{0xff4a4b55, FALLBACK_ROW_BG};
        }
        return new int[]{FALLBACK_BTN_BG, 0xff333333};
    }

    /**
     * Treats the host card colour as dark when its luminance is below 0.5. The light grey fallback
     * gives about 0.92, so it counts as light.
     */
    private static boolean darkCard(Activity activity) {
        return luminance(hostColor(activity, "labelBackgroundColor", FALLBACK_ROW_BG)) < 0.5f;
    }

    /**
     * Weighted sum of the channels scaled to the range 0 to 1. For 0xff4a4b55 it is (0.299·74 +
     * 0.587·75 + 0.114·85) / 255, about 0.29.
     */
    private static float luminance(int color) {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    /**
     * Caps the list at half the screen height when rows of about 46dp each would not fit. For
     * example, 10 tabs at density 3 need 1380 px, which on a 2400 px tall screen is capped at 1200
     * px. Shorter lists keep wrap_content and get no scrollbar hint.
     */
    private static void limitHeight(Activity activity, final ScrollView scroll, int count, int screenHeight) {
        int maxHeight = (int) (screenHeight * 0.5f);
        int needHeight = count * dp(activity, 46);
        if (needHeight <= maxHeight) {
            return;
        }

        ViewGroup.LayoutParams lp = scroll.getLayoutParams();
        if (lp.height != maxHeight) {
            lp.height = maxHeight;
            scroll.setLayoutParams(lp);
        }
        // The first nudge after 120 ms draws the scrollbar, which stays visible because fading is
        // off. At 1600 ms fading is switched back on and a second nudge starts the fade. Scrolling
        // by +1 and then -1 leaves the position unchanged.
        if (!TAG_SCROLL_HINTED.equals(scroll.getTag())) {
            scroll.setTag(TAG_SCROLL_HINTED);
            scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
            scroll.setScrollbarFadingEnabled(false);
            // Nudge the scroll position so the scrollbar is drawn as a hint.
            scroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollBy(0, 1);
                    scroll.scrollBy(0, -1);
                }
            }, 120L);
            scroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scroll.setScrollbarFadingEnabled(true);
                    scroll.scrollBy(0, 1);
                    scroll.scrollBy(0, -1);
                }
            }, 1600L);
        }
    }

    /**
     * Searches the clicked row for the tagged value label; returns null for a non-group view or a
     * row without one.
     */
    private static TextView valueOf(View root) {
        if (root instanceof ViewGroup) {
            View view = ((ViewGroup) root).findViewWithTag(TAG_VALUE);
            return view instanceof TextView ? (TextView) view : null;
        }
        return null;
    }

    /**
     * Puts the text on the clipboard under a fixed clip label and confirms with a short toast;
     * failures are logged instead of thrown.
     */
    private static void copy(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("dylsnoad", text));
            Toast.makeText(context, "已复制：" + text, Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Logx.e("HHK copy failed", t);
        }
    }

    /**
     * Looks up a colour by name in the host package so the UI follows the host theme.
     * getIdentifier returns 0 when there is no such name, which selects the fallback.
     */
    private static int hostColor(Context context, String name, int fallback) {
        try {
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name, "color", context.getPackageName());
            return id != 0 ? resources.getColor(id) : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * getDimension already returns pixels, while the fallback is given in dp and converted. For
     * example, 8dp at density 2.75 gives 22 px.
     */
    private static float hostDimen(Context context, String name, float fallback) {
        try {
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name, "dimen", context.getPackageName());
            return id != 0 ? resources.getDimension(id) : dp(context, fallback);
        } catch (Throwable t) {
            return dp(context, fallback);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 14dp at density
     * 2.625 is 36.75, plus 0.5 gives 37.25, which truncates to 37 px.
     */
    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
