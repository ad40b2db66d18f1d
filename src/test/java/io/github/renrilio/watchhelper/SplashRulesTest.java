/*
 * Checks how the module learns which method a splash screen uses to leave, with two local splash
 * activities in the first host's setup. One leaves only through a 跳过 button; the other starts the
 * main screen from onResume. The learned name is stored per package under KEY, and preferences are
 * cleared before each test.
 */
package io.github.renrilio.watchhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Views.idle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.salmon.film.main.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Framework;
import stubs.host.R;

/** Splash screens of other builds of the first host, in a JVM of their own. */
@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {
    /**
     * One stored skip name per host package.
     */
    private static final String KEY = "splash_skip_" + RuntimeEnvironment.getApplication().getPackageName();

    @Before
    public void load() throws Throwable {
        Framework.load(Framework.FIRST_HOST, Framework.firstHostLoader());
        HhkHooks.pref().edit().clear().commit();
    }

    /** No skip method of a known name: only its 跳过 button leaves it. */
    public static class ButtonSplashActivity extends Activity {
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            setContentView(R.layout.activity_splash);
            findViewById(R.id.tv_skip).setOnClickListener(v -> goMain());
        }

        /**
         * The method the button reaches, and the name the module is expected to record.
         */
        private void goMain() {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /** Leaves for the main screen from a lifecycle method. */
    public static class ResumeSplashActivity extends Activity {
        @Override protected void onResume() {
            super.onResume();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Test
    public void skipButtonIsClickedAndItsMethodLearned() {
        ButtonSplashActivity a = Robolectric.buildActivity(ButtonSplashActivity.class).setup().get();
        idle(300);
        // The module presses the skip button itself, and the method it reached is stored under the
        // package key.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("goMain", HhkHooks.pref().getString(KEY, null));
    }

    @Test
    public void lifecycleNameIsNeverLearned() {
        ResumeSplashActivity a = Robolectric.buildActivity(ResumeSplashActivity.class).setup().get();
        idle(300);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A lifecycle method is never recorded, and the module does not finish the activity
        // itself.
        assertNull(HhkHooks.pref().getString(KEY, null));
        assertFalse(a.isFinishing());
    }
}
