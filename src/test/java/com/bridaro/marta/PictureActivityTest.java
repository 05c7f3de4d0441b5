/*
 * Drives PictureActivity through its counter, name, arrows, touch gestures and favorites heart. It
 * also holds static helpers that FavoritesActivityTest and MenusTest reuse. open starts a screen
 * at a position and settles it; text, visibility and favIcon read views; touch, pointers and pinch
 * feed synthetic MotionEvents to the content frame. The counter is 1-based, showing position+1
 * over the total.
 */
package com.bridaro.marta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * Returns the controller rather than the activity so tests can pause and resume it; settle
     * lets the list and picture downloads finish before anything is asserted.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> type, int position) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("position", position);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        TestServer.settle();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static int favIcon(Activity activity) {
        // The shadow records which drawable resource built the image, which is how the heart's on
        // and off states are told apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_fav)).getDrawable()).getCreatedFromResId();
    }

    static void touch(Activity activity, float fromX, float toX) {
        View frame = activity.findViewById(R.id.content_frame);
        long now = SystemClock.uptimeMillis();
        // A down and an up 100 ms apart at y 100, with no moves between. Equal x values read as a
        // tap, and unequal ones as a swipe in that direction.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    static MotionEvent pointers(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run from 0 to n-1, matching their index, and every pointer sits at y
            // 200.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // The trailing arguments are meta and button state 0, x and y precision 1, then device id,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers move apart, as in a pinch that zooms in. */
    static void pinch(Activity activity) {
        View frame = activity.findViewById(R.id.content_frame);
        frame.dispatchTouchEvent(pointers(0, MotionEvent.ACTION_DOWN, 150));
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the finger going down.
        frame.dispatchTouchEvent(pointers(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200));
        for (int i = 1; i <= 10; i++) {
            // Each step moves finger 0 left and finger 1 right by 10 px. After ten steps they sit
            // at 50 and 300, so the gap between them grows from 50 to 250, five times as wide.
            frame.dispatchTouchEvent(pointers(10 + i * 20, MotionEvent.ACTION_MOVE, 150 - i * 10, 200 + i * 10));
        }
        frame.dispatchTouchEvent(pointers(300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 300));
        frame.dispatchTouchEvent(pointers(310, MotionEvent.ACTION_UP, 50));
    }

    @Test
    public void pagesByArrowAndSwipeHidingEachArrowAtItsEnd() throws Exception {
        TestServer.gallery(null, "Sunrise", "Forest", "Ocean");
        PictureActivity activity = open(PictureActivity.class, 1).get();

        // Position 1 shows as 2/3 because the counter is 1-based; in the middle of the list both
        // arrows are visible.
        assertEquals("2/3", text(activity, R.id.tv_count));
        assertEquals("Forest", text(activity, R.id.tv_name));
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_left));
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_right));
        assertEquals(View.GONE, visibility(activity, R.id.iv_loading));

        activity.findViewById(R.id.iv_right).performClick();
        TestServer.settle();
        assertEquals("3/3", text(activity, R.id.tv_count));
        assertEquals("Ocean", text(activity, R.id.tv_name));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.iv_right));

        // Two swipes from 3/3 reach 1/3, where the left arrow hides and the right one comes back.
        touch(activity, 100, 400); // finger moves right: the previous picture
        touch(activity, 100, 400);
        TestServer.settle();
        assertEquals("1/3", text(activity, R.id.tv_count));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.iv_left));
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_right));

        touch(activity, 400, 100); // finger moves left: the next picture
        TestServer.settle();
        assertEquals("2/3", text(activity, R.id.tv_count));
    }

    @Test
    public void tapHidesAndShowsTheBarsAndPinchZoomsUntilTheNextPicture() throws Exception {
        TestServer.gallery(null, "Sunrise", "Forest");
        PictureActivity activity = open(PictureActivity.class, 0).get();
        ImageView picture = activity.findViewById(R.id.iv_picture);
        assertNotNull(picture.getDrawable());

        touch(activity, 100, 100);
        assertTrue(activity.fullScreen);
        // An animation on both bars shows they are hidden by animating them, not just switched
        // off.
        assertNotNull(activity.findViewById(R.id.card_bottom).getAnimation());
        assertNotNull(activity.findViewById(R.id.my_toolbar).getAnimation());
        touch(activity, 100, 100);
        assertFalse(activity.fullScreen);

        pinch(activity);
        // The zoom stays while the counter is unchanged, and it is reset to scale 1 once the right
        // arrow loads the next picture.
        assertTrue(picture.getScaleX() > 1);
        assertEquals("1/2", text(activity, R.id.tv_count));
        activity.findViewById(R.id.iv_right).performClick();
        TestServer.settle();
        assertEquals(1, picture.getScaleX(), 0);
    }

    @Test
    public void swipesBeforeTheListLoadsDoNothing() throws Exception {
        TestServer.gallery(null, "Sunrise", "Forest", "Ocean");
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks AsyncTask's serial executor, so any work the activity sends there
        // queues behind it and the list cannot load while the swipes run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class).putExtra("position", 2);
        PictureActivity activity = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        try {
            touch(activity, 100, 400);
            touch(activity, 400, 100);
        } finally {
            // The latch is released in finally so that a failing touch cannot leave the shared
            // executor blocked for later tests.
            hold.countDown();
        }
        TestServer.settle();
        // The swipes made before loading were dropped, so the screen still shows the requested
        // position 2 as 3/3.
        assertEquals("3/3", text(activity, R.id.tv_count));
        assertEquals("Ocean", text(activity, R.id.tv_name));
    }

    @Test
    public void emptyListShowsZeroOfZeroAndTheError() throws Exception {
        TestServer.serve(Map.of());
        // With nothing served, the list request yields no entries and the screen has no pages to
        // move to.
        PictureActivity activity = open(PictureActivity.class, 0).get();

        assertEquals("0/0", text(activity, R.id.tv_count));
        assertEquals(activity.getString(R.string.text_error), text(activity, R.id.tv_name));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.iv_left));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.iv_right));
    }

    @Test
    public void heartAddsAndRemovesTheFavoriteAndTheScreenShowsTheStoredState() throws Exception {
        TestServer.gallery(null, "Sunrise", "Forest");
        ActivityController<PictureActivity> controller = open(PictureActivity.class, 1);
        PictureActivity activity = controller.get();
        FilesHandler favorites = new FilesHandler(activity);
        assertEquals(R.drawable.ic_fav_off, favIcon(activity));

        activity.findViewById(R.id.iv_fav).performClick();
        assertEquals(TestServer.link("Forest") + "\n", favorites.readFavorites());
        assertEquals(R.drawable.ic_fav_on, favIcon(activity));

        activity.findViewById(R.id.iv_fav).performClick();
        assertEquals("", favorites.readFavorites());
        assertEquals(R.drawable.ic_fav_off, favIcon(activity));

        // stored elsewhere while the screen was away, shown on return and when paging
        favorites.addFavorite(TestServer.link("Forest"));
        favorites.addFavorite(TestServer.link("Sunrise"));
        // Pausing and resuming makes the screen read the favorites file again, which turns the
        // heart on for Forest.
        controller.pause().resume();
        assertEquals(R.drawable.ic_fav_on, favIcon(activity));
        favorites.removeFavorite(TestServer.link("Sunrise"));
        // Paging to Sunrise after it was removed shows the heart off, so the heart is read from
        // the file for each picture and not cached.
        activity.findViewById(R.id.iv_left).performClick();
        TestServer.settle();
        assertEquals(R.drawable.ic_fav_off, favIcon(activity));
    }
}
