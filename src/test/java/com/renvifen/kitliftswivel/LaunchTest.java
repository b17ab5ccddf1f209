/*
 * Launches MainActivity through TestTheApplication, checks the labels of the six buttons, and
 * shows that a click reaches BleBusiness's connection check.
 */
package com.renvifen.kitliftswivel;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android would: TheApplication, then MainActivity on its screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void opensTheLiftScreenWithTheServiceBound() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String[] words = {"Up", "Down", "Stop", "Left", "Right", "Connect"};
        int[] ids = {R.id.btn_lift_up_swivel, R.id.btn_lift_down_swivel, R.id.btn_lift_stop_swivel,
                R.id.btn_lift_left_swivel, R.id.btn_lift_right_swivel, R.id.btn_lift_connection};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(words[i], ((Button) activity.findViewById(ids[i])).getText().toString());
        }

        // Only a bound KITService lets a command get as far as the connection check.
        new Board("bolutek");
        // With the adapter on and no link, the click passes the Bluetooth check and stops at
        // not_connect; without a bound service it would not get this far.
        activity.findViewById(R.id.btn_lift_up_swivel).performClick();
        assertEquals(activity.getString(R.string.not_connect), ShadowToast.getTextOfLatestToast());
    }
}
