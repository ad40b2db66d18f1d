/*
 * Covers the first host's splash screen and config getters with the module loaded before each
 * test. It checks module health, the muted and unclickable splash ad, and that a stale stored skip
 * method gets replaced by the one the host really has. It also checks that the config getters come
 * back empty.
 */
package io.github.renrilio.watchhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Views.idle;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.c.data.AppAccelerate;
import com.salmon.film.main.ui.MainActivity;
import com.salmon.film.main.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Framework;
import stubs.host.R;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void load() throws Throwable {
        Framework.load(Framework.FIRST_HOST, Framework.firstHostLoader());
    }

    @Test
    public void moduleLoadsAndIsHealthy() {
        assertTrue(HhkHooks.healthy());
    }

    @Test
    public void splashAdIsMutedAndSkippedByItsMethod() {
        // A method learned for an earlier version of the host that this one no longer has.
        String key = "splash_skip_" + RuntimeEnvironment.getApplication().getPackageName();
        // A stored name the host's splash no longer has must not stop the skip.
        HhkHooks.pref().edit().putString(key, "gone").commit();
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(600);
        ViewGroup ad = a.findViewById(R.id.mk);
        // The ad container is transparent, unclickable and emptied, and a touch on it never counts
        // as an ad click.
        assertEquals(0f, ad.getAlpha(), 0f);
        assertFalse(ad.isClickable());
        assertEquals(0, ad.getChildCount());
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(a.adClicked);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // After skipping, the stale name is replaced with the method that worked.
        assertEquals("s6F", HhkHooks.pref().getString(key, null));
    }

    @Test
    public void configGettersComeBackEmpty() {
        AppAccelerate c = AppAccelerate.load();
        // Both getters return empty, and their has-checks report false.
        assertTrue(c.getSplash().isEmpty());
        assertFalse(c.hasSplash());
        assertTrue(c.getDhz().isEmpty());
        assertFalse(c.hasDhz());
    }
}
