/*
 * Base for background tasks that lock the screen orientation and show a progress dialog fragment
 * while they run. onPreExecute locks the orientation and shows the fragment under the tag
 * "prg_dlg". onPostExecute finds it by that same tag, removes it and unlocks the orientation, so
 * both methods must use the same tag. Cancelling the dialog cancels the task with interruption.
 */
package com.miberen.mapapp.export;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.miberen.mapapp.DialogUtils;
import com.miberen.mapapp.R;
import com.miberen.mapapp.ui.ProgressDialogFragment;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;

/**
 * Shows a {@link ProgressDialogFragment} when running.
 *
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements DialogInterface.OnCancelListener {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    private FragmentActivity activity;
    private ProgressDialogFragment progressDialog;
    private final int msgResourceId;
    private final boolean cancelable;
    private final boolean indeterminate;

    @SuppressWarnings("WeakerAccess")
    public ProgressAsyncTask(FragmentActivity fragmentActivity, int msgResourceId, boolean cancelable, boolean indeterminate) {
        this.activity = fragmentActivity;
        this.msgResourceId = msgResourceId;
        this.cancelable = cancelable;
        this.indeterminate = indeterminate;
    }

    /**
     * The shorter constructors fill in the generic in-progress message, cancelable false and
     * indeterminate true for any value not given.
     */
    public ProgressAsyncTask(FragmentActivity fragmentActivity, boolean cancelable, boolean indeterminate) {
        this(fragmentActivity, R.string.op_in_progress, cancelable, indeterminate);
    }

    public ProgressAsyncTask(FragmentActivity fragmentActivity, int msgResourceId) {
        this(fragmentActivity, msgResourceId, false, true);
    }

    public ProgressAsyncTask(FragmentActivity fragmentActivity) {
        this(fragmentActivity, R.string.op_in_progress, false, true);
    }

    private String getMessage() {
        return activity.getString(msgResourceId);
    }

    protected final ProgressDialogFragment getProgressDialog() {
        return progressDialog;
    }

    protected final FragmentActivity getActivity2() {
        return activity;
    }

    /**
     * Returns the same activity as getActivity2.
     */
    protected final FragmentActivity getActivity() {
        return activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Passing true lets AsyncTask interrupt the thread running doInBackground.
        this.cancel(true);
    }

    @Override
    protected void onPostExecute(Result result) {
        try {
            // Looks the dialog up by the tag used in onPreExecute. When none is attached, only the
            // orientation is unlocked.
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("prg_dlg");
            if (f != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved, where commit would throw.
                activity.getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // Placed in finally so the orientation is unlocked even when removing the dialog
            // fails.
            ScreenUtil.setOrientationLocked((Activity) activity, false);
        }
    }

    @Override
    protected void onPreExecute() {
        ScreenUtil.setOrientationLocked((Activity) activity, true);
        progressDialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // The message is resolved from the resource id here, on the UI thread before
        // doInBackground, and passed with the indeterminate flag as fragment arguments.
        args.putString("msg", getMessage());
        args.putBoolean("prg_ind", indeterminate);
        progressDialog.setArguments(args);
        DialogUtils.showDialogIfAlive(activity, progressDialog, "prg_dlg");
    }
}
