/*
 * Checks, under Robolectric with a main looper advanced by hand, that the splash screen starts the
 * next screen only after its delay. It opens the login screen when no driver is logged in and the
 * radar once one is. It opens nothing when the user backs out before the delay ends.
 */
package com.quaderio.ui;

import android.content.Intent;
import android.os.Looper;

import com.quaderio.Host;
import com.quaderio.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashWaitsItsDelayThenOpensLoginOrRadar() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 2900 ms the delay has not yet passed, so nothing has started. The further 200 ms
        // crosses three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Logging in changes the target, so a fresh splash is built. The first one has already
        // started its screen.
        Host.logInDriver();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(RadarActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Left with back during the delay, the splash opens nothing.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.get().onBackPressed();
        // Destroying the splash after back must drop its pending start, or the idle below would
        // run it.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
