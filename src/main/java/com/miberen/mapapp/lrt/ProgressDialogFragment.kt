/*
 * Shows a progress dialog for one task of the long-running task service, picked out by the task id
 * in the fragment arguments. While resumed, it binds to the service, registers a callback and
 * checks that the task is still running, dismissing itself if not. Callbacks for its own task move
 * the progress bar, and the finish callback closes the dialog. Cancel asks the service to stop the
 * task. The second button hands control to the host activity when that activity implements
 * RunInBackgroundHandler. The binding is released in onPause and made again in onResume, with
 * bound tracking whether a connection is active.
 */
package com.miberen.mapapp.lrt

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.app.DialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.util.AppLog

/**
 * A progress dialog for using with the long running task service.
 */
class ProgressDialogFragment : DialogFragment() {

    /**
     * Implemented by the host activity to take over when the user picks the run-in-background
     * button; if the activity does not implement it, the dialog is simply dismissed.
     */
    interface RunInBackgroundHandler {
        fun onRunInBackground()
    }

    companion object {
        const val ARG_TASK_ID = "task.id"
        const val ARG_TITLE = "task.title"
        const val ARG_MESSAGE = "task.msg"
        /**
         * When true, the dialog is indeterminate and onProgress updates are ignored.
         */
        const val ARG_IS_INTERMEDIATE = "task.intermediate"
    }

    private var taskId: String? = null
    private var title: String? = null
    private var message: String? = null
    private var intermediate = false

    private var service: ILongRunningTaskService? = null
    private var bound = false

    private lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be set; any optional key that is absent leaves its default, which is a
        // null title or message, or a determinate dialog.
        val args = arguments!!
        this.taskId = args.getString(ARG_TASK_ID)
        if (args.containsKey(ARG_TITLE)) {
            this.title = args.getString(ARG_TITLE)
        }
        if (args.containsKey(ARG_MESSAGE)) {
            this.message = args.getString(ARG_MESSAGE)
        }
        if (args.containsKey(ARG_IS_INTERMEDIATE)) {
            this.intermediate = args.getBoolean(ARG_IS_INTERMEDIATE)
        }
        // Keeps this fragment and its fields across configuration changes; onDestroyView clears
        // the dismiss listener of the retained dialog before its view goes.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        progressDialog = ProgressDialog(activity)
        progressDialog.isIndeterminate = intermediate

        if (!intermediate) progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        if (title != null) progressDialog.setTitle(title)
        if (message != null) progressDialog.setMessage(message)
        progressDialog.setButton(getString(android.R.string.cancel), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                try {
                    // stopTask returns true only if this id is the service's current task; the
                    // dialog is dismissed below in either case.
                    if (service!!.stopTask(taskId)) {
                        dialog.dismiss()
                    }
                } catch (e: RemoteException) {
                    AppLog.logException(e)
                }

                dialog.dismiss()
            }
        })
        progressDialog.setButton2(getString(R.string.run_in_bg), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                val activity = activity
                if (activity is RunInBackgroundHandler) {
                    activity.onRunInBackground()
                } else {
                    dialog.dismiss()
                }
            }
        })
        return progressDialog
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            dialog.setOnDismissListener(null)
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()

        // bound becomes true only in onServiceConnected, so the service is unbound only after a
        // connection has been made.
        if (bound && serviceConnection != null) {
            bound = false
            try {
                activity!!.unbindService(serviceConnection)
            } catch (e: Exception) {
                AppLog.logException(e)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        if (!bound) {
            val intent = Intent(activity, LongRunningTaskService::class.java)
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then registers the listener and sets bound.
            activity!!.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private val progressListener = object : ILongRunningTaskServiceCallback.Stub() {

        override fun onTaskChanged(task: LongRunningTask) {
        }

        override fun onProgress(taskId: String, progress: Long, total: Long, progressMsg: CharSequence?) {

            // Only progress from this dialog's own task is applied.
            if (isAdded && !intermediate && taskId == this@ProgressDialogFragment.taskId) {
                // max is reset only when total changes, and both values are narrowed to Int, so
                // total 250 and progress 100 show as 100 of 250.
                if (progressDialog.max.toLong() != total) progressDialog.max = total.toInt()
                progressDialog.progress = progress.toInt()
            }
        }

        override fun onFinished(taskId: String, message: String, isFailed: Boolean) {
            // isAdded skips callbacks that arrive after the fragment has left its activity.
            if (isAdded && taskId == this@ProgressDialogFragment.taskId) {
                dialog.dismiss()
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = ILongRunningTaskService.Stub.asInterface(binder)
            try {
                service!!.registerCallback(progressListener)
                val isTaskRunning = service!!.isTaskRunning(taskId)
                // If the task finished before this listener was registered, no onFinished reaches
                // it, so the dialog closes here instead.
                if (!isTaskRunning) dialog.dismiss()
            } catch (e: RemoteException) {
                AppLog.logException(e)
            }

            bound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                service!!.unregisterCallback(progressListener)
            } catch (e: RemoteException) {
                AppLog.logException(e)
            }

            // Cleared so that later calls see no service until the next connection.
            service = null
        }
    }
}
