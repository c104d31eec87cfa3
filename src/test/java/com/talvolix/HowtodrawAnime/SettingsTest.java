/*
 * Picks a speed in SettingsActivity and checks that the step animation uses it. The settings
 * activity is built from the intent the main menu started, and its list preference dialog is
 * driven directly. The time between the first two frames is then measured.
 */
package com.talvolix.HowtodrawAnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestSupport {

    @Test
    public void theSpeedChosenInSettingsIsTheFrameTimeOfTheSteps() throws Exception {
        start();
        tapMenu(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the started activity but does not launch it, so the test builds it
        // from that intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // the user taps the speed preference, then "Very slow (2000 ms a frame)"
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 0, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Very slow (2000 ms a frame)", dialog.getListView().getAdapter().getItem(3));
        dialog.getListView().performItemClick(null, 3, 3);
        idle();
        assertEquals("2000", PreferenceManager.getDefaultSharedPreferences(activity).getString("speed", null));

        openLesson(0, 0);
        click(R.id.begin);
        waitUntil("the first frame", () -> shows(R.id.img, R.drawable.i_1_1_1));
        long firstShown = System.currentTimeMillis();
        waitUntil("the second frame", () -> shows(R.id.img, R.drawable.i_1_1_2));
        long frameTime = System.currentTimeMillis() - firstShown;
        // The bound is below 2000 ms to leave room for the 10 ms polling and for the moment at
        // which the first frame was noticed.
        assertTrue("frame time " + frameTime, frameTime > 1500);
    }
}
