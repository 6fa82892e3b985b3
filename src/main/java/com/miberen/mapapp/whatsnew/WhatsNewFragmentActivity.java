/*
 * Entry activity for What's new. It inflates a layout holding the WhatsNewListFragment and picks a
 * two-pane or single-pane flow according to whether that layout has a detail container. When the
 * list reports a selected message, two-pane mode swaps a new MessageFragment into the container.
 * Single-pane mode instead launches ViewFullMessageFragmentActivity with the message as an extra.
 */
package com.miberen.mapapp.whatsnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.miberen.mapapp.R;

/**
 * Main entry into and host activity for "What's new" module.
 */
public class WhatsNewFragmentActivity extends AppCompatActivity implements WhatsNewListFragment.OnMessageSelectedListener {

    private WhatsNewListFragment listFragment;
    private boolean twoPane;

    @Override
    public void onMessageSelected(Message message) {

        // Both branches pass the message under "message_parc", the key that MessageFragment and
        // ViewFullMessageFragmentActivity read.
        if (twoPane) {
            Bundle args = new Bundle();
            args.putParcelable("message_parc", message);
            MessageFragment fragment = new MessageFragment();
            fragment.setArguments(args);
            // replace rather than add, so only the latest selection occupies the detail pane.
            getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
        } else {
            Intent intent = new Intent(this, ViewFullMessageFragmentActivity.class);
            intent.putExtra("message_parc", message);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whats_news_list_activity);

        listFragment = (WhatsNewListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only layout variants that include item_detail_container turn on two-pane mode; otherwise
        // twoPane keeps its default of false.
        if (findViewById(R.id.item_detail_container) != null) {
            twoPane = true;
        }

        getIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
