/*
 * Checks the start screen's category rows and the lesson list of a category. The tests compare
 * bundled lessons with lessons placed in storage by AppTestSupport. Counts and button icons show
 * which of the three states each lesson is in.
 */
package com.talvolix.HowtodrawAnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import java.io.File;

import org.junit.Test;

public class CategoriesTest extends AppTestSupport {

    @Test
    public void startListsTheCategoriesWithTheirCounts() throws Exception {
        start();
        assertEquals("Categories", title());
        assertEquals(3, rowCount());
        assertEquals("Faces | Loaded: 1 / To download: 1", rowText(0));
        assertEquals("Eyes | Loaded: 1 / To download: 0", rowText(1));
        assertEquals("Full body | Loaded: 0 / To download: 1", rowText(2));
        // The icon comes from the bundled drawable named after the category.
        assertTrue(shows((ImageView) row(2).findViewById(R.id.icon), R.drawable.cat_3_icon));

        // a lesson file in storage moves the lesson from "to download" to "loaded"
        placeLesson(activity, 3, "Side face", 0xFF00897B);
        // Opening and leaving a category brings the start screen back, and the counts are read
        // again there.
        clickRow(0);
        back();
        assertEquals("Faces | Loaded: 2 / To download: 0", rowText(0));
    }

    @Test
    public void aCategoryListsBundledThenDownloadedThenToDownloadLessons() throws Exception {
        start();
        // the list in storage is read instead of the bundled one
        writeFile(new File(storage(activity), "list_en.json"), "{\"items\":["
                + "{\"ident\":5,\"category_ident\":1,\"name\":\"Smile\",\"description\":\"Mouths\"},"
                + "{\"ident\":3,\"category_ident\":1,\"name\":\"Side face\",\"description\":\"Profiles\"},"
                + "{\"ident\":4,\"category_ident\":3,\"name\":\"Standing girl\",\"description\":\"Figures\"}]}");
        // Lesson 3 is now downloaded. Lesson 5, which appears only in the stored list, is still to
        // download.
        placeLesson(activity, 3, "Side face", 0xFF00897B, "i_3_icon.png");
        // Opens and leaves the second category only to bring the start screen back with new
        // counts.
        clickRow(1);
        back();
        assertEquals("Faces | Loaded: 2 / To download: 1", rowText(0));

        // the ad branch is random: each time the list opens
        for (int i = 0; i < 6; i++) {
            clickRow(0);
            assertEquals("Faces", title());
            back();
            assertEquals("Categories", title());
        }
        // Rows come bundled first, then downloaded, then to download.
        clickRow(0);
        assertEquals(3, rowCount());
        assertEquals("Round face | A face in three steps", rowText(0));
        // The second line comes from the list's description "Profiles", not from the "About Side
        // face" in the lesson file.
        assertEquals("Side face | Profiles", rowText(1));
        assertEquals("Smile | Mouths", rowText(2));
        int[] buttons = {R.mipmap.ic_check_circle_white_48dp, R.mipmap.ic_delete_forever_white_48dp,
                R.mipmap.ic_get_app_white_48dp};
        for (int i = 0; i < 3; i++) {
            assertTrue(shows((ImageView) row(i).findViewById(R.id.button), buttons[i]));
        }
        // The downloaded row shows the PNG from storage, and the bundled row shows its drawable.
        assertEquals(0xFF00897B, pixel((ImageView) row(1).findViewById(R.id.icon)));
        assertTrue(shows((ImageView) row(0).findViewById(R.id.icon), R.drawable.i_1_icon));
    }
}
