package com.miberen.mapapp.prefs;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts one preference screen: either the preferences of an XML resource or a given
 * {@link PreferenceFragment}. The fragment is added under {@link #TAG_PREFS_FRAGMENT}.
 */
public class PreferenceHostActivity extends AppCompatActivity {

    static final String TAG_PREFS_FRAGMENT = "pref_frag";

    private final int preferencesResId;
    private final PreferenceFragment fragment;

    /**
     * @param preferencesResId the preference XML resource to show.
     */
    public PreferenceHostActivity(int preferencesResId) {
        this.preferencesResId = preferencesResId;
        this.fragment = null;
    }

    /**
     * @param fragment the preference fragment to show.
     */
    public PreferenceHostActivity(PreferenceFragment fragment) {
        this.preferencesResId = 0;
        this.fragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // On a restore the framework adds the saved fragment again by itself.
        if (savedInstanceState == null) {
            PreferenceFragment f = fragment != null ? fragment : XmlPreferencesFragment.newInstance(preferencesResId);
            getFragmentManager().beginTransaction().replace(android.R.id.content, f, TAG_PREFS_FRAGMENT).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the preferences of the XML resource given in its arguments.
     */
    public static final class XmlPreferencesFragment extends BasePreferenceFragment {

        private static final String BKEY_PREFS_RES_ID = "prefs.res";

        static XmlPreferencesFragment newInstance(int preferencesResId) {
            XmlPreferencesFragment f = new XmlPreferencesFragment();
            Bundle args = new Bundle();
            args.putInt(BKEY_PREFS_RES_ID, preferencesResId);
            f.setArguments(args);
            return f;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getArguments().getInt(BKEY_PREFS_RES_ID));
            updateSummaries(getPreferenceScreen());
        }
    }
}
