/*
 * Runs the user-facing track recording actions against an ITrackingService handed in through
 * setTrackService: pausing, saving, deleting, resuming and activating routes. Saving and deleting
 * run as ProgressAsyncTask background work and report back on the main thread. Choices from
 * ActionDialogFragment come back through onPositive keyed by an action code. Granted permissions
 * only set pending flags, which applyPendingActions carries out and clears when onResume runs.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.miberen.mapapp.dialog.ActionDialogFragment;
import com.miberen.mapapp.export.ProgressAsyncTask;
import com.miberen.mapapp.model.NamedPlace;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;

public class TrackRecordActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ActionDialogFragment.ResultListener {

    /**
     * Each pending flag is set in onRequestPermissionsResult for one request code, then consumed
     * and cleared by applyPendingActions.
     */
    private boolean pendingTrackStart = false;
    private boolean pendingLocationRequest = false;
    private boolean pendingStorageRequest = false;
    private boolean pendingTrackToggle = false;

    /**
     * May be null until setTrackService runs; the methods that call it directly check for null
     * first and log a RemoteException instead of throwing it.
     */
    private ITrackingService trackService;

    /**
     * The database work runs off the main thread in doInBackground, and the toast follows in
     * onPostExecute once it is done.
     */
    private void deleteTrack() {
        new ProgressAsyncTask<Void, Void, Boolean>(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                TrackManager.Companion.getInstance(TrackRecordActivity.this).deleteTrack(64558L);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                Toast.makeText(TrackRecordActivity.this, R.string.track_deleted, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    private void saveTrack(final String name, final String activity, final String desc) {
        // Locking the orientation in onPreExecute and unlocking it in onPostExecute keeps the
        // activity from being rotated while the save runs.
        new ProgressAsyncTask<Void, Void, Long>(this, R.string.pgr_saving, false, true) {

            @Override
            protected Long doInBackground(Void... params) {
                return TrackManager.Companion.getInstance(TrackRecordActivity.this).saveRecordedTrack(new NamedPlace(name, activity, desc));
            }

            @Override
            protected void onPostExecute(Long trackId) {
                super.onPostExecute(trackId);
                ScreenUtil.setOrientationLocked(TrackRecordActivity.this, false);

                // A result of -1 skips all follow-up. Otherwise the "pkey_wf_track_save"
                // preference picks the next step, defaulting to showing the new track on the map
                // when unset; any value other than the two known ones shows a toast.
                if (trackId != -1L) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrackRecordActivity.this);
                    final String wfKey = prefs.getString("pkey_wf_track_save", "pref_wf_show_on_map");
                    if ("pref_wf_show_on_map".equals(wfKey)) {
                        TrackManager.Companion.showTracksOnMap(TrackRecordActivity.this, new long[]{trackId}, false);

                    } else if ("pref_wf_show_details".equals(wfKey)) {
                        Intent intent = new Intent(TrackRecordActivity.this, TrackDetailsFragmentActivity.class);
                        intent.putExtra("trackId", trackId.longValue());
                        startActivity(intent);

                    } else {
                        Toast.makeText(TrackRecordActivity.this, R.string.track_saved, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ScreenUtil.setOrientationLocked(TrackRecordActivity.this, true);
            }
        }.execute();
    }

    public ITrackingService getTrackService() {
        return trackService;
    }

    public void setTrackService(ITrackingService trackService) {
        this.trackService = trackService;
    }

    public void showDiscardDialog() {
        // Tracking is paused before the dialog opens; if that service call fails it is only logged
        // and the dialog still appears.
        try {
            if (trackService != null) {
                trackService.pauseTracking();
            }
        } catch (RemoteException e) {
            AppLog.logException(e);
        }

        ActionDialogFragment f = new ActionDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.discard));
        args.putString("msg", getString(R.string.dlg_discard_recorded_track_msg));
        args.putString("bt.pos.txt", getString(R.string.discard));
        // onPositive maps this action code back to deleteTrack when the user confirms.
        args.putInt("action", 35884);
        f.setArguments(args);
        DialogUtils.showDialogIfAlive(this, f);
    }

    public void stopGoto() {
        try {
            if (trackService != null) {
                trackService.startSegment();
            }
        } catch (RemoteException e) {
            AppLog.logException(e);
        }
    }

    public void stopRoute() {
        try {
            if (trackService != null) {
                trackService.finishTrack();
            }
        } catch (RemoteException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Runs the work deferred from permission results. Track start runs before the toggle when both
     * are set; the toggle flag is cleared before its call, so a RemoteException there is logged
     * and not retried on the next resume.
     */
    public void applyPendingActions() {
        if (pendingLocationRequest) {
            pendingLocationRequest = false;
        }
        if (pendingTrackStart) {
            RecordingHelper.INSTANCE.startOrResumeTrack(this, trackService);
            pendingTrackStart = false;
        }
        if (pendingStorageRequest) {
            pendingStorageRequest = false;
        }
        if (pendingTrackToggle) {
            pendingTrackToggle = false;
            try {
                RecordingHelper.INSTANCE.toggleTrackRecording(this, trackService);
            } catch (RemoteException e1) {
                AppLog.logException(e1);
            }
        }
    }

    /**
     * A permission result arrives just before the activity resumes, so the deferred work runs here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyPendingActions();
    }

    public void gotoWayPoint(WayPoint wp) {
        RecordingHelper.INSTANCE.recordWayPoint(this, trackService, wp);
    }

    public void saveNamedTrack(String name, String activity, String desc) {
        // Without a service nothing is saved. If pauseTracking throws, the exception is logged and
        // saveTrack is skipped.
        try {
            if (trackService != null) {
                trackService.pauseTracking();
                saveTrack(name, activity, desc);
            }
        } catch (RemoteException e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onPositive(int action, Intent data) {
        switch (action) {
            case 35884:
                deleteTrack();
                break;

            case 23169:
                if (null != trackService) {
                    RecordingHelper.INSTANCE.resumeTrack(this, trackService);
                }
                break;
        }
    }

    @Override
    public void onNegative(int action, Intent data) {
    }

    @Override
    public void onNeutral(int action) {
    }

    @Override
    public void onDismiss(int action) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // ImportHelper gets the first look at every result; when it claims the request code,
        // nothing else happens here.
        if (ImportHelper.INSTANCE.onPermissionResult(TrackRecordActivity.this, requestCode)) {
            return;
        }

        // An empty result, as Android delivers for an interrupted request, or a denial of the
        // first permission leaves all flags untouched; only the first entry of grantResults is
        // checked.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Each known request code sets one flag; any other code is ignored.
        switch (requestCode) {
            case 19:
                pendingLocationRequest = true;
                break;
            case 18:
                pendingTrackStart = true;
                break;
            case 20:
                pendingTrackToggle = true;
                break;
            case 21:
                pendingStorageRequest = true;
                break;
        }

    }

    public void followRoute(long routeId) {
        RecordingHelper.INSTANCE.activateTrack(this, trackService, routeId);
    }

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }
}
