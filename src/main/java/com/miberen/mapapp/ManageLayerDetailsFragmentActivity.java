/*
 * Hosts a LayerDetailsFragment for the layerId taken from the intent (0 when absent) and shows an
 * up button. Both up and finish() close the screen with a slide transition.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import kotlin.jvm.internal.Intrinsics;

public final class ManageLayerDetailsFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        // Needs a theme with an action bar; without one this throws.
        if (actionBar == null) {
            Intrinsics.throwNpe();
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment, so adding it again would
        // create a duplicate.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("layerId", this.getIntent().getLongExtra("layerId", 0L));
            LayerDetailsFragment fragment = new LayerDetailsFragment();
            fragment.setArguments(args);
            this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }

    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation is applied right after finish() so it replaces the default exit
        // transition.
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        // Up navigation simply finishes and does not build a parent task.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
