/*
 * Checks that, with no stored sign-in, MainActivity finishes during setup and hands over to
 * FirstTimeActivity.
 */
package com.welsavio.sudakids;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welsavio.sudakids.activity.FirstTimeActivity;
import com.welsavio.sudakids.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void server() {
        StandIn.start();
    }

    @Test
    public void freshInstallOpensLogin() {
        // setup runs create, start and resume, so any redirect made in those callbacks has already
        // happened when isFinishing is read.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertTrue(StandIn.follow(main) instanceof FirstTimeActivity);
    }
}
