/*
 * Tests the Favorites screen that the main menu opens. Lessons are marked from their own screens'
 * action bars, or by writing the "sharedPrefs" keys directly. The tests then check what the list
 * shows, what it leaves out and how a mark changes between the screens.
 */
package com.talvolix.HowtodrawAnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;

public class FavoritesTest extends AppTestSupport {

    @Test
    public void favoritesListsTheMarkedLessonsUnmarksThemAndOpensThem() throws Exception {
        start();
        placeLesson(activity, 3, "Side face", 0xFF00897B, "i_3_icon.png");
        // Marks the bundled lesson, goes back to the category, then marks the downloaded one.
        openLesson(0, 0);
        tapMenu(R.id.favorites_button_false);
        back();
        clickRow(1);
        tapMenu(R.id.favorites_button_false);

        tapMenu(R.id.action_favorites);
        assertEquals("Favorites", title());
        assertEquals(2, rowCount());
        assertEquals("Round face | A face in three steps", rowText(0));
        assertEquals("Side face | A face seen from the side", rowText(1));
        assertEquals(0xFF00897B, pixel((ImageView) row(1).findViewById(R.id.icon)));
        assertTrue(shows((ImageView) row(0).findViewById(R.id.button), R.mipmap.ic_favorite_white_48dp));

        // The heart button unmarks the lesson and removes its row at once.
        row(0).findViewById(R.id.button).performClick();
        assertEquals(1, rowCount());
        assertEquals("Side face | A face seen from the side", rowText(0));
        clickRow(0);
        assertEquals("Side face", title());
        assertTrue(menu().findItem(R.id.favorites_button_true).isVisible());

        // the lesson unmarked on Favorites is no favourite on its own screen
        back();
        // The three backs go from the lesson through Favorites and the first lesson's screen back
        // to the category list.
        back();
        back();
        clickRow(0);
        assertEquals("Round face", title());
        assertTrue(menu().findItem(R.id.favorites_button_false).isVisible());
    }

    @Test
    public void aDownloadedFavouriteWithoutItsFileIsLeftOut() throws Exception {
        start();
        placeLesson(activity, 3, "Side face", 0xFF00897B);
        // Key 4 has no bundled lesson and no lesson file, so it is the one left out. Key 3 counts
        // because its JSON was placed above.
        activity.getSharedPreferences("sharedPrefs", 0).edit().putInt("2", 2).putInt("3", 3).putInt("4", 4).commit();
        tapMenu(R.id.action_favorites);
        assertEquals(2, rowCount());
        assertEquals("Big eye | An eye in two steps", rowText(0));
        assertEquals("Side face | A face seen from the side", rowText(1));
    }
}
