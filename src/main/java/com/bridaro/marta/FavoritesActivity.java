/*
 * Shows the user's favorite pictures one at a time with a caption, a counter and a favorite
 * toggle. onCreate wires the views and starts DownloadJson, whose worker fetches the remote
 * picture list and keeps only links found in the favorites file; its main-thread step then shows
 * the first entry and starts DownloadImage. The arrows and horizontal swipes move currentPicture,
 * refresh the caption after a short delay and start another DownloadImage, while a tap toggles
 * full screen and a pinch scales the picture. Listeners and tasks share currentPicture,
 * pictureItems, currentBitmap and the scale fields, all touched on the main thread except in the
 * two worker steps.
 */
package com.bridaro.marta;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends AppCompatActivity {
    Toolbar actionBar;
    CardView card_bottom;
    RelativeLayout content_frame;
    /**
     * Most recent downloaded picture; DownloadImage writes it on its worker thread, and the next
     * DownloadImage blurs it as a placeholder.
     */
    Bitmap currentBitmap;
    ImageView iv_fav;
    ImageView iv_left;
    ImageView iv_loading;
    ImageView iv_picture;
    ImageView iv_right;
    ScaleGestureDetector mScaleGestureDetector;
    TextView my_toolbar_title;
    /**
     * Null until loadAllPictures assigns the filtered list; the favorite and right-arrow handlers
     * check for that.
     */
    List<PictureItem> pictureItems;
    TextView tv_count;
    TextView tv_name;
    Typeface typeface;
    /**
     * Index into pictureItems of the shown picture; the arrow handlers keep it between 0 and size
     * minus 1.
     */
    int currentPicture = 0;
    /**
     * True while the card and toolbar are animated out; it picks which pair of animations a tap
     * plays and skips the card bounce on picture change.
     */
    boolean fullScreen = false;
    /**
     * Cumulative pinch zoom applied to iv_picture, reset to 1 whenever a new picture arrives.
     */
    float mScaleFactor = 1.0F;
    /**
     * Value of mScaleFactor at ACTION_DOWN; if it differs at ACTION_UP, the gesture was a pinch
     * and is not treated as a tap or swipe.
     */
    float mScaleFactorOld = 1.0F;
    /**
     * Finger x positions at ACTION_DOWN and ACTION_UP, used to tell a tap from a swipe.
     */
    float x1 = 0.0F;
    float x2 = 0.0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_favorites);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draw behind the status and navigation bars and size the placeholder views to the insets
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            this.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    View bar = FavoritesActivity.this.findViewById(R.id.statusBar);
                    ((RelativeLayout.LayoutParams)bar.getLayoutParams()).height = insets.getSystemWindowInsetTop();
                    bar.requestLayout();
                    bar = FavoritesActivity.this.findViewById(R.id.navigationBar);
                    ((RelativeLayout.LayoutParams)bar.getLayoutParams()).height = insets.getSystemWindowInsetBottom();
                    bar.requestLayout();
                    // Consuming the insets keeps child views from also receiving them, since the
                    // placeholder bars already take up that space.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        // The typeface comes from the app's assets and is applied only to the toolbar title here.
        this.typeface = Typeface.createFromAsset(this.getAssets(), "font.ttf");
        this.actionBar = this.findViewById(R.id.my_toolbar);
        this.setSupportActionBar(this.actionBar);
        ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        // Clearing the built-in title leaves only my_toolbar_title, which can use the asset
        // typeface.
        supportActionBar.setTitle(null);
        this.my_toolbar_title = this.findViewById(R.id.my_toolbar_title);
        this.my_toolbar_title.setTypeface(this.typeface);
        this.my_toolbar_title.setText(this.getString(R.string.text_favorites));
        this.card_bottom = this.findViewById(R.id.card_bottom);
        this.iv_picture = this.findViewById(R.id.iv_picture);
        this.iv_loading = this.findViewById(R.id.iv_loading);
        this.tv_name = this.findViewById(R.id.tv_name);
        this.tv_count = this.findViewById(R.id.tv_count);
        // DownloadJson starts right after this, before the arrows and favorite icon are looked up;
        // its onPostExecute runs later on the main thread, after onCreate has returned, so those
        // fields are set by then.
        this.mScaleGestureDetector = new ScaleGestureDetector(this, new FavoritesActivity.ScaleListener());
        (new FavoritesActivity.DownloadJson()).execute();
        this.content_frame = this.findViewById(R.id.content_frame);
        // A tap toggles full screen, a horizontal swipe switches to the next or previous picture
        this.content_frame.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                float distance;
                boolean handled;
                // Every event other than ACTION_DOWN and ACTION_UP, including moves and extra
                // pointers, goes only to the scale detector.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FavoritesActivity.this.mScaleFactorOld = FavoritesActivity.this.mScaleFactor;
                    FavoritesActivity.this.x1 = event.getX();
                    handled = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A pinch changes mScaleFactor in between, so an unchanged value means no zoom
                    // happened in this gesture.
                    if (FavoritesActivity.this.mScaleFactorOld == FavoritesActivity.this.mScaleFactor) {
                        FavoritesActivity.this.x2 = event.getX();
                        // Positive means the finger moved left. Example: down at 600 and up at 300
                        // gives 300, above 200, so the next picture opens; down at 500 and up at
                        // 450 gives 50 and nothing happens.
                        distance = FavoritesActivity.this.x1 - FavoritesActivity.this.x2;
                        Animation animation;
                        // Only an exact zero counts as a tap, so any drift up to 200 pixels in
                        // either direction is ignored.
                        if (distance == 0.0F) {
                            if (!FavoritesActivity.this.fullScreen) {
                                FavoritesActivity.this.fullScreen = true;
                                // Going full screen slides the card down and the toolbar up; the
                                // else branch plays the reverse pair.
                                animation = AnimationUtils.loadAnimation(FavoritesActivity.this, R.anim.card_down);
                                FavoritesActivity.this.card_bottom.startAnimation(animation);
                                animation = AnimationUtils.loadAnimation(FavoritesActivity.this, R.anim.toolbar_up);
                                FavoritesActivity.this.actionBar.startAnimation(animation);
                            } else {
                                FavoritesActivity.this.fullScreen = false;
                                animation = AnimationUtils.loadAnimation(FavoritesActivity.this, R.anim.card_up);
                                FavoritesActivity.this.card_bottom.startAnimation(animation);
                                animation = AnimationUtils.loadAnimation(FavoritesActivity.this, R.anim.toolbar_down);
                                FavoritesActivity.this.actionBar.startAnimation(animation);
                            }
                        } else if (distance > 200.0F) {
                            // performClick runs the arrow's listener even while the arrow is
                            // INVISIBLE, so its bounds checks also limit swipes.
                            FavoritesActivity.this.iv_right.performClick();
                        } else if (distance < -200.0F) {
                            FavoritesActivity.this.iv_left.performClick();
                        }
                    }

                    handled = true;
                } else {
                    // Pinch events go to ScaleListener, which updates mScaleFactor and the picture
                    // scale.
                    handled = FavoritesActivity.this.mScaleGestureDetector.onTouchEvent(event);
                }

                return handled;
            }
        });
        this.iv_fav = this.findViewById(R.id.iv_fav);
        this.iv_fav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Nothing to toggle before the list loads or when it is empty.
                if (FavoritesActivity.this.pictureItems == null || FavoritesActivity.this.pictureItems.isEmpty()) {
                    return;
                }
                // The file, not pictureItems, decides the state; unfavoriting leaves the entry in
                // pictureItems, so it stays viewable until the screen loads the list again.
                if (FavoritesActivity.this.isFavorite(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getLink())) {
                    (new FilesHandler(FavoritesActivity.this)).removeFavorite(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getLink());
                    FavoritesActivity.this.iv_fav.setImageResource(R.drawable.ic_fav_off);
                } else {
                    (new FilesHandler(FavoritesActivity.this)).addFavorite(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getLink());
                    FavoritesActivity.this.iv_fav.setImageResource(R.drawable.ic_fav_on);
                }

            }
        });
        this.iv_left = this.findViewById(R.id.iv_left);
        // Both arrows stay hidden until DownloadJson finds more than one picture,
        // and after that each one hides at its end of the list.
        this.iv_left.setVisibility(View.INVISIBLE);
        this.iv_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With pictureItems still null currentPicture is 0, so this guard also makes the
                // arrow do nothing before loading.
                if (FavoritesActivity.this.currentPicture > 0) {
                    --FavoritesActivity.this.currentPicture;
                    FavoritesActivity.this.iv_right.setVisibility(View.VISIBLE);
                    if (FavoritesActivity.this.currentPicture == 0) {
                        FavoritesActivity.this.iv_left.setVisibility(View.INVISIBLE);
                    }

                    (new Handler()).postDelayed(new Runnable() {
                        // Runs 500 ms later and reads currentPicture then, so after quick repeated
                        // clicks it shows the latest index, not the one at click time.
                        public void run() {
                            // Shown one-based: index 2 of five pictures reads 3/5.
                            FavoritesActivity.this.tv_count.setText(FavoritesActivity.this.currentPicture + 1 + "/" + FavoritesActivity.this.pictureItems.size());
                            FavoritesActivity.this.tv_name.setText(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getName());
                            if (FavoritesActivity.this.isFavorite(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getLink())) {
                                FavoritesActivity.this.iv_fav.setImageResource(R.drawable.ic_fav_on);
                            } else {
                                FavoritesActivity.this.iv_fav.setImageResource(R.drawable.ic_fav_off);
                            }

                        }
                    }, 500L);
                    (new FavoritesActivity.DownloadImage()).execute(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getLink());
                    // The card bounce plays only while the card is on screen; in full screen it
                    // stays hidden.
                    if (!FavoritesActivity.this.fullScreen) {
                        Animation animation = AnimationUtils.loadAnimation(FavoritesActivity.this, R.anim.card_down_up);
                        FavoritesActivity.this.card_bottom.startAnimation(animation);
                    }
                }

            }
        });
        this.iv_right = this.findViewById(R.id.iv_right);
        this.iv_right.setVisibility(View.INVISIBLE);
        this.iv_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stops at the last picture, also for swipes, and does nothing before the list loads.
                if (FavoritesActivity.this.pictureItems != null && FavoritesActivity.this.currentPicture < FavoritesActivity.this.pictureItems.size() - 1) {
                    // Showing the left arrow here is what reveals it after the first step away
                    // from index 0.
                    ++FavoritesActivity.this.currentPicture;
                    FavoritesActivity.this.iv_left.setVisibility(View.VISIBLE);
                    // Example: with three pictures, moving from index 1 to 2 hides the right
                    // arrow.
                    if (FavoritesActivity.this.currentPicture == FavoritesActivity.this.pictureItems.size() - 1) {
                        FavoritesActivity.this.iv_right.setVisibility(View.INVISIBLE);
                    }

                    (new Handler()).postDelayed(new Runnable() {
                        // Same delayed caption refresh as for the left arrow.
                        public void run() {
                            FavoritesActivity.this.tv_count.setText(FavoritesActivity.this.currentPicture + 1 + "/" + FavoritesActivity.this.pictureItems.size());
                            FavoritesActivity.this.tv_name.setText(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getName());
                            if (FavoritesActivity.this.isFavorite(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getLink())) {
                                FavoritesActivity.this.iv_fav.setImageResource(R.drawable.ic_fav_on);
                            } else {
                                FavoritesActivity.this.iv_fav.setImageResource(R.drawable.ic_fav_off);
                            }

                        }
                    }, 500L);
                    (new FavoritesActivity.DownloadImage()).execute(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getLink());
                    // As for the left arrow, the bounce is skipped in full screen.
                    if (!FavoritesActivity.this.fullScreen) {
                        Animation animation = AnimationUtils.loadAnimation(FavoritesActivity.this, R.anim.card_down_up);
                        FavoritesActivity.this.card_bottom.startAnimation(animation);
                    }
                }

            }
        });
    }

    /**
     * Matches whole lines of the file, so a link counts only when it is stored as it is. Each call
     * rereads the whole file.
     */
    private boolean isFavorite(String link) {
        // Builds a new FilesHandler each call; split drops trailing empty strings, so the file's
        // final newline adds no entry.
        return Arrays.asList((new FilesHandler(this)).readFavorites().split("\n")).contains(link);
    }

    /**
     * Runs on the worker thread. It builds a fresh list holding only favorited entries, in remote
     * order, and hands it to the screen when complete. A JSONException stops parsing and keeps the
     * entries read so far.
     */
    private void loadAllPictures() {
        List<PictureItem> items = new ArrayList<>();
        String json = NetworkUtils.getNetworkJson("https://pictures.example/gallery/pictures.json");

        try {
            // Expects an object whose pictures array holds objects with string name, link and
            // icon; a missing key throws JSONException and ends the loop there.
            JSONArray pictures = (new JSONObject(json)).getJSONArray("pictures");

            for(int i = 0; i < pictures.length(); ++i) {
                JSONObject picture = pictures.getJSONObject(i);
                String name = picture.getString("name");
                String link = picture.getString("link");
                String icon = picture.getString("icon");
                // Each entry checks against the file again, so a list of n remote pictures means n
                // reads of the favorites file.
                if (this.isFavorite(link)) {
                    items.add(new PictureItem(name, link, icon));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // AsyncTask runs onPostExecute after doInBackground returns, so DownloadJson's main-thread
        // step sees this assignment.
        this.pictureItems = items;

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_favorites, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up navigation closes the screen, the info item opens InformationActivity, and other
        // items go to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            case R.id.item_info:
                handled = true;
                Intent intent = new Intent(this.getApplicationContext(), InformationActivity.class);
                this.startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private class DownloadImage extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... links) {
            // Only the first link is used; the result lands in the shared field for onPostExecute
            // and for the next task's blur.
            FavoritesActivity.this.currentBitmap = NetworkUtils.getBitmapFromURL(FavoritesActivity.this.getApplicationContext(), links[0]);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Zoom then resets to 1 so each new picture starts unscaled.
            FavoritesActivity.this.iv_loading.setVisibility(View.GONE);
            // Shows the downloaded bitmap in place of the blurred placeholder.
            FavoritesActivity.this.iv_picture.setImageBitmap(FavoritesActivity.this.currentBitmap);
            FavoritesActivity.this.mScaleFactor = 1.0F;
            FavoritesActivity.this.iv_picture.setScaleX(FavoritesActivity.this.mScaleFactor);
            FavoritesActivity.this.iv_picture.setScaleY(FavoritesActivity.this.mScaleFactor);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download starts, so the loading indicator appears
            // at once.
            FavoritesActivity.this.iv_loading.setVisibility(View.VISIBLE);
            // Show a blurred copy of the previous picture while the next one loads
            if (FavoritesActivity.this.currentBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Bitmap blurred = BlurBuilder.blur(FavoritesActivity.this, FavoritesActivity.this.currentBitmap);
                // The blurred copy is 40% of the previous picture's size on each side.
                FavoritesActivity.this.iv_picture.setImageBitmap(blurred);
            }

        }
    }

    private class DownloadJson extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            // Runs loadAllPictures on the worker thread, where the list is fetched and parsed.
            FavoritesActivity.this.loadAllPictures();
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // loadAllPictures always assigns a list before this runs, so only its size needs
            // checking.
            if (FavoritesActivity.this.pictureItems.size() > 0) {
                // currentPicture is used for the icon and counter, but the name and first image
                // come from index 0.
                if (FavoritesActivity.this.isFavorite(FavoritesActivity.this.pictureItems.get(FavoritesActivity.this.currentPicture).getLink())) {
                    FavoritesActivity.this.iv_fav.setImageResource(R.drawable.ic_fav_on);
                } else {
                    FavoritesActivity.this.iv_fav.setImageResource(R.drawable.ic_fav_off);
                }

                FavoritesActivity.this.tv_count.setText(FavoritesActivity.this.currentPicture + 1 + "/" + FavoritesActivity.this.pictureItems.size());
                FavoritesActivity.this.tv_name.setText(FavoritesActivity.this.pictureItems.get(0).getName());
                (new FavoritesActivity.DownloadImage()).execute(FavoritesActivity.this.pictureItems.get(0).getLink());
                // The right arrow appears only with two or more pictures; the left one stays
                // hidden at index 0.
                if (FavoritesActivity.this.pictureItems.size() > 1) {
                    FavoritesActivity.this.iv_right.setVisibility(View.VISIBLE);
                }
            } else {
                // With no favorites matched, the counter reads 0/0 and no image download starts.
                FavoritesActivity.this.tv_count.setText("0/0");
                FavoritesActivity.this.tv_name.setText(FavoritesActivity.this.getString(R.string.text_no_favorites));
            }

        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor compounds across scale events: two steps of 1.1 from 1.0 give 1.21.
            FavoritesActivity.this.mScaleFactor *= detector.getScaleFactor();
            FavoritesActivity.this.iv_picture.setScaleX(FavoritesActivity.this.mScaleFactor);
            FavoritesActivity.this.iv_picture.setScaleY(FavoritesActivity.this.mScaleFactor);
            // Returning true tells the detector the event was handled, so each next factor is
            // measured from this event rather than accumulated.
            return true;
        }
    }
}
