/*
 * Tests the lesson screens: the info screen and the step screen that Begin opens. Frame animation
 * is awaited with waitUntil, which drives the main looper until the image view shows the expected
 * bitmap. Steps are checked through their counter text, description and images, and favourites
 * through both the action bar and "sharedPrefs".
 */
package com.talvolix.HowtodrawAnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import java.io.File;

import org.junit.Test;

public class LessonTest extends AppTestSupport {

    /** Waits for a step's first frame, then for its last one. */
    private void assertFrames(int first, int last) throws InterruptedException {
        // A wait on the first frame, then on the last, proves the animation moves on rather than
        // showing a single image.
        waitUntil("the first frame", () -> shows(R.id.img, first));
        waitUntil("the last frame", () -> shows(R.id.img, last));
    }

    @Test
    public void lessonInfoShowsABundledAndADownloadedLesson() throws Exception {
        start();
        openLesson(0, 0);
        assertEquals("Round face", title());
        assertEquals("Round face / A face in three steps", text(R.id.description));
        assertTrue(shows(R.id.img, R.drawable.i_1_image));
        back();
        back();

        placeLesson(activity, 3, "Side face", 0xFF00897B, "i_3_image.png");
        // The same JSON is rewritten, but with another colour and another PNG name. The image
        // keeps the first colour and the step frame gets the second.
        placeLesson(activity, 3, "Side face", 0xFF004D40, "i_3_1_1.png");
        openLesson(0, 1);
        assertEquals("Side face", title());
        assertEquals("Side face / About Side face", text(R.id.description));
        assertEquals(0xFF00897B, pixel(R.id.img));
        click(R.id.begin);
        assertEquals("1 of 1", text(R.id.steps_counter));
        waitUntil("the downloaded frame", () -> pixel(R.id.img) == 0xFF004D40);
        back();
        back();
        back();

        // a lesson file that can't be read still begins, with the defaults, and replays
        writeFile(new File(storage(activity), "3_en.json"), "{");
        openLesson(0, 1);
        click(R.id.begin);
        assertNotNull(activity.findViewById(R.id.steps_counter));
        click(R.id.replay);
        // Replaying the defaults leaves the counter empty, unlike the "1 of 3" of a readable
        // lesson.
        assertEquals("", text(R.id.steps_counter));
    }

    @Test
    public void stepsAnimateTheirFramesMoveOnWrapAndGoBack() throws Exception {
        start();
        openLesson(0, 0);
        click(R.id.begin);
        assertEquals("Round face", title());
        assertEquals("1 of 3", text(R.id.steps_counter));
        assertEquals("Draw a circle for the head", text(R.id.description));
        assertFrames(R.drawable.i_1_1_1, R.drawable.i_1_1_2);
        // The item-wide image sits next to the images of the step.
        assertTrue(shows(R.id.item_extra_tech_img, R.drawable.i_1_eti));
        assertTrue(shows(R.id.tech_img, R.drawable.i_1_1_ti));
        assertTrue(shows(R.id.extra_tech_img, R.drawable.i_1_1_eti));

        click(R.id.replay);
        assertFrames(R.drawable.i_1_1_1, R.drawable.i_1_1_2);
        click(R.id.next);
        assertEquals("2 of 3", text(R.id.steps_counter));
        assertEquals("Add the jaw and the chin", text(R.id.description));
        assertTrue(shows(R.id.tech_img, R.drawable.i_1_2_ti));
        assertFrames(R.drawable.i_1_2_1, R.drawable.i_1_2_3);
        click(R.id.next);
        assertEquals("3 of 3", text(R.id.steps_counter));
        // a description of three characters or fewer hides its container
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.descriptionContainer).getVisibility());
        assertFrames(R.drawable.i_1_3_1, R.drawable.i_1_3_2);
        click(R.id.next);
        // Next on the last step wraps to the first.
        assertEquals("1 of 3", text(R.id.steps_counter));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.descriptionContainer).getVisibility());
        assertFrames(R.drawable.i_1_1_1, R.drawable.i_1_1_2);
        // previous on the first step only replays it
        click(R.id.preview);
        assertEquals("1 of 3", text(R.id.steps_counter));
        assertFrames(R.drawable.i_1_1_1, R.drawable.i_1_1_2);
        click(R.id.next);
        assertFrames(R.drawable.i_1_2_1, R.drawable.i_1_2_3);
        // Previous from step 2 goes back to step 1.
        click(R.id.preview);
        assertEquals("1 of 3", text(R.id.steps_counter));
        assertFrames(R.drawable.i_1_1_1, R.drawable.i_1_1_2);
    }

    private void assertFavourite(boolean favourite) {
        Menu menu = menu();
        assertEquals(!favourite, menu.findItem(R.id.favorites_button_false).isVisible());
        assertEquals(favourite, menu.findItem(R.id.favorites_button_true).isVisible());
        // The lesson is stored under its ident, "1", in "sharedPrefs" while it is marked.
        assertEquals(favourite, activity.getSharedPreferences("sharedPrefs", 0).contains("1"));
    }

    @Test
    public void theActionBarTogglesTheFavouriteMarkOnLessonInfoAndStep() throws Exception {
        start();
        openLesson(0, 0);
        assertFavourite(false);
        tapMenu(R.id.favorites_button_false);
        assertFavourite(true);
        // The mark set on the info screen also shows on the step screen, and it can be toggled
        // there.
        click(R.id.begin);
        assertFavourite(true);
        tapMenu(R.id.favorites_button_true);
        assertFavourite(false);
        tapMenu(R.id.favorites_button_false);
        assertFavourite(true);
        back();
        tapMenu(R.id.favorites_button_true);
        assertFavourite(false);
    }
}
