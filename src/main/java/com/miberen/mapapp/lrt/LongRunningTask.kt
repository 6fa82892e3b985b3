package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.MapApplication

/**
 * Long running task (exceeding the limits of the Android activity or UI thread).
 */
abstract class LongRunningTask : Parcelable, Runnable {

    /**
     * @return see [Parcelable.describeContents]
     */
    override fun describeContents(): Int {
        // No file descriptors are written to the parcel.
        return 0
    }

    /**
     * @param dest see [Parcelable.writeToParcel]
     * @param flags see [Parcelable.writeToParcel]
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    /**
     * The exception thrown during (or in case of subclasses, outside of the execution).
     */
    private var exception: Exception? = null

    /**
     * The id to be set in the constructor of the concrete class.
     */
    private val id: String
    /**
     * The class of the activity that started the task.
     */
    private val startingActivityClass: Class<out Activity>
    /**
     * Optional summary after task has been completed.
     */
    private var summary: String? = null
    /**
     * The total progress.
     */
    private var progress: Long = 0
    /**
     * Internal state whether task was cancelled.
     */
    @Volatile
    private var cancelled: Boolean = false
    /**
     * Optional pending intent of this task.
     */
    private var pendingIntent: PendingIntent? = null

    /**
     * Is running property.
     */
    private var running: Boolean = false

    /**
     * The task service reference.
     */
    protected lateinit var taskService: LongRunningTaskService


    /**
     * The application of the task service.
     */
    protected val mapApplication: MapApplication
        get() = taskService.application as MapApplication

    /**
     * Constructor, the id is the class name.
     *
     * @param startingActivity The activity used to start the task.
     */
    protected constructor(startingActivity: Activity) {
        // Only the class is kept, not the Activity, so a task that outlives its activity holds no
        // reference to it.
        this.startingActivityClass = startingActivity::class.java
        // javaClass is the runtime subclass, so every instance of the same concrete class gets the
        // same id.
        this.id = javaClass.name
    }

    /**
     * Constructor.
     *
     * @param startingActivity The activity used to start the task.
     * @param id The id.
     */
    protected constructor(startingActivity: Activity, id: String) {
        this.startingActivityClass = startingActivity::class.java
        this.id = id
    }

    /**
     * Define if the execution threw an exception.
     *
     * @param exception The caught exception.
     */
    protected fun setException(exception: Exception?) {
        this.exception = exception
    }

    /**
     * @return A previously caught exception or `null`.
     */
    fun getException(): Exception? {
        return exception
    }

    /**
     * If running this can be set to `true` using this method.
     *
     * @param running `true` if this task is running otherwise `false`.
     */
    fun setRunning(running: Boolean) {
        this.running = running
    }

    /**
     * @return `true` if this task is running otherwise `false`.
     */
    fun isRunning(): Boolean {
        return running
    }

    /**
     * The id of this implementation.
     *
     * @return The id of this implementation.
     */
    fun getId(): String {
        return id
    }

    /**
     * Get the description of the task.
     * @param ctx A context.
     * @return The description of the task.
     */
    abstract fun getDescription(ctx: Context): String


    /**
     * The class of the activity that started the task.
     *
     * @return Activity class
     */
    fun getStartingActivityClass(): Class<out Activity> {
        // Callers get the class only, which lets them rebuild an intent for that activity after
        // the original instance is gone.
        return startingActivityClass
    }

    /**
     * The optional summary text.
     *
     * @return The summary text or `null` if there is no summary.
     */
    fun getSummary(): String? {
        return summary
    }

    /**
     * Sets the progress.
     *
     * @param progress The progress to be set.
     */
    fun setProgress(progress: Long) {
        this.progress = progress
    }

    /**
     * Cancellation can come from cancel or setCancelled. Subclasses read it here between steps of
     * their work.
     */
    protected fun getCancelled(): Boolean {
        return cancelled
    }

    protected fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    /**
     * Cancel this task (if it's running).
     */
    open fun cancel() {
        // This only sets a flag. run implementations have to poll getCancelled to stop, and
        // nothing is interrupted.
        this.cancelled = true
    }

    /**
     * @return The PendingIntent or `null`.
     */
    fun getPendingIntent(): PendingIntent? {
        return pendingIntent
    }

    /**
     * Sets the PendingIntent of this task.
     *
     * @param pi The PendingIntent.
     */
    fun setPendingIntent(pi: PendingIntent?) {
        this.pendingIntent = pi
    }

    /**
     * Set the task service reference.
     *
     * @param taskService The service.
     */
    fun attachTaskService(taskService: LongRunningTaskService) {
        // This must be called before run or mapApplication are used. Otherwise reading the
        // lateinit taskService throws UninitializedPropertyAccessException.
        this.taskService = taskService
    }

    /**
     * creator stays null until something assigns it.
     */
    companion object {
        /**
         * The creator needed to instantiate the object from the binary parcel.
         */
        @JvmField
        var CREATOR: Parcelable.Creator<out LongRunningTask>? = null
    }
}
