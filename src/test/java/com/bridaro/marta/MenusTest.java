/*
 * Checks the toolbar menus of the main, viewer, favorites and information screens. pick performs a
 * menu item and reports which screen it started. up clicks the navigation arrow and requires the
 * screen to finish. Each test serves an empty map, so only the menus matter and no list data
 * arrives.
 */
package com.bridaro.marta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /** Picks the item from the toolbar's menu and returns the screen that it started. */
    private static String pick(Activity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // performIdentifierAction returns false when the menu lacks the item, so the assert fails
        // on a missing entry. getNextStartedActivity consumes the intent it returns, so
        // consecutive picks each see their own screen.
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks the toolbar's up arrow. */
    private static void up(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // The up arrow has no id here, so every ImageButton child of the toolbar is clicked; the
        // navigation button is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenMenuOpensInformationAndFavorites() throws Exception {
        TestServer.serve(Map.of());
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();

        assertEquals(InformationActivity.class.getName(), pick(activity, R.id.item_info));
        assertEquals(FavoritesActivity.class.getName(), pick(activity, R.id.item_fav));
    }

    @Test
    public void viewerMenuOpensFavoritesAndInformationAndUpCloses() throws Exception {
        TestServer.serve(Map.of());
        PictureActivity activity = PictureActivityTest.open(PictureActivity.class, 0).get();

        assertEquals(FavoritesActivity.class.getName(), pick(activity, R.id.item_fav));
        assertEquals(InformationActivity.class.getName(), pick(activity, R.id.item_info));
        up(activity);
    }

    @Test
    public void favoritesMenuOpensInformationAndUpCloses() throws Exception {
        TestServer.serve(Map.of());
        FavoritesActivity activity = PictureActivityTest.open(FavoritesActivity.class, 0).get();

        // The favorites screen carries a single menu item, the information entry, and so has no
        // favorites item of its own.
        assertEquals(1, ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().size());
        assertEquals(InformationActivity.class.getName(), pick(activity, R.id.item_info));
        up(activity);
    }

    @Test
    public void informationScreenShowsTheTextAndUpCloses() {
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();

        assertEquals(activity.getString(R.string.text_information), PictureActivityTest.text(activity, R.id.my_toolbar_title));
        // This assumes the text is the second child of the layout's root view; reordering the
        // layout breaks the lookup.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View text = content.getChildAt(1);
        assertEquals(activity.getString(R.string.information_content), ((TextView) text).getText().toString());
        up(activity);
    }
}
