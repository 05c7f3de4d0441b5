/*
 * Traces FilesHandler's favorites file, starting from a missing file that reads as an empty
 * string. Each addFavorite appends the link plus a newline in call order. removeFavorite drops the
 * matching line and keeps the order of the others, down to an empty string once all are gone.
 */
package com.bridaro.marta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesHandlerTest {

    @Test
    public void addsAndRemovesLinesAndAMissingFileReadsEmpty() {
        FilesHandler favorites = new FilesHandler(RuntimeEnvironment.getApplication());
        assertEquals("", favorites.readFavorites());

        favorites.addFavorite("a.png");
        favorites.addFavorite("b.png");
        favorites.addFavorite("c.png");
        assertEquals("a.png\nb.png\nc.png\n", favorites.readFavorites());

        favorites.removeFavorite("b.png");
        assertEquals("a.png\nc.png\n", favorites.readFavorites());
        favorites.removeFavorite("a.png");
        favorites.removeFavorite("c.png");
        assertEquals("", favorites.readFavorites());
    }
}
