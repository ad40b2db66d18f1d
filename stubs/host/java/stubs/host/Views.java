// Helpers of the example and the tests: find a view by its text, let the main looper run.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Views {
    private Views() {}

    /** Runs the main looper for that many milliseconds of clock time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first TextView under root whose text is exactly that, or null. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = text(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first switch or check box under root, or null. */
    public static CompoundButton toggle(View root) {
        if (root instanceof CompoundButton) return (CompoundButton) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                CompoundButton c = toggle(g.getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /** The texts of the visible TextViews under root that have one, in order. */
    public static List<String> shownTexts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView && ((TextView) root).length() > 0) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(shownTexts(g.getChildAt(i)));
        }
        return out;
    }
}
