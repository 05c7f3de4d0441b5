/*
 * Shows a downloaded list of pictures and keeps notification scheduling in step with the
 * notification permission. onCreate builds an edge-to-edge layout and starts two background tasks.
 * Loader compares a version number from the server with the one stored on the device. DownloadJson
 * fills pictureItems through loadAllPictures off the main thread, and only then builds the
 * ListAdapter on the main thread. onResume works out the showNotifications preference again each
 * time the activity comes to the front. The "PREFS" shared preferences link these parts through
 * the keys showNotifications, firstRunNotificationsCheck and version.
 */
package com.bridaro.marta;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import com.bridaro.marta.notifications.AlarmHandler;
import com.bridaro.marta.notifications.NotificationHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity {

    ListView lv_items;
    ImageView iv_picture;
    List<PictureItem> pictureItems;
    ImageView iv_loading;
    ListAdapter adapter;
    Typeface typeface;
    Toolbar actionBar;
    TextView my_toolbar_title;
    String output = "";
    /**
     * The list view's padding from the layout, saved once in onCreate so the insets listener can
     * add the system bar height to it each time instead of adding to padding it has already grown.
     */
    int topPadding, bottomPadding;
    boolean showNotifications;

    @Override
    protected void onResume() {
        super.onResume();

        // The stored value, which defaults to true, is only used as is below Android 8.0, because
        // the two branches below overwrite it on newer releases.
        final SharedPreferences preferences = getSharedPreferences("PREFS", MODE_PRIVATE);
        showNotifications = preferences.getBoolean("showNotifications", true);

        // Проверяем включение уведомлений согласно версии ОС.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Разрешение на уведомления.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            {
                // On Android 13 and later the setting follows the runtime permission, so revoking
                // it in system settings turns the alarm off on the next resume.
                showNotifications = true;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("showNotifications", showNotifications);
                editor.apply();
            } else {
                showNotifications = false;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("showNotifications", showNotifications);
                editor.apply();
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Between Android 8.0 and 12 there is no runtime permission to check, so notifications
            // are treated as allowed and the preference is forced to true.
            showNotifications = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showNotifications", showNotifications);
            editor.apply();
        }

        // если уведомления включены, то запускаем AlarmManager.
        if (showNotifications){
            // отменяем ранее AlarmManager.
            AlarmHandler handler = new AlarmHandler(getApplicationContext());
            // Cancelling first means repeated resumes replace the alarm instead of stacking a new
            // one next to the old.
            handler.cancelAlarmManager();

            // запускаем AlarmManager.
            handler.setAlarmManager();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Устанавливаем прозрачным навигационные клавиши и статус бар.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These flags let the content draw behind the status and navigation bars; the listener
            // below then sizes the spacer views to match.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // присваиваем высоту статус бара.
                    View statusBar = findViewById(R.id.statusBar);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBar.getLayoutParams();
                    // The spacer views take the exact height of the system bars, for example 63 px
                    // at the top and 126 px at the bottom, so the content lines up beneath them.
                    params.height = insets.getSystemWindowInsetTop();
                    statusBar.requestLayout();

                    // присваиваем высоту навигационной панели.
                    View navigationBar = findViewById(R.id.navigationBar);
                    RelativeLayout.LayoutParams paramsNB = (RelativeLayout.LayoutParams) navigationBar.getLayoutParams();
                    paramsNB.height = insets.getSystemWindowInsetBottom();
                    navigationBar.requestLayout();

                    // меняем паддинг листвью.
                    lv_items.setPadding(0, topPadding, 0, insets.getSystemWindowInsetBottom() + bottomPadding);
                    // Consuming the insets stops child views from applying the same offsets a
                    // second time.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        final SharedPreferences preferences = getSharedPreferences("PREFS",MODE_PRIVATE);
        boolean firstRun = preferences.getBoolean("firstRunNotificationsCheck",true);

        // спрашиваем у пользователя разрешение на показ уведомлений (для Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && firstRun){
            // помечаем, что уже спросили разрешение на показ уведомлений.
            SharedPreferences.Editor editor = preferences.edit();
            // The flag is cleared before the request, so the user is asked once at most, even if
            // they dismiss the dialog.
            editor.putBoolean(
                    "firstRunNotificationsCheck", false);
            editor.apply();

            // запрашиваем у пользователя разрешение на показ уведомлений.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()){
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1000);
            }
        }

        NotificationHandler handler = new NotificationHandler(getApplicationContext());
        // Clears any pending notification, since the user has now opened the list.
        handler.cancelNotification();

        Loader loader = new Loader();
        // Runs alongside DownloadJson; neither task waits on the other.
        loader.execute();

        typeface = Typeface.createFromAsset(this.getAssets(), "font.ttf");

        actionBar = findViewById(R.id.my_toolbar);
        setSupportActionBar(actionBar);
        // The default title is hidden so that only the custom text view with the asset font shows.
        getSupportActionBar().setTitle(null);
        my_toolbar_title = findViewById(R.id.my_toolbar_title);
        my_toolbar_title.setTypeface(typeface);
        my_toolbar_title.setText(getString(R.string.text_all));

        iv_picture = findViewById(R.id.iv_picture);
        iv_loading = findViewById(R.id.iv_loading);

        // An empty list, so pictureItems is never null before DownloadJson replaces it.
        pictureItems = new ArrayList<>();

        DownloadJson downloadJson = new DownloadJson();
        downloadJson.execute();

        lv_items = findViewById(R.id.lv_items);

        // Read here, before any insets arrive, so these are the layout's own values.
        topPadding = lv_items.getPaddingTop();
        bottomPadding = lv_items.getPaddingBottom();

        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (new ConnectionDetector(MenuActivity.this).isConnectingToInternet()){
                    Intent intent = new Intent(getApplicationContext(), PictureActivity.class);
                    // Only the row index is passed, so the next screen must use the same order of
                    // items.
                    intent.putExtra("position", position);
                    startActivity(intent);
                } else {
                    //Если нет соединения с интернетом, тогда и переходить некуда.
                    Toast.makeText(MenuActivity.this, R.string.toast_no_internet, Toast.LENGTH_SHORT).show();
                    // Without a connection the whole menu screen closes, not just the click.
                    finish();
                }

            }
        });

        lv_items.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With more than four rows on screen (say five) the splash image shows behind the
                // list; with four or fewer the plain background shows.
                if (visibleItemCount > 4){
                    iv_picture.setImageResource(R.drawable.ic_splash);
                } else {
                    iv_picture.setImageResource(R.drawable.ic_background);
                }
            }
        });

    }

    /* .
       :. Вызов этого метода из класса DownloadJson, что бы добавить все элементы
           списка в массив.
       .:
    */
    private void loadAllPictures(){
        // Runs on DownloadJson's worker thread and assigns a fresh list, which the main thread
        // reads only in onPostExecute.
        pictureItems = new ArrayList<>();
        String jsonString = NetworkUtils.getNetworkJson("https://pictures.example/gallery/pictures.json");

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JSONArray jsonArray = jsonObject.getJSONArray("pictures");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                String name = obj.getString("name");
                String link = obj.getString("link");
                String icon = obj.getString("icon");

                // If a later entry lacks one of the three keys, the catch below ends the loop and
                // keeps the items added so far. An empty list shows as an error toast in
                // DownloadJson.
                pictureItems.add(new PictureItem(name, link, icon));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picture, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes this screen.
                finish();
                return true;

            case R.id.item_info:

                Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
                startActivity(intent);

                return true;

            case R.id.item_fav:

                Intent intent2 = new Intent(getApplicationContext(), FavoritesActivity.class);
                startActivity(intent2);

                return true;
        }

        // Any other menu id is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /* .
       :. Отдельный класс для получения данных, используемых при создании
           нотификаций и уведомлений о новых обоях.
       .:
    */
    private class Loader extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... strings) {
            String link = "https://pictures.example/gallery/version.txt";
            // получаем данные версии из файла.
            output = NetworkUtils.getNetworkJson(link);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            if (!output.equals("")){

                // получаем текущую версию обоев из файла, на сервере.
                int currentVersion;
                try {
                    // trim() lets an answer such as "3\n" parse as 3; an answer that is not a
                    // number ends the check silently.
                    currentVersion = Integer.parseInt(output.trim());
                } catch (NumberFormatException e) {
                    return;
                }

                final SharedPreferences preferences = getSharedPreferences("PREFS", MODE_PRIVATE);

                // получаем текущую версию обоев на девайсе.
                int version = preferences.getInt("version", 1);

                // сравниваем полученные данные и выводим моментальное уведомление.
                if (currentVersion > version){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("version", currentVersion);
                    editor.apply();
                    Toast.makeText(MenuActivity.this, R.string.notification_content, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /* .
       :. Этот класс создан для асинхронной загрузки json файла с обоями
           находящихся на сервере.
       .:
    */
    private class DownloadJson extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadAllPictures();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Only a non-empty result hides the loading image and attaches the adapter; otherwise
            // the list stays without an adapter and an error toast is shown.
            if (pictureItems.size() > 0){
                iv_loading.setVisibility(View.INVISIBLE);

                iv_picture.setImageResource(R.drawable.ic_background);

                adapter = new ListAdapter(MenuActivity.this, R.layout.item_menu, pictureItems);
                lv_items.setAdapter(adapter);
            } else {
                Toast.makeText(MenuActivity.this, R.string.text_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
