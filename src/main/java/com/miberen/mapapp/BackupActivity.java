/*
 * Backs up the app's waypoint, track and route databases into one zip file and lets the user share
 * it. onCreate wires the views and counts records on a background task, and the counts decide
 * whether the backup button is enabled. Pressing the button flips to the progress page and starts
 * BackupZipTask, which writes a JSON meta entry and then each non-empty database file into the
 * zip, posting ProgressInfo objects to the UI thread. The resulting File is kept in backupFile,
 * which shareBackup copies to a shared directory before sending. The file path, the flipper page
 * and the progress texts are carried across recreation through the instance-state methods.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.miberen.mapapp.dialog.ActionDialogFragment;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.MathUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to create a backup of database records.
 */
public final class BackupActivity extends AppCompatActivity implements TrackServiceConnection.ServiceListener {

    /**
     * Empty holder class whose one instance is created in the static initializer and exposed
     * through companion; the private constructor keeps other code from making more.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Value carried from the background thread to onProgressUpdate: progress and max feed the
     * progress bar and the percentage, and description fills the details text; the shown code has
     * no setters, so it does not change after construction.
     */
    private final static class ProgressInfo {

        public ProgressInfo(int currPrgrs, int max, String desc) {
            progress = currPrgrs;
            this.max = max;
            this.description = desc;
        }

        private int progress;

        private int max;

        private String description;

        public final int getProgress() {
            return progress;
        }

        public final int getMax() {
            return max;
        }

        public final String getDescription() {
            return description;
        }
    }

    public static final Companion companion;

    /**
     * Filled by the counting task in onCreate and clamped to at least zero; they drive the count
     * labels, the backup button's enabled state and the count fields of the meta entry.
     */
    private long waypointCount;
    private long trackCount;
    private long routeCount;

    private ViewFlipper viewFlipper;
    private ProgressBar progressBar;
    private TextView percent;
    private TextView description;
    private FloatingActionButton shareButton;

    /**
     * Replaced on every onResume and unbound in onPause; null only before the first resume.
     */
    private TrackServiceConnection serviceConnection;
    /**
     * Set by BackupZipTask before the zip is opened, so it is non-null whenever the task stored an
     * error; also restored from instance state so sharing still works after recreation.
     */
    private File backupFile;

    /**
     * Runs the zip write off the UI thread; doInBackground, onProgressUpdate and onPostExecute
     * forward to writeBackup, updateProgress and showResult with casts, because the raw AsyncTask
     * type hands over Object arrays.
     */
    private final class BackupZipTask extends AsyncTask {

        /**
         * Set only by the catch blocks in writeBackup; showResult uses it to tell a failed write
         * from a run that had nothing to write.
         */
        private Exception error;

        /**
         * Returns true only after the meta entry and every selected database file were added;
         * false when no database qualified or a JSON or I/O error occurred while writing entries.
         */
        protected Boolean writeBackup(Void... params) {
            Context ctx = BackupActivity.this.getApplicationContext();

            // A database is included only when its store reports at least one record and its file
            // exists, so a store with zero records adds nothing even if its file is present.
            ArrayList files2Write = new ArrayList();
            if (LayerManager2.Companion.getInstance(BackupActivity.this.getApplicationContext()).countWayPoints() > 0L) {
                File wpDbFile = ctx.getDatabasePath("waypoints.db");
                if (wpDbFile.exists())
                    files2Write.add(wpDbFile);
            }
            if (TrackManager.Companion.getInstance(BackupActivity.this.getApplicationContext()).countTracks() > 0L) {
                File trDbFile = ctx.getDatabasePath("tracks.db");
                if (trDbFile.exists())
                    files2Write.add(trDbFile);
            }
            if (RouteStore.Companion.getInstance(BackupActivity.this.getApplicationContext()).countRoutes() > 0L) {
                File rtDbFile = ctx.getDatabasePath("routes.db");
                if (rtDbFile.exists())
                    files2Write.add(rtDbFile);
            }

            // With no qualifying file the zip is never opened, backupFile is not set by this run,
            // and the method returns false without storing an error.
            if (files2Write.size() > 0) {
                // One step for the meta entry plus one per database; with all three databases max
                // is 4, and here it is never below 2, so the percentage division in updateProgress
                // always has a nonzero divisor.
                int max = files2Write.size() + 1;

                File backupBaseDir = AppUtils.INSTANCE.getBackupDir(BackupActivity.this);
                String packageName = BackupActivity.this.getPackageName();
                // The name depends only on the package, e.g. "com.miberen.mapapp" gives
                // "com-miberen-mapapp.atlbackup". Every run writes the same file and replaces the
                // previous backup in that directory.
                String fname = packageName.replace('.', '-') + ".atlbackup";
                BackupActivity.this.backupFile = new File(backupBaseDir, fname);

                File backupFile = BackupActivity.this.backupFile;
                try {
                    // Opening the stream creates or truncates the target file; the zip stream
                    // closes fos when its try-with-resources block ends, on the return paths
                    // inside too.
                    FileOutputStream fos = new FileOutputStream(backupFile);
                    try (ZipOutputStream zos = new ZipOutputStream(fos)) {
                        try {
                            // The meta step reports progress 1 and the loop below reports 1 to n
                            // for the n files; with three databases the percentage reads 25, 25,
                            // 50, 75, and showResult then sets 100%.
                            publishProgress(new ProgressInfo[]{new ProgressInfo(1, max, "Writing meta information...")});
                            // The meta entry records app identity, version name and code, the
                            // write time in milliseconds, the waypoint schema version from its
                            // open helper, fixed numbers for the track and route schemas, and the
                            // counts held in the activity fields.
                            JSONObject metaJSON = new JSONObject();
                            metaJSON.put("app_name", BackupActivity.this.getApplicationContext().getString(R.string.app_name));
                            metaJSON.put("package", ctx.getPackageName());
                            metaJSON.put("version_string", AppUtils.INSTANCE.getAppVersionName(BackupActivity.this.getApplicationContext()));
                            metaJSON.put("version_code", AppUtils.INSTANCE.getAppVersionCode(BackupActivity.this.getApplicationContext()));
                            metaJSON.put("timestamp", System.currentTimeMillis());
                            metaJSON.put("db_waypoints_version", LayerManager2.WaypointDBOpenHelper.getVersion());
                            metaJSON.put("db_tracks_version", 10);
                            metaJSON.put("db_routes_version", 9);
                            metaJSON.put("count_waypoints", BackupActivity.this.waypointCount);
                            metaJSON.put("count_tracks", BackupActivity.this.trackCount);
                            metaJSON.put("count_routes", BackupActivity.this.routeCount);
                            // The JSON is written to meta.inf in the cache directory first,
                            // overwriting any earlier copy, and that file is then added as the
                            // first zip entry.
                            File metaFile = new File(BackupActivity.this.getCacheDir(), "meta.inf");
                            try (BufferedWriter bw = new BufferedWriter(new FileWriter(metaFile))) {
                                bw.write(metaJSON.toString());
                                bw.flush();
                            }
                            FileUtils.addToZip(zos, metaFile);
                            int cnt = 0;
                            int numBackups = files2Write.size();
                            // cnt is incremented inside the ProgressInfo constructor call, so file
                            // k, counting from 1, is reported with progress k just before it is
                            // added.
                            while (cnt < numBackups) {
                                File file = (File) files2Write.get(cnt);
                                publishProgress(new ProgressInfo[]{new ProgressInfo(++cnt, max, file.getName())});
                                FileUtils.addToZip(zos, file);
                            }
                            return true;
                        } catch (JSONException e) {
                            error = e;
                            AppLog.logException(e);
                        }
                        catch (FileNotFoundException e) {
                            error = e;
                            AppLog.logException(e);
                        }
                        catch (IOException e) {
                            error = e;
                            AppLog.logException(e);
                        }
                        // Errors while writing entries are kept in error and logged. The task then
                        // reports false, and showResult reports the error and returns to page 0.
                        return false;
                    }
                } catch (IOException e) {
                    // opening the backup file or closing the zip stream failed: let it propagate unchanged
                    throw sneakyThrow(e);
                }
            }
            return false;
        }

        /**
         * True shows the backup path in a toast and in the details text and fills the bar; false
         * with a stored error shows an error toast, returns to page 0 and deletes the partly
         * written file; false without an error changes no view.
         */
        protected void showResult(Boolean result) {
            // For false, an error is reported and the partial file removed; otherwise nothing is
            // shown.
            if (result) {
                StringBuilder sbMsg = new StringBuilder();
                sbMsg.append("Backup written to\n");
                File file = BackupActivity.this.backupFile;
                sbMsg.append(file.getAbsolutePath());
                Toast.makeText(BackupActivity.this, sbMsg.toString(), Toast.LENGTH_SHORT).show();

                BackupActivity.this.getDescription().setText(sbMsg.toString());

                BackupActivity.this.getPercent().setText("100%");
                BackupActivity.this.getProgressBar().setProgress(BackupActivity.this.getProgressBar().getMax());
                invalidateOptionsMenu();
            } else if (error != null) {
                Toast.makeText(BackupActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                BackupActivity.this.getViewFlipper().setDisplayedChild(0);
                BackupActivity.this.backupFile.delete();
            }
        }

        /**
         * Example: progress 2 of max 4 gives (int)(100.0f * 2 / 4) = 50, shown as "50 %"; the
         * float multiply keeps the fraction until the cast truncates it.
         */
        protected void updateProgress(ProgressInfo... values) {
            super.onProgressUpdate(values);
            ProgressInfo pi = values[0];
            // Max is set before progress so the new progress value is not clamped against an
            // older, smaller max.
            BackupActivity.this.getProgressBar().setMax(pi.getMax());
            BackupActivity.this.getProgressBar().setProgress(pi.getProgress());
            int perc = (int) (100.0f * pi.getProgress() / pi.getMax());
            BackupActivity.this.getPercent().setText(perc + " %");
            BackupActivity.this.getDescription().setText(pi.getDescription());
        }

        @Override
        public Object doInBackground(Object[] params) {
            return writeBackup((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            updateProgress((ProgressInfo[]) values);
        }

        /**
         * Throws the given Throwable cast to the unchecked type T, so the checked IOException
         * leaves writeBackup, whose signature declares none, without being wrapped; the
         * RuntimeException return type only lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * Private accessors through which the inner tasks reach the views; they return whatever
     * onCreate stored.
     */
    private final ProgressBar getProgressBar() {
        return progressBar;
    }


    private final TextView getPercent() {
        return percent;
    }

    private final TextView getDescription() {
        return description;
    }


    private final ViewFlipper getViewFlipper() {
        return viewFlipper;
    }

    /**
     * Only a backupFile that exists on disk is shared; otherwise a short toast says there is
     * nothing to share.
     */
    private final void shareBackup() {
        File bf = this.backupFile;
        if (bf != null && bf.exists()) {
            new AsyncTask() {

                // Copies the backup into the shared directory off the UI thread and returns the
                // copy, or null after logging an IOException.
                protected File createZip(Void... params) {
                    try {
                        File sourceFile = BackupActivity.this.backupFile;
                        FileSharing fileSharing = FileSharing.INSTANCE;
                        Context applicationContext = BackupActivity.this.getApplicationContext();
                        return FileUtils.copyFileToDir(sourceFile, fileSharing.getSharedDir(applicationContext));
                    } catch (IOException e) {
                        AppLog.logException(e);
                        return null;
                    }
                }

                // A null copy means the copy failed and leads to an error toast instead of a
                // share; the message is the backup string, a space, the package name, an
                // underscore and the version name, sent with type application/zip.
                protected void shareZip(File backupFile) {
                    if (backupFile != null) {

                        StringBuilder msg = new StringBuilder(BackupActivity.this.getString(R.string.backup));
                        msg.append(" ").append(BackupActivity.this.getPackageName()).append("_");
                        AppUtils appUtils = AppUtils.INSTANCE;
                        Context context = BackupActivity.this;
                        msg.append(appUtils.getAppVersionName(context));

                        FileSharing fileSharing = FileSharing.INSTANCE;
                        fileSharing.sendShare(context, backupFile, null, msg.toString(), "", "application/zip");
                        return;
                    }
                    Toast.makeText(BackupActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                }

                @Override
                public Object doInBackground(Object[] params) {
                    return createZip((Void[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    shareZip((File) result);
                }
            }.execute(new Void[0]);
        } else {
            Toast.makeText(this, "Nothing to share.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the service is bound.
     *
     * @param service The track service.
     */
    @Override
    public void onServiceBound(ITrackingService service) {
        try {
            // Any nonzero state flag from the tracking service switches the flipper to page 2; a
            // RemoteException is only logged and the page stays as it is.
            if (service.getStateFlags() != 0) {
                this.viewFlipper.setDisplayedChild(2);
                return;
            }
        } catch (RemoteException re) {
            AppLog.logException(re);
        }
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Data from the previous incarnation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.viewFlipper = (ViewFlipper) findViewById(R.id.viewswitcher);
        this.progressBar = (ProgressBar) findViewById(R.id.progressbar);
        this.percent = (TextView) findViewById(R.id.percent);
        this.description = (TextView) findViewById(R.id.details);
        this.shareButton = (FloatingActionButton) findViewById(R.id.bt_share);
        TextView waypointsTV = (TextView) findViewById(R.id.tv_waypoints);
        TextView tracksTV = (TextView) findViewById(R.id.tv_tracks);
        TextView routesTV = (TextView) findViewById(R.id.tv_routes);
        Button backupButton = (Button) findViewById(R.id.bt_backup);
        // The backup directory must be writable before a backup starts; if it is not, a warning
        // dialog built from the dlg_wrn_sdcard strings is shown with its positive button hidden,
        // and nothing is written.
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!AppUtils.INSTANCE.getBackupDir(BackupActivity.this.getApplicationContext()).canWrite()) {
                    ActionDialogFragment yesNoDialog = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", BackupActivity.this.getString(R.string.dlg_wrn_sdcard_title));
                    args.putString("msg", BackupActivity.this.getString(R.string.dlg_wrn_sdcard_msg));
                    args.putBoolean("bt.pos.visible", false);
                    yesNoDialog.setArguments(args);
                    DialogUtils.showDialogIfAlive(BackupActivity.this, yesNoDialog, "dialog");
                    return;
                }
                // Page 1 is the progress page, shown before the task starts so the first update
                // lands on a visible page; a new task is made for each click because an AsyncTask
                // instance runs only once.
                BackupActivity.this.getViewFlipper().setDisplayedChild(1);
                new BackupZipTask().execute(new Void[0]);
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BackupActivity.this.shareBackup();
            }
        });
        // Counts all three stores off the UI thread, storing the results in the activity fields;
        // showCounts then updates the labels and the button on the UI thread.
        new AsyncTask() {

            protected Boolean loadCounts(Void... params) {
                Context ctx = BackupActivity.this.getApplicationContext();
                LayerManager2.Companion wp = LayerManager2.Companion;
                LayerManager2 wps = wp.getInstance(ctx);
                // MathUtils.max(0L, x) keeps negative counts out, so a result of -1 is stored as
                // 0.
                BackupActivity.this.waypointCount = MathUtils.max(0L, wps.countWayPoints());

                TrackManager tr = TrackManager.Companion.getInstance(ctx);
                BackupActivity.this.trackCount = MathUtils.max(0L, tr.countTracks());

                RouteStore rr = RouteStore.Companion.getInstance(ctx);
                BackupActivity.this.routeCount = MathUtils.max(0L, rr.countRoutes());
                return true;
            }

            // The result argument is unused; loadCounts always returns true.
            protected void showCounts(Boolean result) {
                waypointsTV.setText(String.valueOf(BackupActivity.this.waypointCount));

                tracksTV.setText(String.valueOf(BackupActivity.this.trackCount));

                routesTV.setText(String.valueOf(BackupActivity.this.routeCount));

                // Enabled only when at least one of the three counts is positive, so a backup
                // cannot be started with nothing to write.
                backupButton.setEnabled(BackupActivity.this.waypointCount > 0 || BackupActivity.this.trackCount > 0 || BackupActivity.this.routeCount > 0);
            }

            @Override
            public Object doInBackground(Object[] params) {
                return loadCounts((Void[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                showCounts((Boolean) result);
            }
        }.execute(new Void[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids return false so other handlers may process the item.
        switch (item.getItemId()) {
            case 1:
                // show the path of the waypoints database
                Context applicationContext = getApplicationContext();
                File dbFile = applicationContext.getDatabasePath("waypoints.db");
                // The dialog receives only a message and no title.
                ActionDialogFragment yesNoDialog = new ActionDialogFragment();
                Bundle args = new Bundle();
                args.putString("msg", dbFile.getAbsolutePath());
                yesNoDialog.setArguments(args);
                DialogUtils.showDialogIfAlive(this, yesNoDialog, "dialog");
                return true;
            // Up navigation simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The connection created in the last onResume is unbound here, and the next resume makes a
        // fresh one.
        if (this.serviceConnection != null) {
            this.serviceConnection.unbind();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the backup path so sharing works after recreation; the key is absent when no
        // backup file was set.
        if (savedInstanceState.containsKey("backup_file")) {
            this.backupFile = new File(savedInstanceState.getString("backup_file"));
        }
        // Defaults to page 0 when no page was saved; progress texts and bar values are restored
        // only for page 1, since only then onSaveInstanceState writes them.
        int vsPos = savedInstanceState.containsKey("vs_pos") ? savedInstanceState.getInt("vs_pos") : 0;
        if (vsPos == 1) {
            if (savedInstanceState.containsKey("tv.desc.txt")) {
                this.description.setText(savedInstanceState.getString("tv.desc.txt"));
            }
            if (savedInstanceState.containsKey("tv.perc.txt")) {
                this.percent.setText(savedInstanceState.getString("tv.perc.txt"));
            }
            if (savedInstanceState.containsKey("prbar.max")) {
                this.progressBar.setMax(savedInstanceState.getInt("prbar.max"));
            }
            if (savedInstanceState.containsKey("prbar.prg")) {
                this.progressBar.setProgress(savedInstanceState.getInt("prbar.prg"));
            }
        }
        // Pages 0 and 2 restore only the page index; the menu is rebuilt afterwards.
        this.viewFlipper.setDisplayedChild(vsPos);
        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this activity both as context and as the ServiceListener.
        this.serviceConnection = new TrackServiceConnection(this, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always saves the page index and, when set, the backup path; progress texts and bar
        // values are saved only on page 1, under the keys onRestoreInstanceState reads.
        int vsPos = this.viewFlipper.getDisplayedChild();
        outState.putInt("vs_pos", vsPos);
        if (this.backupFile != null) {
            outState.putString("backup_file", this.backupFile.getAbsolutePath());
        }
        if (vsPos == 1) {
            outState.putString("tv.desc.txt", this.description.getText().toString());
            outState.putString("tv.perc.txt", this.percent.getText().toString());
            outState.putInt("prbar.prg", this.progressBar.getProgress());
            outState.putInt("prbar.max", this.progressBar.getMax());
        }
        super.onSaveInstanceState(outState);
    }

    static {
        // Creates the single Companion instance when the class is initialized.
        companion = new Companion();
    }
}
