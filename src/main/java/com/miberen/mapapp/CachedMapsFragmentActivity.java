/*
 * Lists the bulk-download records from the content provider, newest first, and reloads them on
 * every onResume and whenever a task finishes. taskRunner is created in onResume and released in
 * onPause, so deletion starts only while the activity is resumed. A long tap opens a confirmation
 * dialog that carries the row id in its return data. onPositive looks up that record and starts a
 * DeleteBulkdownloadTask together with the ids of overlapping records.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miberen.mapapp.dialog.ActionDialogFragment;
import com.miberen.mapapp.lrt.DeleteBulkdownloadTask;
import com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback;
import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.lrt.LongRunningTaskClient;
import com.miberen.mapapp.lrt.ProgressDialogFragment;
import com.miberen.mapapp.util.FileUtils;

/**
 * Lists the cached map areas (rows of {@link BulkDownloadProvider}). A tap shows the coverage of
 * an area, a long tap offers deleting its cached tiles.
 */
public final class CachedMapsFragmentActivity extends BaseActivity implements ProgressDialogFragment.RunInBackgroundHandler,
        ActionDialogFragment.ResultListener {

    /**
     * Request code of the delete confirmation; onPositive acts only on this code.
     */
    private static final int AC_DELETE = 1;
    /**
     * Columns read by the adapter and the binder; _id is required by CursorAdapter for the row ids
     * passed to the click listeners.
     */
    private static final String[] PROJECTION = new String[]{"_id", "name", "pgr_desc", "fromZoom", "toZoom", "sizeBytes"};

    private SimpleCursorAdapter adapter;
    private LongRunningTaskClient taskRunner;

    /**
     * Reloads the list once a task (e.g. a delete) has finished.
     */
    private final ILongRunningTaskServiceCallback.Stub taskListener = new ILongRunningTaskServiceCallback.Stub() {
        @Override
        public void onProgress(String taskId, long progress, long total, CharSequence msg) {
        }

        @Override
        public void onFinished(String taskId, String message, boolean isFailed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }

        @Override
        public void onTaskChanged(LongRunningTask task) {
        }
    };

    public CachedMapsFragmentActivity() {
        super(R.layout.bulkdownload_list_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Starts without a cursor; reload() supplies one. The name goes to text1, and fromZoom,
        // rewritten by the binder, goes to text2.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"name", "fromZoom"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning false lets the adapter bind any other column, here the name, by
                // default.
                if (columnIndex != cursor.getColumnIndex("fromZoom")) {
                    // For fromZoom 10, toZoom 14 this builds the zoomlevel string, then " 10 - 14,
                    // " and the formatted size, followed by the status when there is one.
                    return false;
                }
                // zoom range, size on disk and the status of the last run
                StringBuilder sb = new StringBuilder(getString(R.string.zoomlevel))
                        .append(' ').append(cursor.getInt(columnIndex))
                        .append(" - ").append(cursor.getInt(cursor.getColumnIndex("toZoom")))
                        .append(", ").append(FileUtils.formatFileSize(cursor.getLong(cursor.getColumnIndex("sizeBytes"))));
                String status = cursor.getString(cursor.getColumnIndex("pgr_desc"));
                // A null or empty status is left out together with its separator.
                if (status != null && !status.isEmpty()) {
                    sb.append(", ").append(status);
                }
                ((TextView) view).setText(sb.toString());
                return true;
            }
        });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CachedMapsFragmentActivity.this, CacheCoverageFragmentActivity.class);
                // id is the row's _id, which the coverage screen receives as an extra.
                intent.putExtra("_id", id);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ActionDialogFragment dlg = new ActionDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.delete_cached_data));
                args.putString("msg", getString(R.string.dlg_delete_confirm_msg));
                args.putString("bt.pos.txt", getString(R.string.delete));
                args.putInt("action", AC_DELETE);
                // The row id travels in the dialog's return data and comes back to onPositive.
                args.putParcelable("returnData", new Intent().putExtra("_id", id));
                dlg.setArguments(args);
                DialogUtils.showDialogIfAlive(CachedMapsFragmentActivity.this, dlg);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new client is made on each resume because onPause releases the previous one.
        taskRunner = new LongRunningTaskClient(this, taskListener, null);
        reload();
    }

    @Override
    protected void onPause() {
        taskRunner.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the previous cursor, so the last query result is not left open.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private void reload() {
        // Sorted by timestamp, newest first.
        Cursor cursor = getContentResolver().query(BulkDownloadProvider.Companion.resolveUri(this),
                PROJECTION, null, null, "timestamp DESC");
        adapter.changeCursor(cursor);
    }

    @Override
    public void onPositive(int requestCode, Intent resultData) {
        if (requestCode == AC_DELETE && resultData != null) {
            // -1 marks a missing id; the task only starts when a record is found.
            long id = resultData.getLongExtra("_id", -1L);
            BulkDownloadDatabase db = BulkDownloadDatabase.getInstance(this);
            BulkDownloadDatabase.BulkDownloadInfo info = db.getDownloadById(id);
            if (info != null) {
                // the overlapping areas share tiles with this one: their stats are counted again
                taskRunner.execute(this, getSupportFragmentManager(),
                        new DeleteBulkdownloadTask(this, info, db.getOverlappingIds(id)), true);
            }
        }
    }

    @Override
    public void onNegative(int requestCode, Intent resultData) {
    }

    @Override
    public void onNeutral(int requestCode) {
    }

    @Override
    public void onDismiss(int requestCode) {
    }

    /**
     * Leaves the screen when the progress dialog is sent to the background.
     */
    @Override
    public void onRunInBackground() {
        finish();
    }
}
