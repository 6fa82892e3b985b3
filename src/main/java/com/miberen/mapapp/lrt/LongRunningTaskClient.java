/*
 * Binds the given activity to LongRunningTaskService as soon as it is constructed, and forwards
 * task-start requests to the remote interface once the connection exists. The ServiceConnection
 * stores that interface, registers the optional task callback and then notifies the optional
 * listener; release reverses the registration and unbinds. Before anything is started, isBusy is
 * asked, and it returns the service's stopAll answer; when that is false, execute shows a message
 * dialog instead. runTask also opens a progress dialog when the service answers with action 1.
 * Service calls need onServiceConnected to have run first, because service stays null until then.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.miberen.mapapp.R;
import com.miberen.mapapp.DialogUtils;
import com.miberen.mapapp.dialog.ActionDialogFragment;
import com.miberen.mapapp.util.AppLog;

/**
 * Binds to the LongRunningTaskService and runs a background task using
 * the service.
 */
public final class LongRunningTaskClient {

    public static final Companion Companion = new Companion();

    private final Activity activity;
    /**
     * Optional remote callback, registered when the connection is made and unregistered on release
     * or disconnect.
     */
    private final ILongRunningTaskServiceCallback task;
    /**
     * Optional listener, called after the callback registration attempt in onServiceConnected.
     */
    private final ConnectionListener callback;
    // the bound service
    private ILongRunningTaskService service;
    /**
     * Set only at the very end of onServiceConnected and cleared on unbind or disconnect; release
     * checks it so that it unbinds only while connected.
     */
    private boolean bound;

    /**
     * Creates an instance and binds it to the {@link LongRunningTaskService}.
     */
    public LongRunningTaskClient(@NonNull final Activity activity,
                                 @Nullable final ILongRunningTaskServiceCallback task,
                                 @Nullable final ConnectionListener callback) {
        super();
        this.activity = activity;
        this.task = task;
        this.callback = callback;

        final Intent intent = new Intent(activity, LongRunningTaskService.class);
        // Binding is asynchronous, so the constructor returns before service is assigned;
        // BIND_AUTO_CREATE starts the service if it is not running.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the currently running task.
     */
    public LongRunningTask getCurrentTask() {
        try {
            // A RemoteException is logged and turned into a null result.
            return service.getCurrentTask();
        } catch (RemoteException e) {
            AppLog.logException(e);
            return null;
        }
    }

    public boolean startTask(LongRunningTask task) {
        // Submits only when isBusy returns true; returns true even when submitTask itself reports
        // -1.
        if (!isBusy()) return false;

        submitTask(task);
        return true;
    }

    /**
     * Returns -1 both when refused (after showing the dialog) and when the remote call fails;
     * otherwise returns the service's action code unchanged.
     */
    public int execute(final Context context, final FragmentManager fm, final LongRunningTask task) {
        if (!isBusy()) {
            showBusyDialog(context, fm);
            return -1;
        }

        final int action = submitTask(task);
        return action;
    }

    public int execute(final Activity activity, final FragmentManager fm, final LongRunningTask task, final boolean intermediate) {
        if (!isBusy()) {
            showBusyDialog(activity, fm);
            return -1;
        }

        final int action = runTask(activity, fm, task, intermediate);
        return action;
    }

    private int runTask(Activity activity, FragmentManager fm, LongRunningTask task, boolean intermediate) {
        try {
            final int action = service.startTask(task);
            // Only action 1 opens the progress dialog; every other code is returned without any
            // UI.
            switch (action) {
                case 1:
                    Companion.showProgress(activity, fm, task, intermediate);
                    break;
                default:
                    break;
            }
            return action;
        } catch (RemoteException e) {
            AppLog.logException(e);
            return -1;
        }
    }

    /**
     * Same remote call as runTask but never shows a dialog.
     */
    private int submitTask(LongRunningTask task) {
        int action = -1;
        try {
            action = service.startTask(task);
            return action;
        } catch (RemoteException e) {
            AppLog.logException(e);
            return -1;
        }
    }

    /**
     * Asks the service whether a new task may be started.
     *
     * @return <code>false</code> if the service refuses a new task or the call failed.
     */
    public boolean isBusy() {
        try {
            // A failed call is logged and reported as false, which execute and startTask treat
            // like a refusal.
            return service.stopAll();
        } catch (RemoteException e) {
            AppLog.logException(e);
            return false;
        }
    }

    public void release() {
        // An exception from unregisterCallback skips the unbind and leaves bound true, so a later
        // release tries again.
        if (bound && this.connection != null) try {
            if (this.task != null) {
                service.unregisterCallback(this.task);
            }
            activity.unbindService(this.connection);
            bound = false;
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void showBusyDialog(final Context context, FragmentManager fm) {
        final DialogFragment frg = new ActionDialogFragment();
        final Bundle args = new Bundle();
        // Arguments read by ActionDialogFragment: the message, a hidden positive button and a
        // negative button labelled with the platform OK text.
        args.putString("msg", context.getString(R.string.another_task_running));
        args.putBoolean("bt.pos.visible", false);
        args.putString("bt.neg.txt", context.getString(android.R.string.ok));
        frg.setArguments(args);
        DialogUtils.INSTANCE.showDialogTransaction(fm, frg, true, "dialog");
    }

    public interface ConnectionListener {

        /**
         * Runs after the {@link LongRunningTaskService} has connected.
         */
        void onConnected();
    }

    /**
     * Connection callback.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        /** Called when the connection to the server has been established. */
        @Override
        public void onServiceConnected(ComponentName className, final IBinder s) {
            // asInterface wraps the binder in the AIDL proxy, or returns the local object when the
            // service runs in the same process.
            service = ILongRunningTaskService.Stub.asInterface(s);
            if (task != null) {
                try {
                    service.registerCallback(task);
                } catch (final RemoteException e) {
                    AppLog.logException(e);
                }
            }

            // The listener runs before bound becomes true, so calling release from inside
            // onConnected does nothing.
            if (callback != null) callback.onConnected();
            bound = true;
        }

        /** Called when the connection to service is lost. */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (task != null) {
                try {
                    service.unregisterCallback(task);
                } catch (RemoteException e) {
                    AppLog.logException(e);
                }
            }

            // Clearing both makes release a no-op until a new connection arrives.
            service = null;
            bound = false;
        }
    };

    public static final class Companion {
        private Companion() {

        }

        /**
         * Removing any earlier "pgr_frg" fragment and showing the new one in the same transaction
         * keeps at most one progress dialog with that tag; show commits the transaction.
         */
        private final void showProgress(Activity context, FragmentManager fm, LongRunningTask task, boolean intermediate) {
            FragmentTransaction ft = fm.beginTransaction();

            // Remove any previously shown dialog with the same tag
            Fragment prev = fm.findFragmentByTag("pgr_frg");
            if (null != prev) ft.remove(prev);

            // Create the dialog and pass its arguments...
            final ProgressDialogFragment frg = new ProgressDialogFragment();
            final Bundle args = new Bundle();
            args.putString("task.id", task.getId());
            args.putString("task.title", task.getDescription(context));
            args.putString("task.msg", task.getSummary());
            args.putBoolean("task.intermediate", intermediate);
            frg.setArguments(args);

            // ...and finally show the dialog
            frg.show(ft, "pgr_frg");
        }
    }
}
