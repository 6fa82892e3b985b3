package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import com.miberen.mapapp.R
import com.miberen.mapapp.util.AppLog

/**
 * Wrap one or more [LongRunningTask] instances.
 */
open class CompoundTask
/**
 * Constructor
 *
 * @param activity The Activity
 * @param id The id.
 * @param title The label for the wrapper task.
 * @param tasks The tasks run by this wrapper task.
 */
protected constructor(activity: Activity, id: String, private val title: String,
 vararg tasks: LongRunningTask) : LongRunningTask(activity, id) {
    private val appContext: Context

    private var tasks: Array<LongRunningTask>

    override fun getDescription(ctx: Context): String {
        return title
    }

    protected fun addTask(task: LongRunningTask) {
        tasks = tasks.plus(task)
    }

    init {
        this.appContext = activity.applicationContext
        this.tasks = arrayOf(*tasks)
    }

    override fun run() {
        setRunning(true)

        try {
            val service = taskService
            // The total is tasks.size + 1, while the loop reports at most tasks.size. For example,
            // 3 tasks give a total of 4 and progress 1 to 3.
            service.setTaskTotal(this, (tasks.size + 1).toLong())

            for (i in tasks.indices) {
                taskService.updateProgress(this, (i + 1).toLong(), tasks[i].getDescription(appContext))
                // Cancellation is checked only between subtasks. Progress is still posted for
                // skipped subtasks, and a subtask that is already running is not interrupted.
                if (!getCancelled()) {
                    tasks[i].run()
                }
            }

        } catch (e: Exception) {
            AppLog.logException(e)
            setException(e)

        } finally {
            // An exception from a subtask ends the run and is reported as an error.
            taskService.finishTaskWithResource(this, if (getCancelled()) R.string.op_cancelled else if (getException() != null) R.string.error_occurred else R.string.op_finished_successfully, true)
            setRunning(false)
        }
    }
}
