/*
 * Runs one file import (tracks, waypoints or routes) on an AsyncTask that the fragment starts in
 * onCreate, and reports start, progress, finish and cancel to the hosting activity through
 * ImportListener. The fragment is retained, so it and its task live on while the activity is
 * recreated. onDetach clears the listener, and a result that finishes while no listener is
 * attached is parked in pendingResult. onAttach hands that parked result over. Every task carries
 * task id 2, and the import type code (1 tracks, 2 waypoints, 4 routes) picks both the subclass
 * and which parsed elements count as progress.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.xml.ElementListener;

public final class ImportTaskFragment extends Fragment {

    /**
     * The hosting activity must implement this interface, because onAttach casts the activity to
     * it and an activity that does not implement it fails there with ClassCastException.
     */
    public interface ImportListener {

        void onTaskStarted(int importTaskId);

        void onProgress(int importTaskId, ProgressInfo pInfo);

        void onTaskFinished(int importTaskId, int entityId, ImportResult result);

        void onTaskCancelled(int importTaskId);
    }

    /**
     * Base for the three imports. A subclass passes its task id and type code and supplies
     * doInBackground; the result then flows from onPostExecute into the subclass's notifyResult.
     */
    private abstract class ImportTask extends AsyncTask {

        private final int taskId;
        private final int importType;
        private ElementListener progressListener;

        protected ImportTask(int taskId, int importType) {
            this.taskId = taskId;
            this.importType = importType;

            // Counts only elements that belong to this import type, so a route import (4) counts
            // Route and Track elements. Every publish hands over this one ProgressInfo instance,
            // whose count keeps rising.
            progressListener = new ElementListener() {
                private ProgressInfo progressInfo = new ProgressInfo();
                private long lastUpdate = 0;

                @Override
                public void onElement(ElementType item) {
                    // import types: 1 = tracks, 2 = waypoints, 4 = routes
                    if ((importType == 2 && item == ElementType.Waypoint) ||
                            (importType == 1 &&
                                    (item == ElementType.Tracksegment || item == ElementType.Track)) ||
                            (importType == 4 &&
                                    (item == ElementType.Route || item == ElementType.Track))) {
                        progressInfo.setCount(progressInfo.getCount() + 1);
                        long now = System.currentTimeMillis();
                        // publish progress at most every 500 ms
                        if ((now - lastUpdate) > 500) {
                            ImportTask.this.publishProgress(new ProgressInfo[]{progressInfo});
                            lastUpdate = now;
                        }
                    }
                }
            };
        }

        protected final ElementListener getProgressListener() {
            return progressListener;
        }

        /**
         * Passes 0 as the second argument and keeps nothing when no listener is attached; every
         * subclass in this file overrides it.
         */
        protected void notifyResult(ImportResult result) {
            if (listener != null) {
                listener.onTaskFinished(taskId, 0, result);
            }
        }

        protected void notifyProgress(ProgressInfo... pInfo) {
            if (listener != null) {
                listener.onProgress(taskId, pInfo[0]);
            }
        }

        protected final int getTaskId() {
            return taskId;
        }

        protected final int getImportType() {
            return importType;
        }

        /**
         * A cancel reaches only a listener attached at that moment; nothing is parked for a later
         * onAttach.
         */
        @Override
        protected void onCancelled() {
            if(listener != null) {
                listener.onTaskCancelled(taskId);
            }
        }

        /**
         * AsyncTask hands doInBackground's return value here on the main thread, and the cast
         * relies on each subclass returning an ImportResult.
         */
        @Override
        public void onPostExecute(Object o) {
            notifyResult((ImportResult) o);
        }

        @Override
        protected void onPreExecute() {
            if(listener != null) {
                listener.onTaskStarted(taskId);
            }
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            notifyProgress((ProgressInfo[]) values);
        }
    }

    private final class TrackImportTask extends ImportTask {

        private final String importName;

        public TrackImportTask(String name) {
            super(2, 1);
            this.importName = name;
        }

        /**
         * Looks up the file format from uri, imports, and turns the ids into a result. An
         * unrecognised format or any caught throwable becomes a failed ImportResult rather than an
         * exception.
         */
        protected ImportResult importInBackground(Void... params) {
            try {
                TrackManager trackRepo = TrackManager.Companion.get(getActivity());
                ShareHelper.ExportFormat format = ShareHelper.INSTANCE.getFormatFromUri(getContext(), uri);
                if (format != null) {
                    long[] trackIds =
                            trackRepo.importTrack(getContext(), format, uri, importName, getProgressListener(), null);
                    return buildResultOf(ImportTaskFragment.this, trackIds);
                } else {
                    return new ImportResult(getString(com.miberen.mapapp.R.string.unknown_type));
                }

            } catch (OutOfMemoryError e) {
                AppLog.logException(e);
                return new ImportResult(e.getLocalizedMessage());

            } catch (Exception e) {
                AppLog.logException(e);
                return new ImportResult(e.getLocalizedMessage());
            }
        }

        /**
         * The type code 1 goes in the second argument. With no activity attached, the result waits
         * in pendingResult until onAttach delivers it.
         */
        @Override
        protected void notifyResult(ImportResult result) {
            if (listener != null) {
                listener.onTaskFinished(getTaskId(), 1, result);
            } else {
                pendingResult = new PendingResult(1, result);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            // onCreate executes the task with an empty Void array, so the cast to Void[] holds.
            return importInBackground((Void[]) params);
        }
    }

    private final class WaypointImportTask extends ImportTask {

        private final String importName;

        public WaypointImportTask(String name) {
            super(2, 2);
            this.importName = name;
        }

        protected ImportResult importInBackground(Void... params) {
            LayerManager2 wpStore = LayerManager2.Companion.get(getActivity());
            try {
                ShareHelper.ExportFormat format =
                        ShareHelper.INSTANCE.getFormatFromUri(getContext(), uri);
                if (format != null) {
                    long[] wpIds = wpStore.importFromUri(getContext(), format, uri, importName, getProgressListener(),
                            null);
                    return buildResultOf(ImportTaskFragment.this, wpIds);
                } else {
                    return new ImportResult(getString(com.miberen.mapapp.R.string.unknown_type));
                }

            } catch (Exception e) {
                AppLog.logException(e);
                return new ImportResult(e.getLocalizedMessage());
            }
        }

        @Override
        protected void notifyResult(ImportResult result) {
            if (listener != null) {
                listener.onTaskFinished(getTaskId(), 2, result);
            } else {
                pendingResult = new PendingResult(2, result);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            return importInBackground((Void[]) params);
        }
    }

    private final class RouteImportTask extends ImportTask {

        private final String importName;
        private final boolean generalize;

        public RouteImportTask(String importName, boolean generalize) {
            super(2, 4);
            this.importName = importName;
            this.generalize = generalize;
        }

        protected ImportResult importInBackground(Void... params) {
            RouteStore repo = RouteStore.Companion.get(getContext());

            // Carries the generalize option into the route import as an enabled flag.
            FlagContainer.FlagHolder flagHolder = new FlagContainer.FlagHolder();
            flagHolder.setEnabled(this.generalize);

            try {
                ShareHelper.ExportFormat format =
                        ShareHelper.INSTANCE.getFormatFromUri(getContext(), uri);
                if (format != null) {
                    long[] wpIds = repo.importRoute(getContext(), format, uri, importName,
                            getProgressListener(), flagHolder);
                    return buildResultOf(ImportTaskFragment.this, wpIds);
                } else {
                    return new ImportResult(getString(com.miberen.mapapp.R.string.unknown_type));
                }
            } catch (Exception e) {
                AppLog.logException(e);
                return new ImportResult(e.getLocalizedMessage());
            }
        }

        @Override
        protected void notifyResult(ImportResult result) {
            if (listener != null) {
                listener.onTaskFinished(getTaskId(), 4, result);
            } else {
                pendingResult = new PendingResult(4, result);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            return importInBackground((Void[]) params);
        }
    }

    /**
     * resultId stays -1 unless the success constructor sets an id, and the no-argument form starts
     * with success false and a null message.
     */
    public static class ImportResult {

        private String errorMessage;

        private boolean success;

        private long resultId = -1;

        public final void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public final void setSuccess(boolean success) {
            this.success = success;
        }

        public ImportResult() {
        }

        public ImportResult(String errorMessage) {
            success = false;
            this.errorMessage = errorMessage;
        }

        public ImportResult(boolean success, long resultId) {
            this.success = success;
            this.resultId = resultId;
            errorMessage = null;
        }

        public final boolean isSuccess() {
            return this.success;
        }

        public final long getResultId() {
            return this.resultId;
        }

        public final String getErrorMessage() {
            return this.errorMessage;
        }
    }

    /**
     * One instance is reused per task and mutated between publishes; nothing in this file sets
     * message.
     */
    public static final class ProgressInfo {

        private int count;

        private String message;

        public final int getCount() {
            return this.count;
        }

        public final void setCount(int count) {
            this.count = count;
        }

        public final void setMessage(String message) {
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }
    }

    /**
     * taskId is always 2, matching every task's id, and only importType and result are read back.
     */
    public static final class PendingResult {
        public final ImportResult getResult() {
            return this.result;
        }

        public final int getImportType() {
            return this.importType;
        }

        private final int taskId;

        private final int importType;

        private final ImportResult result;

        public PendingResult(int importType, ImportResult result) {
            this.taskId = 2;
            this.importType = importType;
            this.result = result;
        }
    }

   private Resources resources;

    // the running import task
    private ImportTask task;

    /**
     * Set in onCreate before the task is executed and read from the background import.
     */
    private Uri uri = null;

    // listener from the attached activity
    private ImportListener listener;

    // pending result, kept while no listener is attached
    private PendingResult pendingResult;

    /**
     * Stays false unless the arguments hold the generalize key.
     */
    private boolean generalize;

    /**
     * Only the first id is reported: ids {17, 18} give success with resultId 17, while null or an
     * empty array gives a failure carrying the error_occurred text.
     */
    private final ImportResult buildResult(long[] ids) {
        if (ids != null && ids.length > 0) {
            return new ImportResult(true, ids[0]);
        }
        return new ImportResult(getString(com.miberen.mapapp.R.string.error_occurred));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (ImportListener) activity;

        // deliver a result that was finished while no listener was attached
        if (pendingResult != null) {
            listener.onTaskFinished(2, pendingResult.getImportType(), pendingResult.getResult());
        }
        pendingResult = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resources = this.getResources();

        Bundle args = this.getArguments();
        // A task starts only when both keys are present. setRetainInstance keeps this instance and
        // its running task through activity recreation, so onCreate does not run again and a
        // second task is not started.
        if (args != null && args.containsKey("import.task.type") && args.containsKey("import.uri")) {
            int importType = args.getInt("import.task.import_type");
            String importName = args.getString("import.task.import_name");
            this.setRetainInstance(true);
            this.uri = args.getParcelable("import.uri");

            if (args.containsKey("import.task.route.generalize")) {
                this.generalize = args.getBoolean("import.task.route.generalize");
            }

            // Bundle.getInt returns 0 for a missing key, and 0 falls to the default branch like
            // any unknown code, running a waypoint import.
            switch (importType) {
                case 1:
                    this.task = new TrackImportTask(importName);
                    break;

                case 2:
                    this.task = new WaypointImportTask(importName);
                    break;

                case 4:
                    this.task = new RouteImportTask(importName, this.generalize);
                    break;

                default:
                    this.task = new WaypointImportTask(importName);
                    break;
            }

            this.task.execute(new Void[0]);
        }
    }

    @Override
    public void onDetach() {
        // With the listener cleared, a task that finishes now parks its result in pendingResult
        // instead of calling into a gone activity.
        super.onDetach();
        this.listener = null;
    }

    /**
     * These static helpers let code outside the fragment reach its private listener,
     * pendingResult, uri and buildResult.
     */
    public static final ImportResult buildResultOf(ImportTaskFragment fragment, long[] ids) {

        return fragment.buildResult(ids);
    }

    public static final ImportListener getListener(ImportTaskFragment fragment) {

        return fragment.listener;
    }

    public static final void setPendingResult(ImportTaskFragment fragment, PendingResult result) {

        fragment.pendingResult = result;
    }

    public static final Uri getUri(ImportTaskFragment fragment) {

        return fragment.uri;
    }

    public static final ImportTaskFragment.Companion Companion = new ImportTaskFragment.Companion();

    public static final class Companion {

        private Companion() {
        }
    }
}
