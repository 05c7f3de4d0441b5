/*
 * Shows a gallery of pictures one at a time from a JSON list fetched over the network. It supports
 * swiping and arrow navigation, pinch zoom, a tap that hides the toolbar and bottom card, and a
 * favourite toggle. onCreate wires the views and starts DownloadJson; its background step fills
 * pictureItems, and its main-thread step shows the entry at currentPicture and starts
 * DownloadImage. Each navigation path moves currentPicture, refreshes the caption after a short
 * delay and downloads the new image into the shared currentBitmap field. Favourites are read and
 * written through FilesHandler and keyed by each picture's link.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureActivity extends AppCompatActivity {
    Typeface typeface;
    Toolbar actionBar;
    TextView my_toolbar_title;
    ImageView iv_fav, iv_left, iv_right, iv_picture, iv_loading;
    TextView tv_name, tv_count;
    CardView card_bottom;
    RelativeLayout content_frame;
    /**
     * Filled once by loadAllPictures and null until that background parse finishes, which is why
     * the click handlers check for null before indexing it.
     */
    List<PictureItem> pictureItems;
    /**
     * Index into pictureItems of the picture on screen. It starts from the "position" extra and is
     * shared by the arrows, the swipe handler, both tasks and onResume.
     */
    int currentPicture = 0;
    /**
     * True while the toolbar and bottom card are animated out of view; each tap flips it.
     */
    boolean fullScreen = false;
    ScaleGestureDetector mScaleGestureDetector;
    /**
     * mScaleFactor is the cumulative zoom applied to iv_picture. mScaleFactorOld holds its value
     * at the last ACTION_DOWN and is compared on ACTION_UP to tell a pinch apart from a tap or
     * swipe.
     */
    float mScaleFactor = 1.0f, mScaleFactorOld = 1.0f;
    /**
     * Last downloaded image. DownloadImage writes it on its background thread, and the main thread
     * reads it both to show it and as the source of the blurred placeholder for the next load.
     */
    Bitmap currentBitmap;
    /**
     * Horizontal touch positions at ACTION_DOWN and ACTION_UP, whose difference measures a swipe.
     */
    float x1 = 0, x2 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        // distance from some OS systems menus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Lets the layout draw under the status and navigation bars; the inset listener below
            // then reserves room for those bars with spacer views.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // add view with required hight to keep it above the StatusBar
                    View statusBar = findViewById(R.id.statusBar);
                    RelativeLayout.LayoutParams statusBarParams = (RelativeLayout.LayoutParams)statusBar.getLayoutParams();
                    // The spacer takes the exact status bar height, so a top inset of 63 px gives
                    // a 63 px spacer above the toolbar.
                    statusBarParams.height = insets.getSystemWindowInsetTop();
                    statusBar.requestLayout();

                    // add view with required hight to keep it above the NavigationBar
                    View navBar = findViewById(R.id.navigationBar);
                    RelativeLayout.LayoutParams navBarParams = (RelativeLayout.LayoutParams)navBar.getLayoutParams();
                    navBarParams.height = insets.getSystemWindowInsetBottom();
                    navBar.requestLayout();

                    // Returning consumed insets stops them from being applied again further down
                    // the view tree, because the two spacers already account for them.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        Intent iGet = getIntent();
        // Starting index, or 0 when the launching intent has no "position" extra; DownloadJson
        // indexes the loaded list with it directly.
        currentPicture = iGet.getIntExtra("position", 0);

        // Loaded once from the app's assets and applied to the toolbar title.
        typeface = Typeface.createFromAsset(getAssets(),"font.ttf");

        // find all views
        actionBar = findViewById(R.id.my_toolbar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        my_toolbar_title = findViewById(R.id.my_toolbar_title);
        my_toolbar_title.setTypeface(typeface);
        my_toolbar_title.setText(getString(R.string.text_all));
        card_bottom = findViewById(R.id.card_bottom);
        iv_picture = findViewById(R.id.iv_picture);
        iv_loading = findViewById(R.id.iv_loading);
        tv_name = findViewById(R.id.tv_name);
        tv_count = findViewById(R.id.tv_count);
        // Receives every touch event the content listener does not handle itself, meaning
        // everything except a plain DOWN or UP.
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        // get pictures data from server
        new DownloadJson().execute();

        // content listener for scaling and sliding
        content_frame = findViewById(R.id.content_frame);
        content_frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Snapshot of the zoom, so ACTION_UP can tell whether a pinch changed it
                    // during this gesture.
                    mScaleFactorOld = mScaleFactor;
                    x1 = event.getX();
                    // Returning true on DOWN makes the view receive the rest of the gesture; DOWN
                    // itself is not passed to the scale detector.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    // no sliding after zooming
                    if (mScaleFactorOld != mScaleFactor){
                        return true;
                    }
                    x2 = event.getX();
                    // Positive when the finger moved left: down at x=600 and up at x=350 gives
                    // 250.
                    float deltaX = x1 - x2;

                    // user tapped the screen
                    if (deltaX == 0){
                        // Only an exact zero counts as a tap. Any movement smaller than 200 px
                        // either way is neither a tap nor a swipe and does nothing.
                        if (!fullScreen){
                            fullScreen = true;
                            // anim for bottom card
                            Animation anim = AnimationUtils.loadAnimation(PictureActivity.this,R.anim.card_down);
                            card_bottom.startAnimation(anim);

                            // anim for toolbar
                            anim = AnimationUtils.loadAnimation(PictureActivity.this,R.anim.toolbar_up);
                            actionBar.startAnimation(anim);

                        }
                        else {
                            fullScreen = false;
                            // anim for bottom card
                            Animation anim = AnimationUtils.loadAnimation(PictureActivity.this,R.anim.card_up);
                            card_bottom.startAnimation(anim);

                            // anim for toolbar
                            anim = AnimationUtils.loadAnimation(PictureActivity.this,R.anim.toolbar_down);
                            actionBar.startAnimation(anim);
                        }
                        // user slides the screen
                    } else {
                        // With the 250 example above, iv_right's handler runs and the next picture
                        // loads, while -250 goes back. The arrow handlers hold the bounds checks,
                        // so a swipe past either end does nothing.
                        if (deltaX > 200){
                            // slided from right to left
                            iv_right.performClick();
                        } else if (deltaX < -200){
                            // slided from left to right
                            iv_left.performClick();
                        }
                    }
                    return true;
                }
                // user made zooming of the screen
                return mScaleGestureDetector.onTouchEvent(event);
            }
        });

        // click on the add/remove picture from favorite
        iv_fav = findViewById(R.id.iv_fav);
        iv_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // nothing to mark while no pictures are loaded
                if (pictureItems == null || pictureItems.isEmpty()) {
                    return;
                }
                String url = pictureItems.get(currentPicture).getLink();
                // The stored state, not the icon, decides the toggle, and the icon is then set to
                // match what the file now holds.
                if (isFavorite(url)){
                    FilesHandler filesHandler = new FilesHandler(PictureActivity.this);
                    filesHandler.removeFavorite(pictureItems.get(currentPicture).getLink());
                    iv_fav.setImageResource(R.drawable.ic_fav_off);

                } else {
                    FilesHandler filesHandler = new FilesHandler(PictureActivity.this);
                    filesHandler.addFavorite(pictureItems.get(currentPicture).getLink());
                    iv_fav.setImageResource(R.drawable.ic_fav_on);
                }
            }
        });

        // click on the arrow for go to left
        iv_left = findViewById(R.id.iv_left);
        // Hidden until DownloadJson knows an earlier picture exists. A swipe still reaches this
        // listener through performClick while the arrow is hidden, hence the index guard inside
        // it.
        iv_left.setVisibility(View.INVISIBLE);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At index 0, or before the list has loaded, nothing happens, so a swipe on the
                // first picture is ignored.
                if (pictureItems != null && !pictureItems.isEmpty() && currentPicture > 0) {
                    currentPicture = currentPicture-1;
                    // Moving back always leaves a following picture, so the right arrow is shown.
                    iv_right.setVisibility(View.VISIBLE);
                    if (currentPicture == 0){
                        iv_left.setVisibility(View.INVISIBLE);
                    }
                    // delay time for clear changing of pictures
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tv_count.setText(currentPicture+1+"/"+pictureItems.size());
                            tv_name.setText(pictureItems.get(currentPicture).getName());

                            // update fav icon
                            if (isFavorite(pictureItems.get(currentPicture).getLink())){
                                iv_fav.setImageResource(R.drawable.ic_fav_on);
                            } else {
                                iv_fav.setImageResource(R.drawable.ic_fav_off);
                            }
                        }
                    }, 500);
                    // Started at once, so the blurred placeholder and loading indicator appear
                    // before the caption changes.
                    new DownloadImage().execute(pictureItems.get(currentPicture).getLink());
                    if (!fullScreen){
                        // Animated only while the card is on screen; in full screen it stays
                        // hidden.
                        Animation anim = AnimationUtils.loadAnimation(PictureActivity.this, R.anim.card_down_up);
                        card_bottom.startAnimation(anim);
                    }
                }
            }
        });


        // click on the arrow for go to right
        iv_right = findViewById(R.id.iv_right);
        iv_right.setVisibility(View.INVISIBLE);
        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty list gives size()-1 = -1, so this condition rejects it without an
                // isEmpty check. With 5 pictures, index 3 moves to 4 and the right arrow is
                // hidden.
                if (pictureItems != null && currentPicture < pictureItems.size()-1) {
                    currentPicture = currentPicture+1;
                    iv_left.setVisibility(View.VISIBLE);
                    if (currentPicture == pictureItems.size()-1){
                        iv_right.setVisibility(View.INVISIBLE);
                    }
                    // delay time for clear changing of pictures
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tv_count.setText(currentPicture+1+"/"+pictureItems.size());
                            tv_name.setText(pictureItems.get(currentPicture).getName());

                            // update fav icon
                            if (isFavorite(pictureItems.get(currentPicture).getLink())){
                                iv_fav.setImageResource(R.drawable.ic_fav_on);
                            } else {
                                iv_fav.setImageResource(R.drawable.ic_fav_off);
                            }
                        }
                    }, 500);
                    new DownloadImage().execute(pictureItems.get(currentPicture).getLink());
                    if (!fullScreen){
                        Animation anim = AnimationUtils.loadAnimation(PictureActivity.this, R.anim.card_down_up);
                        card_bottom.startAnimation(anim);
                    }
                }
            }
        });
    }

    /**
     * Called only from DownloadJson.doInBackground, off the main thread, because it waits on the
     * network fetch. It expects an object holding a "pictures" array whose entries each carry
     * name, link and icon strings.
     */
    private void loadAllPictures(){
        // A fresh list is built on the background thread and handed to the screen only when it is
        // complete. If parsing throws, entries added before the failing one stay and the rest are
        // dropped; a missing "name", "link" or "icon" ends parsing at that entry.
        List<PictureItem> items = new ArrayList<>();
        String results = NetworkUtils.getNetworkJson("https://pictures.example/gallery/pictures.json");
        try {
            JSONObject jsonMain = new JSONObject(results);
            JSONArray jsonArray = jsonMain.getJSONArray("pictures");
            for (int i=0; i<jsonArray.length(); i++){
                JSONObject object = jsonArray.getJSONObject(i);

                String name = object.getString("name");
                String link = object.getString("link");
                String icon = object.getString("icon");

                items.add(new PictureItem(name,link,icon));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is published in one assignment after parsing, and AsyncTask makes it visible to
        // onPostExecute on the main thread.
        pictureItems = items;
    }

    /**
     * Two-phase load: the list is fetched in the background, then the first picture is shown on
     * the main thread.
     */
    private class DownloadJson extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            loadAllPictures();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // With at least one entry, it sets the favourite icon and a caption of index+1 over
            // the total (index 0 of 12 shows "1/12"), starts the image download and shows each
            // arrow that has a neighbour. An empty list, including one from a parse that failed on
            // the first entry, shows "0/0" and the error text.
            if (pictureItems.size() > 0){
                String url = pictureItems.get(currentPicture).getLink();
                if (isFavorite(url)){
                    iv_fav.setImageResource(R.drawable.ic_fav_on);
                } else {
                    iv_fav.setImageResource(R.drawable.ic_fav_off);
                }
                tv_count.setText(currentPicture+1+"/"+pictureItems.size());
                tv_name.setText(pictureItems.get(currentPicture).getName());

                new DownloadImage().execute(pictureItems.get(currentPicture).getLink());

                if (currentPicture < pictureItems.size()-1) {
                    iv_right.setVisibility(View.VISIBLE);
                }
                if (currentPicture > 0) {
                    iv_left.setVisibility(View.VISIBLE);
                }
            } else {
                tv_count.setText("0/0");
                tv_name.setText(getString(R.string.text_error));
            }
        }
    }

    /**
     * Downloads the single image URL passed to execute. The result goes into currentBitmap instead
     * of the return value, which is why onPostExecute reads the field.
     */
    private class DownloadImage extends AsyncTask< String, Void, Void > {

        @Override
        protected Void doInBackground(String... strings) {

            currentBitmap = NetworkUtils.getBitmapFromURL(getApplicationContext(),strings[0]);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            iv_loading.setVisibility(View.VISIBLE);

            // blurred copy of the current bitmap is placed as background, while picture is loading
            if (currentBitmap != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Bitmap blurred = BlurBuilder.blur(PictureActivity.this,currentBitmap);
                    iv_picture.setImageBitmap(blurred);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            iv_loading.setVisibility(View.GONE);

            // put the loaded picture instead of blurred
            iv_picture.setImageBitmap(currentBitmap);
            // Each new image starts unzoomed; mScaleFactorOld is brought back in line at the next
            // ACTION_DOWN.
            mScaleFactor = 1.0f;
            iv_picture.setScaleX(mScaleFactor);
            iv_picture.setScaleY(mScaleFactor);

        }
    }

    // returns true if the link is in user's favorites
    private boolean isFavorite(String link){
        // Reads the whole favourites store on every call and splits it on newlines, so a link
        // matches only as an exact full line.
        FilesHandler filesHandler = new FilesHandler(PictureActivity.this);
        List<String> favorites = Arrays.asList(filesHandler.readFavorites().split("\n"));
        return favorites.contains(link);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picture, menu);
        // Adds the favourites and information items from the menu resource to the toolbar.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen; the other two items open the favourites and information screens
        // on top of it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_fav:
                Intent iFav = new Intent(getApplicationContext(), FavoritesActivity.class);
                startActivity(iFav);
                return true;
            case R.id.item_info:
                Intent iInfo = new Intent(getApplicationContext(), InformationActivity.class);
                startActivity(iInfo);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favourites are re-read each time the screen returns to the foreground, so the icon
        // follows the stored list after coming back from another screen. The guard is needed
        // because onResume also runs right after onCreate, before the list has loaded.
        if (pictureItems != null && pictureItems.size()>0){
            // update fav icon
            if (isFavorite(pictureItems.get(currentPicture).getLink())){
                iv_fav.setImageResource(R.drawable.ic_fav_on);
            } else {
                iv_fav.setImageResource(R.drawable.ic_fav_off);
            }
        }
    }

    /**
     * Applies pinch zoom to the picture through the shared mScaleFactor.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor compounds across events: 1.0 times 1.1 gives 1.1, and a further 1.1 gives
            // 1.21. It goes back to 1.0 when the next image loads.
            mScaleFactor *= detector.getScaleFactor();
            iv_picture.setScaleX(mScaleFactor);
            iv_picture.setScaleY(mScaleFactor);
            return true;
        }
    }
}
