/*
 * Runs the start-up screen. On a fresh start it applies preference defaults and any stored custom
 * locale, then shows the license dialog or begins loading. On API 19 and above, accepting the
 * license first asks for a cache root, and choosing one starts loading. InitTask does the
 * background work, moving a progress bar whose maximum is 10, and returns storage flags: 1 means
 * not writable, 2 means under 1 MiB free. handleStorageResult launches the main activity on a zero
 * result; otherwise it shows a warning dialog whose action code the dialog callbacks route to
 * finishing or proceeding.
 */
package com.miberen.mapapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miberen.mapapp.dialog.ActionDialogFragment;
import com.miberen.mapapp.dialog.CacheRootSelectionDialogFragment;
import com.miberen.mapapp.dialog.KitKatSdCardDialogFragment;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.PrefsUtils;
import com.miberen.mapapp.util.ScreenUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The main start activity.
 *
 */
public class MapAppStartActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ActionDialogFragment.ResultListener, CacheRootSelectionDialogFragment.CacheRootListener, LicenseDialogFragment.LicenseDialogCallback {

    /**
     * Background start-up work. Its Integer result is the resultFlags bitmask, which onPostExecute
     * passes to handleStorageResult on the UI thread.
     */
    private final class InitTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * The application context is used for work off the UI thread so it does not depend on this
         * activity instance.
         */
        private final Context appContext;
        private final MapAppSpecifics specifics;
        /**
         * Bit 1 is set when the app root dir is not writable, bit 2 when it has less than 1 MiB
         * free; 0 means start normally.
         */
        private int resultFlags = 0;
        private long layerId = 0;

        public InitTask() {
            appContext = MapAppStartActivity.this.getApplicationContext();
            specifics = MapAppSpecificsHolder.getInstance(appContext);
        }

        protected Integer doInBackground(Void... params) {
            // Reset on every run so flags from an earlier execution cannot leak into this result.
            resultFlags = 0;
            try {
                // Step numbers are read against the bar maximum of 10 set in onCreate.
                publishProgress(1);

                specifics.onPostUpgrade();

                publishProgress(3);

                warmUp();

                File appRootDir = AppUtils.getAppRootDir(appContext);
                // An unwritable root sets bit 1 and returns at once, so the scale default, worker
                // init, TrackingService start and extra items are all skipped.
                if (!FileUtils.isWritable(appRootDir)) {
                    resultFlags |= 1;
                    return resultFlags;
                } else if (appRootDir != null && appRootDir.exists()) {
                    // 1 * 1024 * 1024 = 1,048,576 bytes. Below that, bit 2 is set but
                    // initialisation continues. Space is checked only when the dir is non-null and
                    // exists.
                    if (FileUtils.getAvailableSpaceForFile(appRootDir) < 1 * 1024 * 1024) {
                        resultFlags |= 2;
                    }
                }

                /*
                 * Set map.scale default value according to screen properties
                 */
                if (Build.VERSION.SDK_INT >= 11 && !getPrefs().getBoolean(KEY_BOOL_BS_INITED, false)) {
                    Display display = ((WindowManager) getWindowManager())
                            .getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);
                    final float density = outMetrics.density;
                    // The display density and a limit of 2 go to roundToHalfCapped, and its result
                    // becomes the stored map.scale value.
                    final float scale = AppUtils.INSTANCE.roundToHalfCapped(density, 2);

                    SharedPreferences.Editor ed = getPrefs().edit();
                    ed.putFloat("map.scale", scale);
                    ed.putBoolean(KEY_BOOL_BS_INITED, true);
                    PrefsUtils.apply(ed);
                }

                publishProgress(4);

                // A missing key reads as -1 and is clamped to 0; for example, -1 gives 0 and 5
                // stays 5.
                layerId = Math.max(0L, getPrefs().getLong("map.layer.id", -1L));

                Worker.companion.ini(appContext);
                publishProgress(5);

                specifics.getInfoProvider(appContext);
                publishProgress(7);

                Intent tintent = new Intent(MapAppStartActivity.this, TrackingService.class);
                startService(tintent);

                // A null or empty array skips this step. Each consumer gets the application
                // context and the app root dir checked above.
                FileConsumer[] items = specifics.getExtraItems();
                if (items != null && items.length > 0) {
                    for (FileConsumer consume : items) {
                        consume.handleFile(appContext, appRootDir);
                    }
                }
                publishProgress(9);
            } catch (Exception e) {
                AppLog.logException(e);
            }

            return resultFlags;
        }

        private void warmUp() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the step number and sets the bar directly. Steps 2 and 3 show the
            // loading text and step 6 the message-check text; other steps only move the bar.
            int i = values[0];

            prgBar.setProgress(i);
            switch (i) {
                case 2:
                case 3:
                    prgStatusTV.setText(getString(R.string.loading_please_wait));
                    break;
                case 6:
                    prgStatusTV.setText("Checking for new messages...");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Activity activity = MapAppStartActivity.this;
            // No dialog or activity launch is started from a screen that is already closing.
            if (activity == null || activity.isFinishing()) return;

            MapAppStartActivity.this.handleStorageResult(result);
        }

    }

    public static final Companion companion = new Companion();

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private static final String KEY_BOOL_BS_INITED = "bs.inited";

    private boolean licenseNeeded;
    private ProgressBar prgBar;
    private TextView prgStatusTV;

    /**
     * Unlocks the orientation locked in startLoading. Flag 2 is tested before flag 1: result 2
     * shows the low-space warning with action 1, result 1 the storage warning, and 0 goes straight
     * to the main activity.
     */
    @SuppressLint("NewApi")
    private void handleStorageResult(Integer result) {
        /*
         * Result flags:
         *
         * 1: storage is not writable
         *
         * 2: storage is nearly full
         */
        ScreenUtil.setOrientationLocked(this, false);
        // Set when the SD card dialog is shown, so the generic storage warning is not shown as
        // well.
        boolean showProceedDialog = false;

        if (result == null || result != 0) {
            if (LayerUtils.hasFlag(result, 2)) {
                ActionDialogFragment dlg = new ActionDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.dlg_wrn_sdcard_space_title));
                args.putString("msg", getString(R.string.dlg_wrn_sdcard_space_msg));
                args.putString("bt.pos.txt", getString(R.string.exit));
                args.putString("bt.neg.txt", getString(R.string.continue_anyway));
                // Action 1: Exit (positive) finishes via onPositive, and Continue anyway
                // (negative) starts the main activity via onNegative.
                args.putInt("action", 1);
                dlg.setArguments(args);
                DialogUtils.INSTANCE.showDialogTransaction(getSupportFragmentManager(), dlg, true, "dialog");
            } else if (LayerUtils.hasFlag(result, 1)) {
                // On API 19 and above with a secondary external dir, a dedicated SD card dialog
                // with action 3 replaces the generic warning. Both its positive and negative
                // buttons proceed to the main activity.
                if (Build.VERSION.SDK_INT >= 19) {
                    File secExtMedia = AppUtils.INSTANCE.getSecondaryExternalDir(this);
                    if (secExtMedia != null) {
                        KitKatSdCardDialogFragment kitKatDlg = new KitKatSdCardDialogFragment();
                        Bundle args = new Bundle();
                        args.putInt("action", 3);
                        args.putString("bt.neg.txt", getString(R.string.continue_anyway));
                        kitKatDlg.setArguments(args);
                        // commitAllowingStateLoss lets the dialog be added even if the activity
                        // state was already saved, where a plain commit would throw.
                        getFragmentManager().beginTransaction().add(kitKatDlg, "dialog").commitAllowingStateLoss();
                        showProceedDialog = true;
                    }
                }

                // Reached below API 19, or when no secondary external dir exists. Action 2 behaves
                // like action 1: Exit finishes, Continue anyway proceeds.
                if (!showProceedDialog) {
                    ActionDialogFragment dlg = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string.dlg_wrn_sdcard_title));
                    args.putString("msg", getString(R.string.dlg_wrn_sdcard_msg));
                    args.putString("bt.pos.txt", getString(R.string.exit));
                    args.putString("bt.neg.txt", getString(R.string.continue_anyway));
                    args.putInt("action", 2);
                    dlg.setArguments(args);
                    DialogUtils.INSTANCE.showDialogTransaction(getSupportFragmentManager(), dlg, true, "dialog");
                }
            }
        } else {
            startMainActivity();
        }
    }

    /**
     * Orientation stays locked from here until handleStorageResult unlocks it after InitTask
     * completes.
     */
    private void startLoading() {
        ScreenUtil.setOrientationLocked(this, true);

        new InitTask().execute();
    }

    /**
     * The target activity class comes from the app specifics. frst.strt is added only when
     * licenseNeeded was set in this instance's onCreate. finish removes the start screen from the
     * back stack.
     */
    private void startMainActivity() {
        MapAppSpecifics specifics = MapAppSpecificsHolder.getInstance(MapAppStartActivity.this);
        Intent intent = new Intent(MapAppStartActivity.this, specifics.getActivityClass());
        if (licenseNeeded) {
            intent.putExtra("frst.strt", true);
        }
        startActivity(intent);
        finish();
    }

    /**
     * The dlg.cache_root tag is how onRequestPermissionsResult finds this dialog again.
     */
    @SuppressLint("NewApi")
    private void showCacheRootDialog() {
        CacheRootSelectionDialogFragment dlg = new CacheRootSelectionDialogFragment();
        dlg.setStyle(0, R.style.DialogWithTitle);
        Bundle args = new Bundle();
        args.putString("non.appdirname", "examplemaps");
        dlg.setArguments(args);
        dlg.show(getSupportFragmentManager(), "dlg.cache_root");
    }

    @Override
    public void onLicenseDeclined() {
        finish();
    }

    @Override
    public void onPositive(int action, Intent extras) {
        switch (action) {
            case 1:
            case 2:
                finish();
                break;
            case 3:
                startMainActivity();
                break;

            case 5:
                finish();
                break;

            case 17:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
                break;
        }
    }

    @Override
    public void onNegative(int action, Intent extras) {
        switch (action) {
            case 1:
            case 2:
            case 3:
                startMainActivity();
                break;
            case 5:
                startMainActivity();
                break;
        }
    }

    @Override
    public void onNeutral(int action) {
        //ignore
    }

    /**
     * Only dismissing action 5 closes the app; other dismissals leave this screen open.
     */
    @Override
    public void onDismiss(int action) {
        if (action == 5) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done first so that logging is set up before anything else in start-up.
        AppLog.initLogFile(getApplicationContext());

        // With readAgain false, the platform applies these XML defaults only when defaults have
        // not been set before, so user choices are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PrefsUtils.setDefaultValues(this, R.xml.preferences_common, false);
        PrefsUtils.setDefaultValues(this, R.xml.preferences_data_fields, false);
        PrefsUtils.setDefaultValues(this, R.xml.preferences_locate_me, false);
        PrefsUtils.setDefaultValues(this, R.xml.preferences_map, false);
        PrefsUtils.setDefaultValues(this, R.xml.preferences_map_datafields, false);
        PrefsUtils.setDefaultValues(this, R.xml.preferences_map_gridoverlays, false);
        PrefsUtils.setDefaultValues(this, R.xml.preferences_map_marker, false);
        PrefsUtils.setDefaultValues(this, R.xml.preferences_units_and_formats, false);


        // The default line styles and colours are written once (or when forced).
        StyleSettings.Companion.getInstance(this).initDefaults(MapAppStartActivity.this, getPrefs(), false);

        SharedPreferences pref = getPrefs();
        Configuration config = getBaseContext().getResources().getConfiguration();
        Resources res = getBaseContext().getResources();
        String customLocaleStr = pref.getString("cb_custom_locale", null);

        // Applied only for a stored value other than "default" whose language differs from the
        // current one. For example, stored "de" on an "en" device makes Locale("de") the default
        // and updates the resources before the layout is inflated.
        if (customLocaleStr != null && !"default".equals(customLocaleStr) && !config.locale.getLanguage().equals(customLocaleStr)) {
            Locale locale = new Locale(customLocaleStr);
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT < 17) {
                config.locale = locale;
            } else {
                config.setLocale(locale);
            }
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        setContentView(R.layout.ns_map_app_start);

        prgBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Maximum 10 matches the step numbers InitTask publishes; the bar starts at step 1.
        prgBar.setMax(10);
        prgBar.setProgress(1);
        prgStatusTV = (TextView) findViewById(R.id.tv_progress);

        // Only a fresh creation starts the license check or loading. After recreation neither is
        // restarted here, and licenseNeeded keeps its default of false.
        if (savedInstanceState == null) {
            licenseNeeded = !pref.getBoolean("lic.accepted", false);
            if (licenseNeeded) {
                LicenseDialogFragment licenseDlg = new LicenseDialogFragment();
                licenseDlg.setCancelable(false);

                DialogUtils.showDialogIfAlive(this, licenseDlg);

            } else {
                startLoading();
            }
        }
    }

    /**
     * Below API 19 loading starts at once. Otherwise a cache root is chosen first, and
     * onRootSelected then starts loading.
     */
    @Override
    public void onLicenseAccepted() {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putBoolean("lic.accepted", true);
        PrefsUtils.apply(e);

        if (Build.VERSION.SDK_INT < 19) {
            startLoading();
        } else {
            showCacheRootDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty results, as for a cancelled request, or a denial for any request code close the
        // activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 17: {
                    // A grant for request 17 confirms the pending choice in the cache root dialog,
                    // if that dialog is still attached.
                    android.support.v4.app.Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("dlg.cache_root");
                    if (dialogFragment != null) {
                        ((CacheRootSelectionDialogFragment) dialogFragment).confirmPendingSelection();
                    }
                }
                break;
            }
        } else {
            finish();
        }
    }

    /**
     * Stores the chosen root's absolute path and marks it as picked from the list, then starts
     * loading.
     */
    @Override
    public void onRootSelected(File cacheRoot) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putString("sdcard.cache.root", cacheRoot.getAbsolutePath());
        e.putBoolean("cache_selected_from_list", true);
        PrefsUtils.apply(e);

        startLoading();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
