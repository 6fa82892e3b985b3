/*
 * Shows one map layer's details and lets the user change or remove it. onCreate loads the layer
 * row and its tile provider; onCreateView wires the views and starts loadStats, which walks the
 * layer's cache directory in the background and keeps the result per layer id in statsCache.
 * Dialogs answer through onPositive or onActivityResult. Deleting the cache goes through
 * deleteCacheDir to a long-running task, whose finish reaches taskListener and reloads the stats.
 * The task client is built in onResume and released in onPause, so deleteCacheDir only works
 * between those two calls.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.dialog.ActionDialogFragment;
import com.miberen.mapapp.dialog.NameDialog;
import com.miberen.mapapp.export.ProgressAsyncTask;
import com.miberen.mapapp.lrt.DeleteDirTask;
import com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback;
import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.lrt.LongRunningTaskClient;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.Consumer;
import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class LayerDetailsFragment extends Fragment implements
        ActionDialogFragment.ResultListener {

    /**
     * Holds no state; it exists only as a public static handle.
     */
    public static final Companion Companion = new Companion();

    /**
     * Menu item id for the delete-layer action; it belongs to a separate id space from the request
     * codes below.
     */
    private static final int MENU_DELETE_ID = 1;

    private static final int MENU_RENAME_ID = 2;

    /**
     * Request code for the rename dialog; its result comes back through onActivityResult, not
     * onPositive.
     */
    private static final int REQUEST_NAME_DIALOG = 2;

    /**
     * Both this code and REQUEST_DLG_DEL_CACHE reach onPositive, so the two values must stay
     * different.
     */
    private static final int REQUEST_DLG_DELETE = 1;

    private static final int REQUEST_DLG_DEL_CACHE = 123;

    // Cache directory statistics per layer id; entries are reused for one minute.
    @SuppressLint({ "UseSparseArrays" })
    private static final HashMap<Long, DirStats> statsCache = new HashMap<>();
    /**
     * Filled once in the static block at the end of the class; isDeletable reads it.
     */
    private static final ArrayList<String> deletableClassNames;
    /**
     * Set to false while the checkbox is reverted in code, so that change does not run the
     * listener's logic again.
     */
    private boolean listenerEnabled = true;
    private TileProvider layer;
    /**
     * Id of the layer currently shown on the map, read from preferences; that layer can't be
     * hidden or deleted here.
     */
    private long activeLayerId;
    private LayerManager layerDatabase;
    private long layerId;
    /**
     * Stays null when onCreateView finds no tile file for the layer; loadStats, the path view and
     * the delete steps all depend on it.
     */
    private File cacheDir;
    private android.widget.CheckBox activeCB;
    private android.widget.TextView tileCountTV;
    private android.widget.TextView dirSizeTV;
    private android.widget.TextView layerNameTV;
    private android.widget.Button deleteButton;
    private LayerManager.LayerInfo layerInfo;
    private LongRunningTaskClient taskRunner;
    /**
     * Callbacks from the long-running task service; only onFinished acts, and only for this
     * layer's cache-delete task.
     */
    private final ILongRunningTaskServiceCallback.Stub taskListener = new ILongRunningTaskServiceCallback.Stub() {
        @Override
        public void onTaskChanged(LongRunningTask task) {
        }

        @Override
        public void onProgress(String taskId, long current, long max,
                CharSequence prgMsg) {
        }

        @Override
        public void onFinished(String taskId, String msg, boolean success) {
            // A finish for any other task id is ignored.
            if (taskId.equals(LayerDetailsFragment.this
                    .getDeleteTaskId())) {
                // Posting to a view runs the update on the UI thread, where the views may be
                // touched.
                LayerDetailsFragment.this.activeCB.post(new Runnable() {
                    @Override
                    public final void run() {
                        // false skips statsCache, because its entry still describes the directory
                        // from before the delete.
                        LayerDetailsFragment.this.loadStats(false);
                        // Undoes the setEnabled(false) done in onPositive before the delete
                        // started.
                        LayerDetailsFragment.this.deleteButton.setEnabled(true);
                    }
                });
            }

        }
    };

    /**
     * Fills the count and size views from one DirStats: size on disk first, then raw bytes in
     * parentheses.
     */
    private final void showStats(LayerDetailsFragment.DirStats stats) {
        TextView countView = this.tileCountTV;

        countView.setText(String.valueOf(stats.getTileCount()));
        StringBuilder sb = (new StringBuilder(
                FileUtils.formatFileSize(stats.getTotalSize())))
                .append(" (")
                .append(FileUtils.formatFileSize(stats.getTotalBytes()))
                .append(")");
        TextView sizeView = this.dirSizeTV;

        sizeView.setText(sb.toString());

        Button button = this.deleteButton;

        // A directory with zero files leaves the delete button disabled, since there is nothing to
        // delete.
        button.setEnabled(stats.getTileCount() > 0);
    }

    /**
     * With useCache, a cached entry younger than one minute is shown at once and no walk runs.
     * Otherwise the directory is walked on a background thread and the result is shown and cached.
     */
    private final void loadStats(boolean useCache) {
        LayerDetailsFragment.DirStats stats;
        if (useCache
                && (stats = statsCache.get(Long.valueOf(this.layerId))) != null) {
            long now = System.currentTimeMillis();

            // Example: an entry stamped at 1,000,000 ms is reused at 1,059,999 (59,999 < 60,000)
            // but recomputed at 1,060,000.
            if (now - stats.getTimestamp() < 60000L) {
                this.showStats(stats);
                return;
            }
        }

        File dir = this.cacheDir;

        // With no cache directory, the method only logs and returns, so the delete button stays
        // disabled.
        if (dir == null) {
            StringBuilder logMsg = new StringBuilder();
            TileProvider tileProvider = this.layer;

            String message = logMsg.append(
                    tileProvider.getDisplayName(this.getContext())).append(": ")
                    .append("localCachePath is null!!!").toString();
            AppLog.logAppMessage(message);
            return;
        }

        assert this.cacheDir != null : "Assertion failed";

        (new AsyncTask<Void, Void, LayerDetailsFragment.DirSizeVisitor>() {
            @Override
            protected LayerDetailsFragment.DirSizeVisitor doInBackground(
                    Void... params) {
                // Block size of the file system holding the directory; DirSizeVisitor uses it for
                // the on-disk total.
                long blockSize = FileUtils
                        .getBlockSizeForPath(LayerDetailsFragment.this.cacheDir);
                LayerDetailsFragment.DirSizeVisitor visitor = new LayerDetailsFragment.DirSizeVisitor(
                        blockSize);

                FileUtils.walkFiles(LayerDetailsFragment.this.cacheDir,
                        visitor);
                return visitor;
            }

            @Override
            protected void onPostExecute(LayerDetailsFragment.DirSizeVisitor result) {
                // The walk can finish after the fragment has left its activity or the activity is
                // finishing; then nothing is shown or cached.
                if (result != null
                        && LayerDetailsFragment.this.getActivity() != null) {
                    FragmentActivity activity = LayerDetailsFragment.this
                            .getActivity();

                    if (!activity.isFinishing()) {
                        // Views exist only when onCreateView found a layer; without them the stats
                        // are still cached.
                        if (LayerDetailsFragment.this.tileCountTV != null)
                            LayerDetailsFragment.this.showStats(result.getStats());

                        // The timestamp marks when the walk finished, and the one-minute check in
                        // loadStats measures from it.
                        result.getStats().setTimestamp(
                                System.currentTimeMillis());
                        LayerDetailsFragment.statsCache.put(
                                Long.valueOf(LayerDetailsFragment.this.layerId),
                                result.getStats());
                    }
                }

            }
        }).execute(new Void[0]);
    }

    /**
     * User-defined layers are always deletable. Built-in ones are deletable only if their class
     * name is listed in deletableClassNames.
     */
    private final boolean isDeletable(LayerManager.LayerInfo layerInfo) {
        return layerInfo.getUserDefined()
                || deletableClassNames
                        .contains(layerInfo.className);
    }

    /**
     * Example: layer 42 gives "tsk.del.dir_42". The same string is given to DeleteDirTask and
     * compared in onFinished, so each layer's delete task is matched only by its own fragment.
     */
    private final String getDeleteTaskId() {
        return "tsk.del.dir_" + this.layerId;
    }

    @Override
    public void onDismiss(int requestCode) {
    }

    @Override
    public void onNeutral(int requestCode) {
    }

    /**
     * Runs when a confirmation dialog's positive button is pressed; request codes other than the
     * two handled here are ignored.
     */
    @Override
    public void onPositive(int requestCode, Intent result) {
        Button button;
        switch (requestCode) {
        // Confirmed from the delete-layer menu item.
        case REQUEST_DLG_DELETE:
            this.startDeleteLayerTask();
            break;
        // Confirmed from the delete button under the cache statistics.
        case REQUEST_DLG_DEL_CACHE:
            button = this.deleteButton;

            // Prevents a second cache delete until onFinished re-enables the button.
            button.setEnabled(false);
            this.deleteCacheDir();
        }

    }

    @Override
    public void onNegative(int requestCode, Intent result) {
    }

    /**
     * Order of work: onPreExecute locks orientation and starts the cache delete; the background
     * step removes the layer row; the post step unlocks orientation, shows a toast and updates
     * whichever activity hosts the fragment.
     */
    private final void startDeleteLayerTask() {
        FragmentActivity activity = this.getActivity();

        (new ProgressAsyncTask(activity) {
            // Runs off the UI thread and always reports true.
            protected Boolean runDelete(Void... params) {
                FragmentActivity activity = LayerDetailsFragment.this
                        .getActivity();

                LayerManager.Companion.getInstance(activity)
                        .deleteLayer(LayerDetailsFragment.this.layerId);
                return true;
            }

            protected void onPostExecuteResult(boolean result) {
                super.onPostExecute(Boolean.valueOf(result));
                // Releases the lock taken in onPreExecute.
                ScreenUtil
                        .setOrientationLocked(LayerDetailsFragment.this.getActivity(), false);

                Toast.makeText(LayerDetailsFragment.this.getActivity(),
                        "Layer deleted", Toast.LENGTH_SHORT)
                        .show();

                FragmentActivity activity = LayerDetailsFragment.this
                        .getActivity();

                // In the list activity the list is refreshed and the detail pane cleared; the
                // single-layer activity simply closes, since its layer is gone.
                if (activity instanceof ManageLayersListFragmentActivity) {
                    ManageLayersListFragmentActivity listActivity = (ManageLayersListFragmentActivity) activity;

                    listActivity.refreshList();
                    listActivity.clearDetailView();
                } else if (activity instanceof ManageLayerDetailsFragmentActivity) {
                    activity = LayerDetailsFragment.this.getActivity();

                    activity.finish();
                }

            }

            // These two overrides bridge the Object-typed methods of ProgressAsyncTask to
            // runDelete and onPostExecuteResult.
            @Override
            public Object doInBackground(Object... params) {
                return runDelete((Void[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                onPostExecuteResult(((Boolean) result).booleanValue());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ScreenUtil
                        .setOrientationLocked(LayerDetailsFragment.this.getActivity(), true);
                // The cache delete is only queued here as a separate long-running task; the layer
                // row is removed without waiting for it.
                if (LayerDetailsFragment.this.cacheDir != null) {
                    File dir = LayerDetailsFragment.this.cacheDir;

                    if (dir.exists())
                        LayerDetailsFragment.this.deleteCacheDir();
                }

            }
        }).execute(new Void[0]);
    }

    /**
     * Shown when the user tries to hide or delete the layer that is active on the map; the dialog
     * has no positive button, only a message.
     */
    private final void showLayerInUseDialog() {
        ActionDialogFragment dialog = new ActionDialogFragment();
        Bundle args = new Bundle();

        args.putString("msg", this.getString(R.string.layer_in_use_not_deactivatable));
        args.putBoolean("bt.pos.visible", false);
        dialog.setArguments(args);
        DialogUtils.INSTANCE.showDialogFromFragment(this, dialog);
    }

    /**
     * Needs a non-null cacheDir and the taskRunner made in onResume. Bulk-download records whose
     * tcCachePath equals the directory's absolute path are removed first, then the directory
     * delete is handed to the task client.
     */
    private final void deleteCacheDir() {
        BulkDownloadDatabase.Companion dbCompanion = BulkDownloadDatabase.companion;

        FragmentActivity activity = this.getActivity();

        BulkDownloadDatabase db = dbCompanion.getInstance(activity);
        String[] selectionArgs = new String[1];
        File dir = this.cacheDir;

        selectionArgs[0] = dir.getAbsolutePath();
        ArrayList<Long> ids = db.queryIds("tcCachePath=?", selectionArgs);

        // A null or empty id list means no downloads point at this directory, so no delete runs.
        if (ids != null && ids.size() > 0) {
            db.deleteDownloads(ids);
        }

        activity = this.getActivity();
        Activity taskActivity = activity;
        String taskId = this.getDeleteTaskId();
        File file = this.cacheDir;

        // The task id ties completion back to taskListener through getDeleteTaskId.
        DeleteDirTask task = new DeleteDirTask(taskActivity, taskId, file);
        FragmentActivity ctxActivity = this.getActivity();
        Context appCtx = ctxActivity.getApplicationContext();
        FragmentActivity classActivity = this.getActivity();

        Intent intent = new Intent(appCtx, classActivity.getClass());
        // Tapping the task notification reuses an activity already on top instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Carries the layer id so the reopened activity can show the same layer.
        intent.putExtra("layerId", this.layerId);
        FragmentActivity piActivity = this.getActivity();

        // The layer id, cast to int, is the request code, which keeps one layer's pending intent
        // apart from another's; FLAG_ONE_SHOT lets the intent be sent only once.
        PendingIntent pi = PendingIntent.getActivity(piActivity.getApplicationContext(),
                (int) this.layerId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        task.setPendingIntent(pi);
        LongRunningTaskClient client = this.taskRunner;

        Activity runActivity = this.getActivity();
        FragmentManager fragmentManager = this.getFragmentManager();

        // The final false is passed on unchanged to LongRunningTaskClient.execute.
        client.execute(runActivity, fragmentManager, task, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled dialogs change nothing.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
            // Result of the rename dialog opened from onOptionsItemSelected.
            case REQUEST_NAME_DIALOG:
                String newName = data.getStringExtra("name");
                // The dialog returns the ids it was given; only the first one is used, and that
                // one is this layer's id.
                long layerId = data.getLongArrayExtra("itemIds")[0];
                FragmentActivity activity = this.getActivity();

                LayerManager db = LayerManager.Companion.getInstance(activity);
                ContentValues cv = new ContentValues();
                // Stores the new name in the "label" column and shows it at once, without
                // reloading the row.
                cv.put("label", newName);
                db.updateLayer(layerId, cv);
                TextView nameView = this.layerNameTV;

                nameView.setText(newName);
                break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Without a "layerId" argument the field keeps its default of 0.
        if (args != null && args.containsKey("layerId"))
            this.layerId = args.getLong("layerId");

        this.setHasOptionsMenu(true);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.getActivity());
        // -1 when no map layer has been saved yet.
        this.activeLayerId = prefs.getLong("map.layer.id", -1L);

        FragmentActivity activity = this.getActivity();

        this.layerDatabase = LayerManager.Companion.getInstance(activity);
        LayerManager database = this.layerDatabase;

        this.layerInfo = database.queryLayerById(this.layerId);
        database = this.layerDatabase;

        activity = this.getActivity();
        this.layer = database.getTileCacheInfo(activity, this.layerId);

        // If no tile provider can be built, the layer row is deleted and the host activity
        // finished.
        if (this.layer == null) {
            Toast.makeText(this.getActivity(), "Layer could not be created!",
                    Toast.LENGTH_SHORT)
                    .show();

            database = this.layerDatabase;

            database.deleteLayer(this.layerId);
            activity = this.getActivity();

            activity.finish();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.layerInfo != null) {
            LayerManager.LayerInfo info = this.layerInfo;

            // Only user-defined layers can be renamed.
            if (info.getUserDefined())
                menu.add(0, MENU_RENAME_ID, 0, R.string.rename)
                        .setIcon(R.drawable.jk_tb_edit)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            info = this.layerInfo;

            // The delete item follows isDeletable; deleting the active layer is refused later, in
            // onOptionsItemSelected.
            if (this.isDeletable(info))
                menu.add(0, MENU_DELETE_ID, 0, R.string.delete_layer)
                        .setIcon(R.drawable.jk_tb_delete)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ns_manage_layers_detail,
                container, false);
        // Without a layer the inflated layout is returned unwired and no stats load.
        if (this.layer != null) {
            AppUtils appUtils = AppUtils.INSTANCE;

            FragmentActivity activity = this.getActivity();

            this.cacheDir = appUtils.getTileFileForInfo(activity, this.layer);
            View view = rootView
                    .findViewById(R.id.cb_layer_active);

            CheckBox checkBox = (CheckBox) view;
            this.activeCB = checkBox;
            checkBox = this.activeCB;

            LayerManager database = this.layerDatabase;

            checkBox.setChecked(database.isLayerVisible(this.layerId));
            checkBox = this.activeCB;

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Skipped while the code itself re-checks the box below.
                    if (LayerDetailsFragment.this.listenerEnabled) {
                        // Unchecking the active map layer is undone; listenerEnabled is cleared
                        // around setChecked so the revert does not land here again.
                        if (!isChecked
                                && LayerDetailsFragment.this.layerId == LayerDetailsFragment.this.activeLayerId) {
                            LayerDetailsFragment.this.listenerEnabled = false;
                            LayerDetailsFragment.this.activeCB.setChecked(true);
                            LayerDetailsFragment.this.listenerEnabled = true;
                            LayerDetailsFragment.this.showLayerInUseDialog();
                        } else {
                            LayerManager database = LayerDetailsFragment.this.layerDatabase;

                            // The checked state is passed straight to setLayerVisible.
                            database.setLayerVisible(LayerDetailsFragment.this.layerId,
                                    isChecked);
                            FragmentActivity activity = LayerDetailsFragment.this
                                    .getActivity();
                            // The list activity shows visibility too, so its list is refreshed.
                            if (activity instanceof ManageLayersListFragmentActivity)
                                ((ManageLayersListFragmentActivity) activity).refreshList();
                        }

                    }
                }
            });

            TextView layerTypeView = (TextView) rootView.findViewById(R.id.tv_layer_type);
            TileProvider tileProvider = this.layer;

            // Overlay or base layer is read from layerInfo, not from the tile provider.
            layerTypeView.setText(layerInfo.getOverlay() ? R.string.overlay : R.string.base_layer);

            view = rootView.findViewById(R.id.tv_layer_name);

            layerNameTV = (TextView) view;
            TextView nameView = layerNameTV;

            TileProvider nameProvider = layer;

            Context context = getContext();

            nameView.setText(nameProvider.getDisplayName(context));
            TextView pathTV = (TextView) rootView.findViewById(R.id.tv_path);

            CharSequence pathText;
            if (cacheDir != null) {
                File dir = cacheDir;

                pathText = dir.getAbsolutePath();
            } else {
                pathText = getString(R.string.no_cache);
            }

            pathTV.setText(pathText);

            pathTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Taps do nothing when the layer has no cache directory; the path view then
                    // shows the no-cache text.
                    if (LayerDetailsFragment.this.cacheDir != null) {
                        Intent intent = new Intent(
                                LayerDetailsFragment.this.getActivity(),
                                FileBrowseActivity.class);
                        File dir = LayerDetailsFragment.this.cacheDir;

                        intent.putExtra("start.dir", dir.getAbsolutePath());
                        LayerDetailsFragment.this.startActivity(intent);
                    }

                }
            });
            view = rootView.findViewById(R.id.tv_tilecount);

            tileCountTV = (TextView) view;
            view = rootView.findViewById(R.id.tv_dirsize);

            dirSizeTV = (TextView) view;
            view = rootView.findViewById(R.id.bt_delete);

            deleteButton = (Button) view;
            android.widget.Button bt = deleteButton;

            // Stays disabled until showStats finds at least one file.
            bt.setEnabled(false);
            bt = deleteButton;

            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ActionDialogFragment actionDialog = new ActionDialogFragment();
                    Bundle extras = new Bundle();

                    extras.putString("title", LayerDetailsFragment.this.getString(R.string.delete));
                    extras.putString("bt.pos.txt", LayerDetailsFragment.this.getString(R.string.delete));
                    extras.putString("msg", LayerDetailsFragment.this.getString(R.string.delete_cache_confirm));
                    actionDialog.setArguments(extras);
                    // The dialog's answer comes back to onPositive as REQUEST_DLG_DEL_CACHE.
                    actionDialog.setTargetFragment(LayerDetailsFragment.this, LayerDetailsFragment.REQUEST_DLG_DEL_CACHE);
                    DialogUtils.showDialogIfAlive(LayerDetailsFragment.this.getActivity(), actionDialog);
                }
            });
            // true lets a result cached in the last minute be shown without walking the directory
            // again.
            this.loadStats(true);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_DELETE_ID:
            // The layer on the map can't be deleted, so the in-use dialog is shown instead of the
            // confirmation.
            if (this.layerId == this.activeLayerId)
                this.showLayerInUseDialog();
            else {
                ActionDialogFragment df = new ActionDialogFragment();
                Bundle extras = new Bundle();

                extras.putString("title", this.getString(R.string.delete_layer));
                extras.putString("msg", this.getString(R.string.dlg_delete_confirm_msg));
                extras.putString("bt.pos.txt", this.getString(R.string.delete));
                df.setArguments(extras);
                df.setTargetFragment(this, REQUEST_DLG_DELETE);
                DialogUtils.showDialogIfAlive(this.getActivity(), df);
            }

            return true;
        case MENU_RENAME_ID:
            NameDialog nd = new NameDialog();
            Bundle nextExtras = new Bundle();

            nextExtras.putString("title", this.getString(R.string.rename));
            nextExtras.putString("name.hint", this.getString(R.string.name));
            TileProvider tileProvider = this.layer;

            // The dialog is prefilled with the current display name; itemIds carries the layer id
            // back to onActivityResult.
            nextExtras.putString("name.sug", tileProvider.getDisplayName(this.getContext()));
            nextExtras.putLongArray("itemIds", new long[] { this.layerId });
            nd.setArguments(nextExtras);
            Fragment fragment = this;
            nd.setTargetFragment(fragment, REQUEST_NAME_DIALOG);
            DialogUtils.INSTANCE
                    .showDialogFromFragment(fragment, nd);
            return true;
        default:
            // Other items go to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.taskRunner != null) {
            LongRunningTaskClient client = this.taskRunner;

            // Pairs with onResume, which builds a new client every time the fragment resumes.
            client.release();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity fragmentActivity = this.getActivity();

        Activity activity = fragmentActivity;
        ILongRunningTaskServiceCallback callback = this.taskListener;
        // The client delivers task events to taskListener; a fresh one is made on every resume.
        LongRunningTaskClient client = new LongRunningTaskClient(activity,
                callback, null);
        this.taskRunner = client;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    // Sums up file count, byte size and block-rounded size of the visited files.
    private static final class DirSizeVisitor extends Consumer.FileConsumerBase {
        /**
         * One DirStats per visitor; loadStats caches this same object after the walk.
         */
        private LayerDetailsFragment.DirStats stats;
        private final long blockSize;

        @Override
        public void accept(File f) {
            // Directories and other non-files are skipped. Example: two files of 100 and 300 bytes
            // give tileCount 2 and totalBytes 400.
            if (f.isFile()) {
                LayerDetailsFragment.DirStats current = this.stats;

                current.setTileCount(current.getTileCount() + 1);
                current = this.stats;
                current.setTotalBytes(current.getTotalBytes() + f.length());
                current = this.stats;
                // getSizeOnDisk turns the file length and the block size from the constructor into
                // this file's share of the on-disk total.
                current.setTotalSize(current.getTotalSize()
                        + FileUtils.getSizeOnDisk(f.length(), this.blockSize));
            }

        }

        public final LayerDetailsFragment.DirStats getStats() {
            return this.stats;
        }

        public DirSizeVisitor(long blockSize) {
            this.blockSize = blockSize;
            this.stats = new LayerDetailsFragment.DirStats();
        }
    }

    /**
     * Result of one directory walk, with the time it was taken; statsCache keeps one per layer id.
     */
    private static final class DirStats {
        private int tileCount;
        private long totalBytes;
        private long totalSize;
        /**
         * Milliseconds since the epoch, set when the walk finished; stays 0 until loadStats stamps
         * it.
         */
        private long timestamp;

        public final int getTileCount() {
            return this.tileCount;
        }

        public final void setTileCount(int tileCount) {
            this.tileCount = tileCount;
        }

        public final long getTotalBytes() {
            return this.totalBytes;
        }

        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        public final long getTotalSize() {
            return this.totalSize;
        }

        public final void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    static {
        // Built-in layers backed by these three classes can also be deleted, and isDeletable
        // checks against exactly these names.
        ArrayList<String> classNames = new ArrayList<>();
        classNames.add(CachePackTileSource.class.getName());
        classNames.add("com.miberen.mapapp.OSCPTCInfo");
        classNames.add("com.miberen.mapapp.OSSingleCPTCInfo");
        deletableClassNames = classNames;
    }
}
