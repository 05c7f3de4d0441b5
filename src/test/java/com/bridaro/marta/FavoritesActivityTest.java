/*
 * Checks FavoritesActivity against served galleries. It pages only through the stored favorite
 * links, shows the position as index/total and hides the arrow at each end. Its heart removes the
 * shown picture from the favorites file. The helpers come from PictureActivityTest, and tearDown
 * stops the server after each test.
 */
package com.bridaro.marta;

import static com.bridaro.marta.PictureActivityTest.favIcon;
import static com.bridaro.marta.PictureActivityTest.open;
import static com.bridaro.marta.PictureActivityTest.text;
import static com.bridaro.marta.PictureActivityTest.visibility;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void showsOnlyTheFavoritePicturesWithHeartAndPaging() throws Exception {
        TestServer.gallery(null, "Sunrise", "Forest", "Ocean", "Night");
        // Favorites are stored before the screen opens so that it reads them on creation. The
        // links come from TestServer.link so they match what the gallery serves.
        FilesHandler favorites = new FilesHandler(RuntimeEnvironment.getApplication());
        favorites.addFavorite(TestServer.link("Forest"));
        favorites.addFavorite(TestServer.link("Night"));
        FavoritesActivity activity = open(FavoritesActivity.class, 0).get();

        assertEquals("favorites", text(activity, R.id.my_toolbar_title));
        assertEquals("1/2", text(activity, R.id.tv_count));
        assertEquals("Forest", text(activity, R.id.tv_name));
        assertEquals(R.drawable.ic_fav_on, favIcon(activity));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.iv_left));

        activity.findViewById(R.id.iv_right).performClick();
        TestServer.settle();
        assertEquals("2/2", text(activity, R.id.tv_count));
        assertEquals("Night", text(activity, R.id.tv_name));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.iv_right));

        activity.findViewById(R.id.iv_fav).performClick();
        // Night was the picture on screen, so only Forest's line stays, with its trailing newline.
        assertEquals(TestServer.link("Forest") + "\n", favorites.readFavorites());
        assertEquals(R.drawable.ic_fav_off, favIcon(activity));
    }

    @Test
    public void noFavoritesShowsZeroOfZeroAndTheNoFavoritesText() throws Exception {
        TestServer.gallery(null, "Sunrise");
        FavoritesActivity activity = open(FavoritesActivity.class, 0).get();

        // With no favorites the counter reads 0/0 rather than 1/0, and the name field carries the
        // no-favorites text.
        assertEquals("0/0", text(activity, R.id.tv_count));
        assertEquals(activity.getString(R.string.text_no_favorites), text(activity, R.id.tv_name));
    }
}
