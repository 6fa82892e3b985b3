/*
 * Checks fine-location permission and an enabled GPS provider before acting on an
 * ITrackingService, and guides the user through dialogs to start, stop, resume or delete a track.
 * The public entry points read the service's stateFlags and test them with LayerUtils.hasFlag
 * against combined TrackingService masks. The result decides whether a service call runs or a
 * dialog is shown. When permission is missing, the request is fired and the action returns without
 * retrying, so the caller must invoke it again after the user answers. RemoteExceptions are logged
 * through AppLog and become a false or no-op result, except in toggleTrackRecording, which lets
 * them reach its caller.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.widget.Toast
import com.miberen.mapapp.dialog.NoGpsDialog
import com.miberen.mapapp.dialog.PowerSaveDialogFragment
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.AppLog

/**
 * A helper class for tracking/location related operations.
 */
object RecordingHelper {

    /**
     * The request code comes back with the permission result, and each caller in this object
     * passes a different one (18, 19, 20 or 21) so the result can be matched to the action that
     * asked.
     */
    fun requestLocationPermission(act: FragmentActivity, rc: Int) {
        ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), rc)
    }

    fun hasLocationPermission(ctx: Context): Boolean {
        // Before Android 6.0 (API 23) there are no runtime permissions, so the check
        // short-circuits to true without asking ActivityCompat.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun isGpsEnabled(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts, so an enabled network provider alone still yields false.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun showGpsDialog(activity: FragmentActivity) {
        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()
        // Any NoGpsDialog still attached under the same tag is removed in the same transaction
        // that shows the new one, so repeated calls leave one such dialog.
        val prev = fm.findFragmentByTag("dlg.gps")
        if (prev != null) {
            ft.remove(prev)
        }

        val dlg = NoGpsDialog()
        dlg.show(ft, "dlg.gps")
    }

    /**
     * A false result means the no-GPS dialog has already been shown, so callers only need to
     * abort.
     */
    fun ensureGpsEnabled(ctx: FragmentActivity): Boolean {
        if (!isGpsEnabled(ctx)) {
            showGpsDialog(ctx)
            return false
        }
        return true
    }

    /**
     * Returns true only when permission is held (request code 21), GPS is on and the service
     * reports a fix since trackID. A failed check leaves its prompt on screen, and a
     * RemoteException is logged and yields false.
     */
    fun activateTrack(ctx: FragmentActivity, tracker: ITrackingService, trackID: Long): Boolean {
        if (!requestLocationIfMissing(ctx, 21)) {
            return false
        }

        if (!ensureGpsEnabled(ctx)) {
            return false
        }

        try {
            if (tracker.hasFixSince(trackID)) {
                return true
            }
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }
        return false
    }

    // ---- Track recording ------------------------------
    fun updateTrackState(tracker: ITrackingService) {
        try {
            val fixState = tracker.stateFlags
            // Both tests use the same flags snapshot, so a state matching both the goto and the
            // route masks calls startSegment and then finishTrack, in that order.
            if (LayerUtils.hasFlag(fixState, TrackingService.FLAG_GOTO or TrackingService.FLAG_GOTO_WAITING)) {
                tracker.startSegment()
            }
            if (LayerUtils.hasFlag(fixState, TrackingService.FLAG_ROUTE or TrackingService.FLAG_ROUTE_WAITING)) {
                tracker.finishTrack()
            }
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }

    }

    /**
     * Returning false means a permission dialog is now pending, not that the user refused.
     */
    private fun requestLocationIfMissing(activity: FragmentActivity, requestCode: Int): Boolean {
        if (!hasLocationPermission(activity)) {
            requestLocationPermission(activity, requestCode)
            return false
        }
        return true
    }

    private fun resolveExistingTrackData(act: FragmentActivity, service: ITrackingService) {
        // There are three outcomes. If points are stored, the user is asked to Save, Append or
        // Delete. If there are no points and power-save mode is on, PowerSaveDialogFragment is
        // shown and nothing is resumed. Otherwise resumeTrack runs directly.
        val trackRepository = TrackManager.getInstance(act)
        if (trackRepository.hasTrackPoints()) {
            val builder = AlertDialog.Builder(act).apply {
                setTitle(R.string.dlg_trackdata_present_title)
                setMessage(R.string.dlg_trackdata_present_msg)
                setPositiveButton(R.string.save, SaveTrackClickListener(act, service))
                setNeutralButton(R.string.append, AppendTrackClickListener(act, service))
                setNegativeButton(R.string.delete, DeleteTrackClickListener(act, service))
            }
            builder.create().show()

        } else {
            if (PowerSaveDialogFragment.isPowerSaveMode(act)) {
                DialogUtils.showDialogIfAlive(act, PowerSaveDialogFragment())
            } else {
                resumeTrack(act, service)
            }
        }
    }

    @Throws(RemoteException::class)
    fun toggleTrackRecording(ctx: FragmentActivity, service: ITrackingService) {
        // stateFlags is read outside any try block, so a RemoteException reaches the caller, as
        // the @Throws declares.
        val state = service.stateFlags
        if (LayerUtils.hasFlag(state, TrackingService.FLAG_RECORDING or TrackingService.FLAG_RECORD_WAITING)) {
            stopTrackRecording(ctx, service)
        } else {
            // Without the optional feature, the number of stored tracks is capped. With 3 stored
            // tracks, countTracks() >= 3 shows the limit dialog and returns; with 2 tracks, the
            // code goes on to resolveExistingTrackData.
            if (!AppUtils.hasOptionalFeature(ctx)) {
                val trackRepository = TrackManager.getInstance(ctx)
                if (trackRepository.countTracks() >= 3) {
                    AppUtils.showTrackLimitDialog(ctx)
                    return
                }
            }

            resolveExistingTrackData(ctx, service)
        }
    }

    fun startOrResumeTrack(act: FragmentActivity, service: ITrackingService?) {
        // A missing service makes this a silent no-op, before any permission prompt.
        if (service == null) {
            return
        }

        if (!requestLocationIfMissing(act, 18)) {
            return
        }

        try {
            val state = service.stateFlags
            // When a follow or locate state is reported, startTracking is called at once and the
            // service.state check below is skipped.
            if (LayerUtils.hasFlag(state, TrackingService.FLAG_FOLLOW_GPS or TrackingService.FLAG_FOLLOW_NETWORK or TrackingService.FLAG_LOCATE_WAITING or TrackingService.FLAG_LOCATE_WAITING_GPS)) {
                service.startTracking()
                return
            }

            // When service.state equals 3, tracking is not started. Instead, a NoGpsDialog is
            // shown with title and msg arguments holding the no-location-provider texts, under the
            // same tag that showGpsDialog uses.
            if (service.state == 3) {
                val fm = act.supportFragmentManager
                val ft = fm.beginTransaction()
                val prev = fm.findFragmentByTag("dlg.gps")
                if (prev != null) {
                    ft.remove(prev)
                }

                val dlg = NoGpsDialog()
                val args = Bundle()
                args.putString("title", act.getString(R.string.dlg_wrn_no_loc_provider_title))
                args.putString("msg", act.getString(R.string.dlg_wrn_no_loc_provider_msg))
                dlg.arguments = args
                dlg.show(ft, "dlg.gps")
            } else {
                // Not following the position yet: startTracking switches following on (and off).
                service.startTracking()
            }
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }

    }

    /**
     * Checks if [ITrackingService] is available and its state has none of the route flags (FLAG_ROUTE, FLAG_ROUTE_WAITING) set.
     *
     * @param service The [ITrackingService].
     * @return True - service is not null and none of the flags is set - false otherwise, also on a [RemoteException].
     */
    fun isRouteInactive(service: ITrackingService?): Boolean {
        service ?: return false
        try {
            val state = service.stateFlags
            return !LayerUtils.hasFlag(state, TrackingService.FLAG_ROUTE or TrackingService.FLAG_ROUTE_WAITING)
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }
        return false
    }

    /**
     * Checks if [ITrackingService] is available and its state has none of the goto flags (FLAG_GOTO, FLAG_GOTO_WAITING) set.
     *
     * @param service The [ITrackingService].
     * @return True - service is not null and none of the flags is set - false otherwise, also on a [RemoteException].
     */
    fun isGotoInactive(service: ITrackingService?): Boolean {
        service ?: return false
        try {
            val state = service.stateFlags
            return !LayerUtils.hasFlag(state, TrackingService.FLAG_GOTO or TrackingService.FLAG_GOTO_WAITING)
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }
        return false
    }

    /**
     * This path is shared by the Append button, the delete task and the no-existing-data case.
     * After the permission check (code 20) and the GPS check, it calls stopTracking on the
     * service.
     */
    fun resumeTrack(act: FragmentActivity, service: ITrackingService) {
        if (!requestLocationIfMissing(act, 20)) {
            return
        }

        if (!ensureGpsEnabled(act)) {
            return
        }

        try {
            service.stopTracking()
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }

    }

    /**
     * If points were recorded, the save dialog takes over. If none were, the service is paused and
     * a toast says that no track was recorded.
     */
    private fun stopTrackRecording(activity: FragmentActivity, service: ITrackingService) {
        try {
            // The TrackManager calls sit inside the try, but only RemoteException is caught, so
            // other exceptions propagate.
            val trackRepository = TrackManager.getInstance(activity)
            if (trackRepository.hasTrackPoints()) {
                val dlg = TrackSaveDialog()
                DialogUtils.showDialogIfAlive(activity, dlg)
            } else {
                service.pauseTracking()
                Toast.makeText(activity, R.string.no_track_recorded, Toast.LENGTH_SHORT).show()
            }
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }

    }

    private fun deleteTrack(activity: FragmentActivity, service: ITrackingService, trackId: Long) {
        // activity is passed twice: once as the task's own field used for resumeTrack, and once to
        // the ProgressAsyncTask constructor.
        DeleteTrackTask(trackId, activity, service, activity).execute()
    }

    fun recordWayPoint(activity: FragmentActivity?, service: ITrackingService, wp: WayPoint): Boolean {
        // A null or finishing activity returns false without showing any permission or GPS prompt.
        activity ?: return false
        if (activity.isFinishing) {
            return false
        }

        if (!requestLocationIfMissing(activity, 19)) {
            return false
        }

        if (!ensureGpsEnabled(activity)) {
            return false
        }

        try {
            val loc = wp.getLocation()
            // The result is the service's own answer. Latitude and longitude come from the
            // waypoint's location, and its name and id are passed alongside.
            return service.addWaypoint(loc.latitude, loc.longitude, wp.name, wp.id)
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }

        return false
    }

    /**
     * Builds a message listing the operations that are running according to the given service state flags.
     *
     * @param ctx The calling [Context].
     * @param flags The state flags of the tracking service.
     */
    fun describeBlockingOperations(ctx: Context, flags: Int): String {
        val recording = LayerUtils.hasFlag(flags, TrackingService.FLAG_RECORDING)
        val dest = LayerUtils.hasFlag(flags, TrackingService.FLAG_GOTO)
        val route = LayerUtils.hasFlag(flags, TrackingService.FLAG_ROUTE)
        val follow = LayerUtils.hasFlag(flags, TrackingService.FLAG_FOLLOW_GPS or TrackingService.FLAG_FOLLOW_NETWORK)
        val waiting = LayerUtils.hasFlag(flags, TrackingService.FLAG_RECORD_WAITING or TrackingService.FLAG_LOCATE_WAITING_GPS or TrackingService.FLAG_LOCATE_WAITING or TrackingService.FLAG_GOTO_WAITING or TrackingService.FLAG_ROUTE_WAITING)

        // The generic not-idle message is used only when none of the five flag groups is set.
        return if (!(recording || dest || route || follow || waiting)) {
            ctx.getString(R.string.err_service_not_idle)
        } else {
            StringBuilder(ctx.getString(R.string.the_following_operations_are_running)).apply {
                if (recording) {
                    // Only the recording bullet puts a blank line after the header. For example,
                    // with only route and waiting set, the routing bullet follows the header on
                    // the next line with no blank line between them.
                    append("\n\n• ")
                    append(ctx.getString(R.string.track_record))
                }
                if (dest) {
                    append("\n• ")
                    append(ctx.getString(R.string.goto_active))
                }
                if (route) {
                    append("\n• ")
                    append(ctx.getString(R.string.routing_active))
                }
                if (follow) {
                    append("\n• ")
                    append(ctx.getString(R.string.follow_position))
                }
                if (waiting) {
                    append("\n• ")
                    append(ctx.getString(R.string.waiting_for_location))
                }
            }.toString()
        }
    }

    private class SaveTrackClickListener(private val activity: FragmentActivity, private val service: ITrackingService) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            DialogUtils.showDialogIfAlive(activity, TrackSaveDialog())
        }
    }

    private class AppendTrackClickListener(private val activity: FragmentActivity, private val service: ITrackingService) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Append goes through resumeTrack, including its permission and GPS checks.
            resumeTrack(activity, service)
        }
    }

    private class DeleteTrackClickListener(private val activity: FragmentActivity, private val service: ITrackingService) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // The track id passed here is a fixed constant, not a value taken from the dialog.
            deleteTrack(activity, service, 64558L)
        }
    }

    class DeleteTrackTask(private val trackId: Long,
                          private val activity: FragmentActivity,
                          private val service: ITrackingService,
                          activity1: FragmentActivity) : ProgressAsyncTask<Void, Void, Boolean>(activity1) {

        /**
         * Runs on AsyncTask's worker thread. The result is always true, whatever deleteTrack did.
         */
        override fun doInBackground(vararg params: Void?): Boolean {
            val trackRepository = TrackManager.getInstance(activity2)
            trackRepository.deleteTrack(trackId)
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            // Runs on the main thread after the deletion. After the toast it hands off to
            // resumeTrack, which can still stop at its permission or GPS prompt.
            super.onPostExecute(result)
            Toast.makeText(activity2, R.string.track_deleted, Toast.LENGTH_SHORT).show()
            resumeTrack(activity, service)
        }
    }
}
