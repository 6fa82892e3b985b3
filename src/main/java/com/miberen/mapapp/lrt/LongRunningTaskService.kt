package com.miberen.mapapp.lrt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.support.annotation.StringRes
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import com.miberen.mapapp.R
import com.miberen.mapapp.util.AppLog
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A generic service for running long-running tasks.
 */
class LongRunningTaskService : Service() {

    companion object {

        /**
         * Shared by the foreground notification and the progress updates, so each update replaces
         * the ongoing notification instead of adding a new one.
         */
        internal const val NOTIF_ID = 1234


        internal const val ACTION_STOP = "stop_Task"
        internal const val EXTRA_TASK_ID = "task_id"
        const val NOTIFICATION_CHANNEL_ID = "lr_tasks"

    }

    private var stopReceiver: StopTaskReceiver? = null

    /**
     * Binder, to communicate with clients.
     */
    private val binder: TaskServiceBinder = TaskServiceBinder()

    private val callbacks = RemoteCallbackList<ILongRunningTaskServiceCallback>()

    /**
     * Single-thread executor created in onCreate, so at most one task body runs at a time even if
     * startTask were reached twice.
     */
    private lateinit var executor: ExecutorService

    /**
     * this map stores for the given task id if it's an indeterminate task (true) or a determinate task (false).
     */
    private val indeterminateTasks = HashMap<String, Boolean>()

    /**
     * this map stores for the given task id the total (long value) to process.
     */
    private val taskTotals = HashMap<String, Long>()

    /**
     * this map references the last position of the given task id.
     */
    private val taskProgress = HashMap<String, Long>()

    /**
     * when was the last progress update?
     */
    private var lastProgressTime = 0L

    /**
     * when was the last notification update?
     */
    private var lastNotificationTime = 0L

    /**
     * Result notifications get ids 1, 2, 3 and so on, so each finished task keeps its own
     * notification next to the ongoing one.
     */
    private var notificationCounter = 0

    private fun nextNotificationId(): Int {
        return ++notificationCounter
    }

    /**
     * Binder implementation for starting + stopping the service and exposing some info.
     */
    internal inner class TaskServiceBinder : ILongRunningTaskService.Stub() {

        private var lastError: Exception? = null
        private var currentTask: LongRunningTask? = null

        @Synchronized
        override fun startTask(task: LongRunningTask): Int {
            // Only one task at a time. A task whose isRunning flag was cleared by
            // finishTaskWithMessage no longer blocks a new start.
            if (currentTask == null || !currentTask!!.isRunning()) { // only one task at a time
                // The service is started as well as bound, so it survives clients unbinding.
                // stopServiceIfIdle ends it again after the task finishes.
                startService(Intent(applicationContext, LongRunningTaskService::class.java))

                try {
                    task.setProgress(System.currentTimeMillis())
                    task.attachTaskService(this@LongRunningTaskService)
                    currentTask = task
                    currentTask!!.setRunning(true)

                    val notification: Notification = buildNotification(task)
                    // startForeground follows the start request so the started service keeps
                    // running while the task works in the background.
                    startForeground(NOTIF_ID, notification)

                    notifyTaskStarted(task)

                    // If a step above throws, -1 is returned and the exception is kept in
                    // lastError.
                    executor.execute(task)
                } catch (e: Exception) {
                    task.setRunning(false)
                    stopForeground(true)
                    lastError = e
                    return -1
                }
                return 1
            }
            // another task is still running
            return -2
        }

        override fun getCurrentTask(): LongRunningTask? {
            return if (currentTask == null || !currentTask!!.isRunning()) null else currentTask
        }

        override fun registerCallback(cb: ILongRunningTaskServiceCallback) {
            callbacks.register(cb)
        }

        /**
         * Cancels the current task if its id matches and removes the foreground notification.
         * Returns true only on a match. Used by the stop action and the dialog's cancel button.
         */
        override fun stopTask(taskId: String): Boolean {
            if (currentTask != null && currentTask!!.getId() == taskId) {
                currentTask!!.cancel()
                stopForeground(true)
                return true
            }
            return false
        }

        override fun unregisterCallback(cb: ILongRunningTaskServiceCallback) {
            callbacks.unregister(cb)
        }

        /**
         * Stops nothing. Returns true only when no task is running.
         */
        override fun stopAll(): Boolean {
            return if (currentTask != null && currentTask!!.isRunning()) false else true
        }

        /**
         * Stops nothing. Returns true only when the task with this id is the current one and still
         * running.
         */
        override fun isTaskRunning(id: String): Boolean {
            return if (currentTask != null && (id == currentTask!!.getId()) && currentTask!!.isRunning()) true else false
        }
    }

    /**
     * Inform the registered callbacks about the started task.
     *
     * @param task the started task.
     */
    private fun notifyTaskStarted(task: LongRunningTask) {
        // beginBroadcast/finishBroadcast must be paired and must not nest, so every broadcast in
        // this class locks on callbacks.
        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    // A failing client is logged and skipped so the remaining callbacks still get
                    // the event.
                    try {
                        callbacks.getBroadcastItem(i).onTaskChanged(task)
                    } catch (e: Exception) {
                        AppLog.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Internal broadcast receiver for stopping a long-running task (e.g. for aborting a long-running process manually).
     */
    private inner class StopTaskReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            if (binder == null || intent == null) return

            try {
                when (intent.action ?: return) {
                    ACTION_STOP -> {
                        val taskId = intent.getStringExtra(EXTRA_TASK_ID)
                        // Reached from the notification's stop action. This call
                        // cancels the matching task.
                        binder.stopTask(taskId!!)
                    }
                }
            } catch (e: RemoteException) {
                AppLog.logException(e)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        executor = Executors.newSingleThreadExecutor()

        // register the stop task broadcast receiver
        val filter = IntentFilter()
        filter.addAction(ACTION_STOP)
        this.stopReceiver = StopTaskReceiver()
        // Not exported: only the app's own stop action reaches it (below API 33 via a signature permission).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(stopReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
    }

    override fun onDestroy() {
        // Removes the ongoing notification even if the service is destroyed while a task is still
        // running.
        if (this.stopReceiver != null) unregisterReceiver(stopReceiver)
        executor.shutdown()
        val notMngr = getNotificationManager()
        notMngr.cancel(NOTIF_ID)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        bindCount++
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bindCount--
        return super.onUnbind(intent)
    }

    /**
     * Finish the task and show a message (via notification, and via broadcast if the caller is currently listening).
     *
     * @param message  The result message.
     * @param isFailed If an error happened.
     */
    fun finishTaskWithMessage(task: LongRunningTask, message: String, isFailed: Boolean) {
        // Cleared first so getCurrentTask returns null and startTask accepts a new task.
        task.setRunning(false)

        val notMngr = getNotificationManager()
        // Replaces the ongoing progress notification with a separate, tappable result
        // notification.
        notMngr.cancel(NOTIF_ID)

        val b = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(task.getDescription(applicationContext))
                .setContentText(message)

        val pi: PendingIntent?
        if (task.getPendingIntent() == null) {
            val activityIntent = Intent(b.mContext, task.getStartingActivityClass())
            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.getStartingActivityClass())
            stackBuilder.addNextIntent(activityIntent)
            // FLAG_ONE_SHOT means this PendingIntent can be sent only once; setAutoCancel also
            // removes the notification on tap.
            pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            pi = task.getPendingIntent()
        }
        b.setContentIntent(pi)
        b.setAutoCancel(true)

        notMngr.notify(nextNotificationId(), b.build())

        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        callbacks.getBroadcastItem(i).onFinished(task.getId(), message, isFailed)
                    } catch (e: Exception) {
                        AppLog.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }

        stopForeground(true)

        // The service stops only when no client is bound. Otherwise it lives until the last
        // unbind.
        stopServiceIfIdle()
    }

    /**
     * Finish the task and show a message (via notification, and via broadcast if the caller is currently listening).
     *
     * @param resId    the resource id of the message.
     * @param isFailed If an error happened.
     */
    fun finishTaskWithResource(task: LongRunningTask, @StringRes resId: Int, isFailed: Boolean) {
        finishTaskWithMessage(task, getString(resId), isFailed)
    }

    /**
     * Register the total count of the task to be able to update the progress correctly.
     *
     * @param total the total number.
     */
    fun setTaskTotal(task: LongRunningTask, total: Long) {
        val taskId = task.getId()
        // A total of -1 marks the task as indeterminate.
        indeterminateTasks[taskId] = total == -1L
        taskTotals[taskId] = total
    }

    /**
     * Update the progress of the task.
     *
     * @param progress current position.
     * @param progressMsg an additional message.
     */
    fun updateProgress(task: LongRunningTask, progress: Long, progressMsg: CharSequence?) {
        val now = System.currentTimeMillis()
        // Updates within 1000 ms of the last accepted one are dropped completely: no notification,
        // no callbacks, no stored position. Calls at 0, 400 and 1100 ms deliver only 0 and 1100.
        if (now - lastProgressTime < 1000) return

        val taskId = task.getId()
        // Without a registered total, listeners get 100. The notification then shows the message
        // only, and only when one is given.
        val total = taskTotals[taskId] ?: 100L
        if (taskTotals.containsKey(taskId) && indeterminateTasks[taskId] != true) {
            updateProgressNotification(task, progress, total)
        } else if (progressMsg != null) {
            updateIndeterminateNotification(task, progressMsg)
        }

        taskProgress[taskId] = progress

        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        callbacks.getBroadcastItem(i).onProgress(taskId, progress, total, progressMsg)
                    } catch (e: Exception) {
                        AppLog.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }

        lastProgressTime = now
    }

    private fun stopServiceIfIdle() {
        if (bindCount == 0) stopSelf()
    }

    //----------------------------- notification stuff
    /**
     * Update the notification with the given progress value.
     *
     * @param task The task
     * @param progress The progress
     * @param total The total value.
     */
    private fun updateProgressNotification(task: LongRunningTask, progress: Long, total: Long) {
        val now = System.currentTimeMillis()
        // Uses its own timestamp, separate from lastProgressTime, so the notification is limited
        // to one update per second on its own.
        if (now - lastNotificationTime < 1000) return

        val b = createBuilder()
        b.setSmallIcon(R.mipmap.icon)
        b.setContentTitle(task.getDescription(applicationContext))
        // Shows raw counts, e.g. "12 / 40".
        b.setContentText("$progress / $total")
        b.setOngoing(true)
        b.setSound(null)
        // The notification API takes Int values, so totals above Int.MAX_VALUE do not fit.
        b.setProgress(total.toInt(), progress.toInt(), false)

        /* Add the stop action */
        addStopAction(b, task.getId())

        showNotification(task, b)

        this.lastNotificationTime = now
    }

    private fun showNotification(task: LongRunningTask, b: NotificationCompat.Builder) {
        val activityIntent = Intent(this, task.getStartingActivityClass())
        val pi: PendingIntent?
        if (task.getPendingIntent() == null) {
            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.getStartingActivityClass())
            stackBuilder.addNextIntent(activityIntent)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and updates
            // its extras on each refresh.
            pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            pi = task.getPendingIntent()
        }
        b.setContentIntent(pi)

        val notMngr = getNotificationManager()
        notMngr.notify(NOTIF_ID, b.build())
    }

    /**
     * Update the notification with the given result info (if the progress cannot be determined).
     */
    private fun updateIndeterminateNotification(task: LongRunningTask, progressMsg: CharSequence) {
        val now = System.currentTimeMillis()
        if (now - lastNotificationTime < 1000) return

        val b = createBuilder()
        b.setSmallIcon(R.mipmap.icon)
        b.setContentTitle(task.getDescription(applicationContext))
        b.setContentText(progressMsg)
        b.setOngoing(true)
        b.setSound(null)
        // Indeterminate bar; the max and position are ignored.
        b.setProgress(1, 0, true)

        /* Add the stop action */
        addStopAction(b, task.getId())

        showNotification(task, b)

        this.lastNotificationTime = now
    }

    /**
     * Build the notification for the given task.
     *
     * @return a Notification.
     */
    private fun buildNotification(task: LongRunningTask): Notification {
        val b = createBuilder()
        b.setSmallIcon(R.drawable.stat_anim_atl_working)
        val title = task.getDescription(applicationContext)
        b.setTicker(title)
        b.setContentTitle(title)
        b.setContentText(task.getSummary())
        b.setOngoing(true)
        // Starts as a determinate bar at 0 of 100 until the first progress update.
        b.setProgress(100, 0, false)

        val pi: PendingIntent?
        if (task.getPendingIntent() == null) {
            val activityIntent = Intent(b.mContext, task.getStartingActivityClass())
            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.getStartingActivityClass())
            stackBuilder.addNextIntent(activityIntent)
            pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            pi = task.getPendingIntent()
        }
        b.setContentIntent(pi)

        addStopAction(b, task.getId())

        return b.build()
    }

    /**
     * Add the stop action to the notification.
     */
    private fun addStopAction(b: NotificationCompat.Builder, taskId: String) {

        // No component is set. The ACTION_STOP filter of StopTaskReceiver, registered in onCreate,
        // catches it, and the task id limits cancelling to this task.
        val stopIntent = Intent().setAction(ACTION_STOP).putExtra(EXTRA_TASK_ID, taskId)
        // Request code -1 and FLAG_ONE_SHOT: the stop action can fire only once.
        val stopPendingIntent = PendingIntent.getBroadcast(applicationContext, -1, stopIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        b.addAction(android.support.v4.app.NotificationCompat.Action(R.drawable.jk_tb_stop, getString(R.string.stop), stopPendingIntent))
    }

    private fun getNotificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private var channelCreated = false
    private fun createChannel() {
        // Created at most once per service instance.
        if (channelCreated) return

        val channelName = getString(R.string.long_running_tasks)
        // Low importance and no sound keep the frequent progress updates silent.
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.setSound(null, null)
        val notMngr = getNotificationManager()
        notMngr.createNotificationChannel(channel)

        channelCreated = true
    }

    private fun createBuilder(): NotificationCompat.Builder {
        // Notification channels exist only from Android O on. On older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
    }

    private var bindCount = 0
}
