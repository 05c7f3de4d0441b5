/*
 * Shows the information screen. onCreate lays out the view, makes the toolbar the action bar with
 * an up arrow and a title in a font loaded from assets. onOptionsItemSelected closes the screen
 * when that arrow is pressed.
 */
package com.bridaro.marta;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Information about the app, opened from the menus. The up arrow closes it.
 */
public class InformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        Toolbar actionBar = findViewById(R.id.my_toolbar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar's own title is cleared so that only my_toolbar_title shows text;
        // otherwise the toolbar would print the activity label as well.
        getSupportActionBar().setTitle(null);
        TextView my_toolbar_title = findViewById(R.id.my_toolbar_title);
        my_toolbar_title.setTypeface(Typeface.createFromAsset(getAssets(), "font.ttf"));
        my_toolbar_title.setText(getString(R.string.text_information));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the framework gives the up arrow; returning true marks the
        // press as handled so it goes no further.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
