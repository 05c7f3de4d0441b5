/*
 * Exercises MenuActivity end to end against TestServer. launch builds the activity and settles its
 * background work, then each test reads the list, the toasts, the stored version or the started
 * intents. The fixed screen size keeps the rows laid out as ListView children, which row relies
 * on. The tests cover the list and its icons, an unreadable or partly bad list, the version check
 * in shared preferences, recycled rows, and row taps with and without a network.
 */
package com.bridaro.marta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MenuActivityTest {

    @After
    public void tearDown() {
        TestServer.stop();
    }

    private MenuActivity launch() throws Exception {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Without settling, the list download may not have finished and the list would still be
        // empty.
        TestServer.settle();
        return activity;
    }

    private static String row(ListView list, int i) {
        // This reads a laid-out child, so i must be a visible row; past the last one getChildAt
        // returns null and this throws.
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void listsServedPicturesWithTheirIcons() throws Exception {
        // gallery returns the map of served paths to bytes, which can still be changed; here only
        // Sunrise gets an icon file.
        Map<String, byte[]> files = TestServer.gallery(null, "Sunrise", "Forest");
        files.put("/gallery/icon-Sunrise.png", TestServer.png());
        MenuActivity activity = launch();

        assertEquals("all", ((TextView) activity.findViewById(R.id.my_toolbar_title)).getText().toString());
        ListView list = activity.findViewById(R.id.lv_items);
        assertEquals(2, list.getChildCount());
        assertEquals("Sunrise", row(list, 0));
        assertEquals("Forest", row(list, 1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_loading).getVisibility());
        // the first icon arrived, the second one is missing and keeps the placeholder
        ImageView first = list.getChildAt(0).findViewById(R.id.iv_image);
        ImageView second = list.getChildAt(1).findViewById(R.id.iv_image);
        assertNotEquals(R.drawable.ic_placeholder, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_placeholder, shadowOf(second.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_background,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_picture)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unreadableListShowsTheErrorToast() throws Exception {
        TestServer.serve(Map.of("/gallery/pictures.json", "not json".getBytes()));
        MenuActivity activity = launch();

        assertNull(((ListView) activity.findViewById(R.id.lv_items)).getAdapter());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_loading).getVisibility());
        assertEquals(activity.getString(R.string.text_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesBeforeABadOneStay() throws Exception {
        // The middle entry has no icon. The list keeps the entries before it and drops it and
        // everything after it, so Ocean is missing too and the count is 1.
        TestServer.serve(Map.of("/gallery/pictures.json", ("{\"pictures\":["
                + "{\"name\":\"Sunrise\",\"link\":\"l1\",\"icon\":\"i1\"},"
                + "{\"name\":\"Forest\",\"link\":\"l2\"},"
                + "{\"name\":\"Ocean\",\"link\":\"l3\",\"icon\":\"i3\"}]}").getBytes()));
        ListView list = launch().findViewById(R.id.lv_items);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sunrise", row(list, 0));
    }

    @Test
    public void higherServerVersionIsStoredWithAToast() throws Exception {
        TestServer.gallery("3", "Sunrise");
        MenuActivity activity = launch();

        // 1 is the default when nothing is stored. The served 3 is higher, so it is saved and the
        // toast reuses the notification text.
        assertEquals(3, activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getInt("version", 1));
        assertEquals(activity.getString(R.string.notification_content), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void equalLowerOrUnreadableVersionChangesNothing() throws Exception {
        TestServer.gallery("2", "Sunrise");
        // commit writes synchronously, so the stored 3 is in place before launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                .edit().putInt("version", 3).commit();
        MenuActivity activity = launch();

        assertEquals(3, activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getInt("version", 1));
        // The server's 2 is below the stored 3, so nothing changes.
        assertEquals(0, ShadowToast.shownToastCount());

        // A version that is not a number, such as an error page, is ignored while the list still
        // loads. The toast count is cumulative, so 0 here covers both launches.
        TestServer.gallery("<html>Not found</html>", "Sunrise");
        assertEquals("Sunrise", row(launch().findViewById(R.id.lv_items), 0));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void recycledRowKeepsItsOwnIconWhenAnOlderDownloadEndsLater() throws Exception {
        Map<String, byte[]> files = TestServer.gallery(null, "Sunrise", "Forest");
        files.put("/gallery/icon-Sunrise.png", TestServer.png());
        Context context = RuntimeEnvironment.getApplication();
        ListAdapter adapter = new ListAdapter(context, R.layout.item_menu, List.of(
                new PictureItem("Sunrise", "", TestServer.SERVER + "icon-Sunrise.png"),
                new PictureItem("Forest", "", TestServer.SERVER + "icon-Forest.png")));
        // This ListView is only a parent for getView and is never laid out.
        ListView list = new ListView(context);

        // The row made for Sunrise at position 0 starts its icon download and is then recycled for
        // Forest at position 1 before settling. Sunrise's icon exists and arrives later, while
        // Forest's does not exist. The placeholder therefore shows that the late Sunrise result
        // was not applied to the reused row.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        TestServer.settle();
        ImageView icon = row.findViewById(R.id.iv_image);
        assertEquals(R.drawable.ic_placeholder, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowTapOpensTheViewerAtThatRow() throws Exception {
        TestServer.gallery(null, "Sunrise", "Forest");
        MenuActivity activity = launch();
        ListView list = activity.findViewById(R.id.lv_items);

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("position", -1));
    }

    @Test
    public void rowTapWithoutConnectionToastsAndCloses() throws Exception {
        TestServer.gallery(null, "Sunrise");
        MenuActivity activity = launch();
        // The network is cleared after launch, so the tap, not the start of the screen, meets the
        // missing connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView list = activity.findViewById(R.id.lv_items);

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
