/*
 * Full-screen host for one message on single-pane layouts. It takes the Message from the launching
 * intent's "message_parc" extra, titles the activity with it and passes it to a MessageFragment
 * under the same argument key.
 */
package com.miberen.mapapp.whatsnew;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.miberen.mapapp.R;

/**
 * Host activity for showing a single {@link Message} in a {@link MessageFragment}.
 */
public class ViewFullMessageFragmentActivity extends AppCompatActivity {

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-right pair when leaving, matching the slide-left pair that
        // WhatsNewFragmentActivity uses when it starts this activity.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry this extra, because the title line below dereferences the message
        // directly.
        Message message = getIntent().getParcelableExtra("message_parc");

        // Set the message's title as the activity's title.
        setTitle("Message: " + message.getTitle());

        // On recreation the fragment manager restores the fragment that was already added, so
        // adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putParcelable("message_parc", message);
            MessageFragment fragment = new MessageFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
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
