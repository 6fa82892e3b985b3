/*
 * Lets the user pick a backup zip archive, shows what it holds, and copies the chosen database
 * files from it into the app's database folder. A backup URI can come from a picker result, the
 * starting intent, or saved state. loadBackupInfo hands it to BackupInfoTask, which scans the
 * archive in the background, stores the URI in backupUri and sets up one checkbox per database.
 * updateRestoreButton turns the restore button on when some checkbox is both enabled and checked;
 * pressing it opens a confirmation dialog whose positive answer starts RestoreDbTask. Dialog
 * answers return through the ResultListener methods keyed by action number (5 confirm, 6 restart,
 * 7 error), which end the flow by restarting the process or closing the screen.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.miberen.mapapp.dialog.ActionDialogFragment;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DateUtil;
import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.ProcessPhoenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestoreActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, ActionDialogFragment.ResultListener, TrackServiceConnection.ServiceListener {

    public static final Companion Companion = new Companion();
    /**
     * Switches between screen states: child 1 is shown while a backup is being read, and child 3
     * when the tracking service reports nonzero state flags.
     */
    private ViewFlipper viewFlipper;
    private TextView appNameTV;
    private TextView versionTV;
    private TextView timeTV;
    private CheckBox waypointsCB;
    private TextView waypointsCBTV;
    private CheckBox tracksCB;
    private TextView tracksCBTV;
    private CheckBox routesCB;
    private TextView routesCBTV;
    private Button restoreBT;
    /**
     * Replaced on every onResume and unbound in onPause, so a connection only exists while the
     * screen is in the foreground.
     */
    private TrackServiceConnection serviceConnection;
    /**
     * Set by BackupInfoTask when it starts reading. The confirm handler reads it to know which
     * archive to extract, and onSaveInstanceState stores it so the archive can be read again after
     * recreation.
     */
    private Uri backupUri;

    public RestoreActivity() {
        super(0, 1, null);
    }

    /**
     * Joins the lines of the current zip entry with no separator between them, which is enough for
     * the single JSON object in meta.inf. The reader is not closed, because closing it would close
     * the wrapped ZipInputStream and end the archive scan. Reading stops at the end of the current
     * entry, because a ZipInputStream reports end of stream there.
     */
    private final String readText(InputStream inputStream) {
        Sequence<String> lines = TextStreamsKt.lineSequence(new BufferedReader(new InputStreamReader(inputStream)));
        StringBuilder sb = new StringBuilder();
        Iterator<String> bufferedIterator = lines.iterator();
        while (bufferedIterator.hasNext()) {
            String line = bufferedIterator.next();
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * From API 24 the system document picker is used with any MIME type and request code 2. Older
     * devices use the in-app file browser, opened in the backup folder and filtered to the backup
     * extension, with request code 1. onActivityResult treats both codes alike. A failure to start
     * either picker, such as no activity to handle the intent, is logged and shown as a toast
     * instead of crashing.
     */
    private final void pickBackupFile() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                this.startActivityForResult(intent, 2);
            } else {
                intent = new Intent(this, FileBrowseActivity.class);
                intent.setAction("de.miberen.tilemapview.util.PICK_FILE");
                intent.putExtra("com.miberen.filebrowser.TITLETEXT", this.getString(R.string.restore));
                intent.putExtra("start.dir", AppUtils.INSTANCE.getBackupDir(this).getAbsolutePath());
                intent.putExtra("de.miberen.tilemapview.util.FILEEXT", ".atlbackup");
                this.startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            AppLog.log(e);
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the loading child before the background read starts, so the user sees progress until
     * showBackupInfo fills in the fields.
     */
    private final void loadBackupInfo(Uri uri) {
        this.viewFlipper.setDisplayedChild(1);
        (new BackupInfoTask()).execute(new Uri[]{uri});
    }

    /**
     * Enables a checkbox only if the archive holds that database and the local schema version is
     * at least the backup's. For example, local 8 and backup 9 disables the box and shows "DB
     * versions not matching (9 > 8)". A missing version key reads as -1, so with a local version
     * of 9 the test 9 >= -1 passes. When the box is enabled, the entry count text replaces any
     * earlier reason.
     */
    private final void updateOption(CheckBox checkBox, TextView textView, boolean inBackup, int dbVersionLocal, int dbVersionBak, String infoTxt) {
        boolean same = dbVersionLocal >= dbVersionBak;
        checkBox.setEnabled(inBackup && same);
        if (!checkBox.isEnabled()) {
            String reason = !inBackup ? "DB file not present." : (!same ? "DB versions not matching (" + dbVersionBak + " > " + dbVersionLocal + ')' : "");
            textView.setText(reason);
        } else {
            textView.setText(infoTxt);
        }

    }

    /**
     * The restore button is enabled as soon as one checkbox is both enabled and checked, checking
     * waypoints, then tracks, then routes. A checked but disabled box does not count; for example,
     * if only tracks is checked but its versions do not match, the button stays off.
     */
    private final void updateRestoreButton() {
        Button button = this.restoreBT;
        CheckBox checkBox = this.waypointsCB;

        boolean enabled;
        if (checkBox.isEnabled()) {
            if (checkBox.isChecked()) {
                enabled = true;
                button.setEnabled(enabled);
                return;
            }
        }

        checkBox = this.tracksCB;
        if (checkBox.isEnabled()) {
            if (checkBox.isChecked()) {
                enabled = true;
                button.setEnabled(enabled);
                return;
            }
        }

        checkBox = this.routesCB;
        if (checkBox.isEnabled()) {
            if (checkBox.isChecked()) {
                enabled = true;
                button.setEnabled(enabled);
                return;
            }
        }

        enabled = false;
        button.setEnabled(enabled);
    }

    /**
     * All three checkboxes share this listener, so any tick or untick works out the button state
     * again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.updateRestoreButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.restore);
        this.viewFlipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
        this.appNameTV = (TextView) this.findViewById(R.id.tv_backup_app);
        this.versionTV = (TextView) this.findViewById(R.id.tv_backup_version);
        this.timeTV = (TextView) this.findViewById(R.id.tv_backup_time);
        this.waypointsCB = (CheckBox) this.findViewById(R.id.cb_restore_waypoints);

        this.waypointsCB.setOnCheckedChangeListener(this);
        this.tracksCB = (CheckBox) this.findViewById(R.id.cb_restore_tracks);

        this.tracksCB.setOnCheckedChangeListener(this);
        this.routesCB = (CheckBox) this.findViewById(R.id.cb_restore_routes);

        this.routesCB.setOnCheckedChangeListener(this);
        this.waypointsCBTV = (TextView) this.findViewById(R.id.tv_cb_restore_waypoints);
        this.tracksCBTV = (TextView) this.findViewById(R.id.tv_cb_restore_tracks);
        this.routesCBTV = (TextView) this.findViewById(R.id.tv_cb_restore_routes);
        ((Button) this.findViewById(R.id.bt_pick_file)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                RestoreActivity.this.pickBackupFile();
            }
        });
        this.restoreBT = (Button) this.findViewById(R.id.bt_restore);

        this.restoreBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ActionDialogFragment dlg = new ActionDialogFragment();
                Bundle args = new Bundle();
                // Action 5 is the id that onPositive matches to start the restore.
                args.putInt("action", 5);
                args.putString("msg", RestoreActivity.this.getString(R.string.confirm_restore));
                args.putString("bt.pos.txt", RestoreActivity.this.getString(R.string.restore));
                dlg.setArguments(args);
                DialogUtils.showDialogIfAlive(RestoreActivity.this, dlg, "dialog");
            }
        });
        // Only runs on a fresh start. After recreation the backup is reloaded from the saved URI
        // in onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            Context ctx = this;
            // The license result decides whether a URI passed as intent data is opened. With OK or
            // FALLBACK and the optional feature present, that URI is loaded if there is one, and
            // nothing happens if there is none. An ERROR result, or OK or FALLBACK without the
            // feature, shows a toast and closes the screen.
            MapAppSpecificsHolder.getInstance(ctx).getZoomInfo(ctx).checkLicense(new FeatureManager.LicenseCallback() {
                @Override
                public final void onResult(FeatureManager.LicenseResult result) {
                    FeatureManager.LicenseResult.Status status = result.status;
                    // A result with no status is ignored, and the screen stays open.
                    if (status == null) {
                        return;
                    }

                    switch (status) {
                        case FALLBACK:
                        case OK:
                            if (AppUtils.INSTANCE.hasOptionalFeature(RestoreActivity.this)) {
                                if (RestoreActivity.this.getIntent() != null) {
                                    Intent intent = RestoreActivity.this.getIntent();
                                    Uri uri = intent.getData();
                                    if (uri != null) {
                                        RestoreActivity.this.loadBackupInfo(uri);
                                        return;
                                    }
                                }
                                break;
                            }
                            // without the optional feature the error handling below applies
                        case ERROR:
                            Toast.makeText(RestoreActivity.this, R.string.dlg_pro_version_feature_title, 0).show();
                            RestoreActivity.this.finish();
                            break;
                        default:
                            return;
                    }
                }
            });
            // This runs after checkLicense returns, whatever the license result is, and opens a
            // URI passed in the backup_file_uri extra.
            if (this.getIntent().hasExtra("backup_file_uri")) {
                this.loadBackupInfo((Uri) this.getIntent().getParcelableExtra("backup_file_uri"));
            }
        }

    }

    @Override
    public void onNeutral(int action) {
    }

    @Override
    public void onPositive(int action, Intent data) {
        // Only the confirm dialog (action 5) uses the positive button. The extraction reads the
        // archive found by the last info load.
        switch (action) {
            case 5:
                (new RestoreDbTask()).execute(new Uri[]{this.backupUri});
        }

    }

    @Override
    public void onNegative(int action, Intent data) {
        // Action 6 comes from the restart dialog, whose only visible button is the negative one
        // labelled OK. The three managers are reset and the process is restarted, so the restored
        // database files are opened fresh. Action 7 is the error dialog for an unreadable backup,
        // and it closes this screen.
        switch (action) {
            case 6:
                LayerManager2.Companion.reset();
                TrackManager.Companion.reset();
                RouteStore.Companion.reset();
                ProcessPhoenix.triggerRebirth(this);
                break;
            case 7:
                this.finish();
        }

    }

    @Override
    public void onDismiss(int action) {
    }

    /**
     * A cancelled picker changes nothing. Request 1 comes from the file browser and request 2 from
     * the document picker; both are handled the same way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
        } else {
            switch (requestCode) {
                case 1:
                case 2:
                    if (data != null) {
                        this.loadBackupInfo(data.getData());
                    }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.serviceConnection != null) {
            this.serviceConnection.unbind();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // This activity acts as both context and listener, so onServiceBound is called when the
        // service connects.
        this.serviceConnection = new TrackServiceConnection(this, this);
    }

    @Override
    public void onServiceBound(ITrackingService service) {
        try {
            // Zero flags leave the current screen as it is. Any other value switches to child 3
            // and hides the restore controls, even while an info load is running.
            if (service.getStateFlags() == 0) {
                return;
            }

            this.viewFlipper.setDisplayedChild(3);
        } catch (RemoteException e) {
            AppLog.log(e);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a backup has started loading, so a recreated screen without a
        // chosen file stays on its first view.
        if (this.backupUri != null) {
            outState.putParcelable("backup_file_uri", this.backupUri);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Loading again reads the archive a second time instead of storing the parsed info, and it
        // also restores backupUri.
        if (savedInstanceState.containsKey("backup_file_uri")) {
            this.loadBackupInfo((Uri) savedInstanceState.getParcelable("backup_file_uri"));
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Runs the extraction off the main thread. The checkbox choices are captured in onPreExecute
     * on the UI thread, then used by doInBackground.
     */
    private final class RestoreDbTask extends AsyncTask {
        private boolean restoreWaypoints;
        private boolean restoreTracks;
        private boolean restoreRoutes;

        public RestoreDbTask() {
        }

        /**
         * Walks every archive entry in order. Each of the three known database names is copied
         * over the matching file from getDatabasePath only when its flag is set, and any other
         * entry is skipped. getNextEntry moves past whatever was not read of the previous entry.
         * The result is true when the walk ends, even if nothing was copied. Any exception returns
         * false, and files already copied before the failure stay in place.
         */
        protected Boolean extractDatabases(Uri... params) {
            try (ZipInputStream zipInputStream = new ZipInputStream(RestoreActivity.this.getContentResolver().openInputStream(params[0]))) {
                while (true) {
                    ZipEntry entry = zipInputStream.getNextEntry();
                    if (entry == null) {
                        break;
                    }

                    String name = entry.getName();
                    // Entries with no name cannot match a database file and are passed over.
                    if (name == null) {
                        continue;
                    }

                    File dbFile;
                    switch (name) {
                        case "waypoints.db":
                            if (!this.restoreWaypoints) {
                                continue;
                            }
                            dbFile = RestoreActivity.this.getDatabasePath("waypoints.db");
                            break;
                        case "tracks.db":
                            if (!this.restoreTracks) {
                                continue;
                            }
                            dbFile = RestoreActivity.this.getDatabasePath("tracks.db");
                            break;
                        case "routes.db":
                            if (!this.restoreRoutes) {
                                continue;
                            }
                            dbFile = RestoreActivity.this.getDatabasePath("routes.db");
                            break;
                        default:
                            continue;
                    }
                    this.copyEntry(zipInputStream, dbFile);
                }

                return true;
            } catch (Exception e) {
                AppLog.log(e);
                return false;
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            return this.extractDatabases((Uri[]) params);
        }

        @Override
        public void onPostExecute(Object success) {
            // The result is always a Boolean, because extractDatabases never returns null.
            this.showRestartDialog(((Boolean) success).booleanValue());
        }

        @Override
        protected void onPreExecute() {
            // Only isChecked is captured here; whether each box is enabled is handled through the
            // restore button, not checked again here.
            this.restoreWaypoints = RestoreActivity.this.waypointsCB.isChecked();
            this.restoreTracks = RestoreActivity.this.tracksCB.isChecked();
            this.restoreRoutes = RestoreActivity.this.routesCB.isChecked();
        }

        /**
         * FileOutputStream truncates the existing database file, so its whole content is replaced
         * by the bytes left in the current entry, copied with an 8192-byte buffer.
         */
        private final void copyEntry(ZipInputStream zipInputStream, File dbFile) throws IOException {
            try (OutputStream out = new FileOutputStream(dbFile)) {
                ByteStreamsKt.copyTo(zipInputStream, out, 8192);
            }
        }

        /**
         * The restart dialog is shown after failure as well, since some files may already have
         * been overwritten. Failure only adds an error toast first. Nothing is shown if the
         * activity is finishing.
         */
        protected void showRestartDialog(boolean success) {
            if (!RestoreActivity.this.isFinishing()) {
                if (!success) {
                    Toast.makeText(RestoreActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
                }
                ActionDialogFragment dlg = new ActionDialogFragment();
                Bundle args = new Bundle();
                args.putInt("action", 6);
                args.putString("msg", RestoreActivity.this.getString(R.string.dlg_restart_msg));
                // Hiding the positive button leaves the negative OK button as the only way out,
                // and it leads to the action 6 handler.
                args.putBoolean("bt.pos.visible", false);
                args.putString("bt.neg.txt", RestoreActivity.this.getString(android.R.string.ok));
                dlg.setArguments(args);
                DialogUtils.showDialogIfAlive(RestoreActivity.this, dlg, "dialog");
            }
        }

    }

    /**
     * Scans a backup archive in the background and keeps any exception in error, so onPostExecute
     * on the UI thread can report it.
     */
    private final class BackupInfoTask extends AsyncTask {
        private Exception error;

        public BackupInfoTask() {
        }

        /**
         * Database entries only set presence flags, and their bytes are skipped. meta.inf is
         * parsed as JSON. Missing required keys or a non-numeric value throws, which sends control
         * to the catch block and returns null. The entry order in the archive does not matter,
         * because each kind of entry sets separate fields.
         */
        protected RestoreActivity.BackupInfo readBackupInfo(Uri... params) {
            // Stored before the read, so the URI is kept even if reading fails.
            RestoreActivity.this.backupUri = params[0];

            try {
                RestoreActivity.BackupInfo backupInfo = new RestoreActivity.BackupInfo();
                try (ZipInputStream zipInputStream = new ZipInputStream(RestoreActivity.this.getContentResolver().openInputStream(RestoreActivity.this.backupUri))) {
                    while (true) {
                        ZipEntry entry = zipInputStream.getNextEntry();
                        if (entry == null) {
                            break;
                        }

                        String name = entry.getName();
                        if (name != null) {
                            switch (name) {
                                case "waypoints.db":
                                    backupInfo.setHasWaypoints(true);
                                    break;
                                case "meta.inf":
                                    String jsonText = RestoreActivity.this.readText(zipInputStream);
                                    JSONObject json = new JSONObject(jsonText);
                                    backupInfo.setAppName(json.getString("app_name"));
                                    backupInfo.setPackageName(json.getString("package"));
                                    backupInfo.setVersionString(json.getString("version_string"));
                                    backupInfo.setVersionCode(json.getInt("version_code"));
                                    backupInfo.setTimestamp(json.getLong("timestamp"));
                                    // Schema versions are optional and become -1 when absent; the
                                    // app name, package, versions, timestamp and the three counts
                                    // are required.
                                    backupInfo.setDbWaypointsVersion(this.getIntOrDefault(json, "db_waypoints_version"));
                                    backupInfo.setDbTracksVersion(this.getIntOrDefault(json, "db_tracks_version"));
                                    backupInfo.setDbRoutesVersion(this.getIntOrDefault(json, "db_routes_version"));
                                    backupInfo.setCountWaypoints(json.getInt("count_waypoints"));
                                    backupInfo.setCountTracks(json.getInt("count_tracks"));
                                    backupInfo.setCountRoutes(json.getInt("count_routes"));
                                    break;
                                case "routes.db":
                                    backupInfo.setHasRoutes(true);
                                    break;
                                case "tracks.db":
                                    backupInfo.setHasTracks(true);
                            }
                        }
                    }
                }

                return backupInfo;
            } catch (Exception e) {
                this.error = e;
                AppLog.log(e);
                return null;
            }
        }

        /**
         * Options are only filled for a parsed, valid backup. An archive without meta.inf gives a
         * non-null BackupInfo that fails isValid and has no error, so neither the options nor an
         * error dialog appear.
         */
        protected void showBackupInfo(RestoreActivity.BackupInfo backupInfo) {
            if (backupInfo != null && backupInfo.isValid()) {
                RestoreActivity.this.appNameTV.setText(backupInfo.getAppName());
                // For example, version string 2.1 with code 210 is shown as "2.1 (210)".
                RestoreActivity.this.versionTV.setText(backupInfo.getVersionString() + " (" + backupInfo.getVersionCode() + ')');
                RestoreActivity.this.timeTV.setText(DateUtil.formatDateTime(backupInfo.getTimestamp()));
                // The count comes first, then the localized label, for example 12 followed by the
                // waypoints string.
                String infoTxt = "" + backupInfo.getCountWaypoints() + ' ' + RestoreActivity.this.getString(R.string.waypoints);
                // The local route schema version is fixed at 9 here, while the waypoint and track
                // versions are taken from their helpers.
                int localVersion = LayerManager2.WaypointDBOpenHelper.getVersion();
                RestoreActivity.this.updateOption(RestoreActivity.this.waypointsCB, RestoreActivity.this.waypointsCBTV, backupInfo.hasWaypoints(), localVersion, backupInfo.getDbWaypointsVersion(), infoTxt);
                infoTxt = "" + backupInfo.getCountTracks() + ' ' + RestoreActivity.this.getString(R.string.tracks);
                localVersion = TrackManager.TrackDBOpenHelper.DB_VERSION;
                RestoreActivity.this.updateOption(RestoreActivity.this.tracksCB, RestoreActivity.this.tracksCBTV, backupInfo.hasTracks(), localVersion, backupInfo.getDbTracksVersion(), infoTxt);
                infoTxt = "" + backupInfo.getCountRoutes() + ' ' + RestoreActivity.this.getString(R.string.routes);
                localVersion = 9;
                RestoreActivity.this.updateOption(RestoreActivity.this.routesCB, RestoreActivity.this.routesCBTV, backupInfo.hasRoutes(), localVersion, backupInfo.getDbRoutesVersion(), infoTxt);
                // Called after all three checkboxes have been updated, because their enabled
                // states decide the button.
                RestoreActivity.this.updateRestoreButton();
            }

            // A read failure opens an info dialog tagged with action 7. Its button reaches
            // onNegative, which closes the screen.
            if (this.error != null) {
                String message = this.error.getLocalizedMessage();
                if (message == null) {
                    message = this.error.getMessage();
                }

                String title = RestoreActivity.this.getString(R.string.error_occurred);
                ActionDialogFragment dlg = DialogUtils.INSTANCE.createInfoDialogWithTitle(title, message);
                Bundle args = dlg.getArguments();
                if (args != null) {
                    args.putInt("action", 7);
                }

                DialogUtils.showDialogIfAlive(RestoreActivity.this, dlg, "dialog");
            }

        }

        @Override
        public Object doInBackground(Object[] params) {
            return this.readBackupInfo((Uri[]) params);
        }

        @Override
        public void onPostExecute(Object backupInfo) {
            this.showBackupInfo((RestoreActivity.BackupInfo) backupInfo);
        }

        private final int getIntOrDefault(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getInt(key) : -1;
        }
    }

    /**
     * Holds the result of one archive scan. The has flags record which database entries exist, and
     * all other fields come from meta.inf.
     */
    private static final class BackupInfo {
        private String appName;
        private String packageName;
        private String versionString;
        private int versionCode;
        private long timestamp;
        private boolean hasWaypoints;
        private int dbWaypointsVersion;
        private boolean hasTracks;
        private int dbTracksVersion;
        private boolean hasRoutes;
        private int dbRoutesVersion;
        private int countWaypoints;
        private int countTracks;
        private int countRoutes;

        public BackupInfo() {
        }

        public final String getAppName() {
            return this.appName;
        }

        public final void setAppName(String appName) {
            this.appName = appName;
        }

        public final void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public final String getVersionString() {
            return this.versionString;
        }

        public final void setVersionString(String versionString) {
            this.versionString = versionString;
        }

        public final int getVersionCode() {
            return this.versionCode;
        }

        public final void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public final boolean hasWaypoints() {
            return this.hasWaypoints;
        }

        public final void setHasWaypoints(boolean hasWaypoints) {
            this.hasWaypoints = hasWaypoints;
        }

        public final int getDbWaypointsVersion() {
            return this.dbWaypointsVersion;
        }

        public final void setDbWaypointsVersion(int dbWaypointsVersion) {
            this.dbWaypointsVersion = dbWaypointsVersion;
        }

        public final boolean hasTracks() {
            return this.hasTracks;
        }

        public final void setHasTracks(boolean hasTracks) {
            this.hasTracks = hasTracks;
        }

        public final int getDbTracksVersion() {
            return this.dbTracksVersion;
        }

        public final void setDbTracksVersion(int dbTracksVersion) {
            this.dbTracksVersion = dbTracksVersion;
        }

        public final boolean hasRoutes() {
            return this.hasRoutes;
        }

        public final void setHasRoutes(boolean hasRoutes) {
            this.hasRoutes = hasRoutes;
        }

        public final int getDbRoutesVersion() {
            return this.dbRoutesVersion;
        }

        public final void setDbRoutesVersion(int dbRoutesVersion) {
            this.dbRoutesVersion = dbRoutesVersion;
        }

        public final int getCountWaypoints() {
            return this.countWaypoints;
        }

        public final void setCountWaypoints(int countWaypoints) {
            this.countWaypoints = countWaypoints;
        }

        public final int getCountTracks() {
            return this.countTracks;
        }

        public final void setCountTracks(int countTracks) {
            this.countTracks = countTracks;
        }

        public final int getCountRoutes() {
            return this.countRoutes;
        }

        public final void setCountRoutes(int countRoutes) {
            this.countRoutes = countRoutes;
        }

        /**
         * Only the three string fields are checked, because they are the ones that stay null when
         * no meta.inf entry was read. The numeric fields keep their zero defaults in that case.
         */
        public final boolean isValid() {
            return this.appName != null && this.packageName != null && this.versionString != null;
        }
    }
}
