/*
 * One test walks the splash screen on Robolectric's looper clock: the database singleton must
 * exist before any activity, then the splash shows its texts and hands over to MainActivity at 2.5
 * seconds, finishing itself.
 */
package com.bridelin.mauritius.eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bridelin.mauritius.eduapp.storage.DatabaseAdapter;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way Android does: EduApplication, then the launcher SplashActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheCurriculumScreenAfterTwoAndAHalfSeconds() {
        assertNotNull(DatabaseAdapter.getInstance());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Mauritius", ((TextView) splash.findViewById(R.id.line1)).getText().toString());
        assertNotNull(((TextView) splash.findViewById(R.id.line2)).getTypeface());

        // 2400 ms is just short of the delay, so nothing may have started yet.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A further 100 ms makes 2500 ms, by when MainActivity must have been started.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Builds MainActivity from the very intent the splash sent; the test passes if set-up
        // throws nothing.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
