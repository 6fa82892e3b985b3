/*
 * Base screen that can inflate a layout passed at construction, turns on the action bar's title
 * and up button, and closes itself when the up button is chosen.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class BaseActivity extends AppCompatActivity {

    /**
     * -1 means no layout, so onCreate leaves setting the content view to the subclass.
     */
    private final int layoutResId;

    public BaseActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Bit 0 of mask set means layoutResId is ignored and -1 is used; e.g. mask 1 gives a screen
     * with no layout.
     */
    public BaseActivity(int layoutResId, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? -1 : layoutResId);
    }

    public BaseActivity() {
        this(-1);
    }

    /**
     * Called for the up button; overriding it changes what up does without touching
     * onOptionsItemSelected.
     */
    public void closeScreen() {
        finish();
    }

    /**
     * The implementation creates the content view from the layout-resource ID
     *
     * @param savedInstanceState handed over by the system
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (layoutResId != -1) {
            setContentView(layoutResId);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");

        switch (item.getItemId()) {
            case android.R.id.home:
                closeScreen();
                return true;
        }
        // Any other item is reported as not handled, so other menu handlers still get it.
        return false;
    }
}
