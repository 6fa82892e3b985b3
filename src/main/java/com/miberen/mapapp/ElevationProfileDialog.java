/*
 * Shows one stored elevation profile in a dialog. onCreateView inflates the layout and wires the
 * CSV export button; when the arguments carry elevId it loads that profile from ElevationProfileDb
 * on a background thread, and a showNums argument decides whether the numeric summary is shown.
 * When the load finishes on the main thread, the profile is kept for export and handed to the
 * ElevationProfileView, whose ProfileCallback fills the distance, altitude range and gain/loss
 * texts and redraws the view. The static get methods give the anonymous classes access to the
 * private fields.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import com.miberen.mapapp.model.ElevationProfile;
import com.miberen.mapapp.ui.ElevationProfileView;
import com.miberen.mapapp.util.UnitFormatter;

/**
 * Dialog to show an elevation profile that is stored inside the db.
 */
public class ElevationProfileDialog extends DialogFragment {

    /**
     * Bound in onCreateView; read through getElevView, which throws while it is still null.
     */
    private ElevationProfileView elevView;
    private TextView tvDist;
    private TextView tvAltMinMax;
    private TextView tvGainLoss;
    /**
     * Set only after a background load returns a non-null profile; the export button reads it.
     */
    private ElevationProfile profile;

    /**
     * Stays true unless the arguments contain showNums set to false.
     */
    private boolean showNums = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        View root = inflater.inflate(R.layout.frag_elevation_profile, container, false);

        View v = root.findViewById(R.id.elevView);
        Intrinsics.checkExpressionValueIsNotNull(v, "root.findViewById(R.id.elevView)");
        this.elevView = (ElevationProfileView) v;

        View tv = root.findViewById(R.id.track_distance);
        Intrinsics.checkExpressionValueIsNotNull(tv, "root.findViewById(R.id.track_distance)");
        this.tvDist = (TextView) tv;
        View tv2 = root.findViewById(R.id.track_alt_min_max);
        Intrinsics.checkExpressionValueIsNotNull(tv2, "root.findViewById(R.id.track_alt_min_max)");
        this.tvAltMinMax = (TextView) tv2;
        View tv3 = root.findViewById(R.id.track_alt_gain_loss);
        Intrinsics.checkExpressionValueIsNotNull(tv3, "root.findViewById(R.id.track_alt_gain_loss)");
        this.tvGainLoss = (TextView) tv3;

        // The shown profile is written as CSV into the shared files and offered to other apps.
        root.findViewById(R.id.bt_export_csv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the load has delivered a profile, or when none was found, a tap does
                // nothing.
                if (profile == null) return;
                // The CSV file is written on the main thread into the shared directory under a
                // fixed name, then its share URI is passed to ShareHelper together with the share
                // string.
                File csv = ElevationCsvWriter.writeElevationCsv(profile, FileSharing.getSharedDir(v.getContext()), "elevation_profile.csv");
                ShareHelper.INSTANCE.shareUri(v.getContext(), FileSharing.getShareUri(v.getContext(), csv), getString(R.string.share));
            }
        });

        Bundle args = this.getArguments();
        if (args != null) {
            if (args.containsKey("elevId")) {
                // The load starts before showNums is read, but its result reaches the view only in
                // onPostExecute on the main thread, after onCreateView has returned, so the
                // callback sees the final showNums.
                this.loadProfile(args.getLong("elevId"));
            }

            if (args.containsKey("showNums")) {
                this.showNums = args.getBoolean("showNums");
            }
        }

        // Hiding the container only changes the layout; the profile callback separately skips
        // setting the texts when showNums is false.
        if (!this.showNums) {
            View numerics = root.findViewById(R.id.container_numerics);
            Intrinsics.checkExpressionValueIsNotNull(numerics, "root.findViewById<View>(R.id.container_numerics)");
            numerics.setVisibility(View.GONE);
        }

        return root;
    }


    public static final class ElevationProfileDialogCompanion {

        private ElevationProfileDialogCompanion() {
            super();
        }

        public ElevationProfileDialogCompanion(DefaultConstructorMarker marker) {
            this();
        }

    }

    public static final ElevationProfileDialog.ElevationProfileDialogCompanion Companion = new ElevationProfileDialog.ElevationProfileDialogCompanion((DefaultConstructorMarker) null);

    /**
     * load runs on a worker thread, and deliver runs on the main thread through onPostExecute.
     */
    private final void loadProfile(long profileId) {
        (new AsyncTask() {
            protected ElevationProfile load(Void... voids) {
                Intrinsics.checkParameterIsNotNull(voids, "voids");
                ElevationProfileDb.ElevationProfileDbCompanion companion = ElevationProfileDb.Companion;
                Context context = ElevationProfileDialog.this.getContext();
                // getContext returns null once the fragment is detached; the check then throws on
                // the worker thread.
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                // Yields null when no profile row has this id.
                return companion.getInstance(context).loadProfile(profileId);
            }

            protected void deliver(final ElevationProfile profile) {
                // A null profile leaves the view empty and the export button inactive.
                if (profile != null) {
                    ElevationProfileDialog.this.profile = profile;
                    ElevationProfileDialog.getElevView(ElevationProfileDialog.this).setData(profile, new ElevationProfile.ProfileCallback() {
                        @Override
                        public void onProfileReady(ElevationProfile elevationDataSet) {
                            Intrinsics.checkParameterIsNotNull(elevationDataSet, "elevationDataSet");
                            // The texts are set only for a valid dataset while numbers are shown;
                            // the view is invalidated in every case so the chart redraws.
                            if (elevationDataSet.isValid() && ElevationProfileDialog.getShowNums(ElevationProfileDialog.this)) {
                                Context ctx = ElevationProfileDialog.this.getContext();
                                ElevationProfileDialog.getTvDist(ElevationProfileDialog.this).setText(UnitFormatter.INSTANCE.formatDistanceCoarse(elevationDataSet.getTotalDistance(), null).format(ctx));
                                // The text reads minimum, then " / ", then maximum, each formatted
                                // by UnitFormatter for the current context.
                                ElevationProfileDialog.getTvAltMinMax(ElevationProfileDialog.this).setText(TextFormatter.concatObjects(new Object[]{UnitFormatter.INSTANCE.formatAltitude(elevationDataSet.getMinAltitude(), null).format(ctx), " / ", UnitFormatter.INSTANCE.formatAltitude(elevationDataSet.getMaxAltitude(), null).format(ctx)}));
                                // Ascent and descent each get their own leading symbol and are
                                // separated by a space.
                                ElevationProfileDialog.getTvGainLoss(ElevationProfileDialog.this).setText(TextFormatter.concatObjects(new Object[]{"\u2197", UnitFormatter.INSTANCE.formatAltitude(elevationDataSet.getAscent(), null).format(ctx), " ", "\u2198", UnitFormatter.INSTANCE.formatAltitude(elevationDataSet.getDescent(), null).format(ctx)}));
                            }

                            ElevationProfileDialog.getElevView(ElevationProfileDialog.this).invalidate();
                        }
                    });
                }

            }

            @Override
            public Object doInBackground(Object[] os) {
                return load((Void[]) os);
            }

            @Override
            public void onPostExecute(Object o) {
                deliver((ElevationProfile) o);
            }
        }).execute(new Void[0]);
    }

    /**
     * Static accessors let the anonymous task and callback reach private fields; each view getter
     * throws UninitializedPropertyAccessException if onCreateView has not yet bound that view.
     */
    public static final ElevationProfileView getElevView(ElevationProfileDialog dialog) {
        ElevationProfileView view = dialog.elevView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("elevView");
        }

        return view;
    }

    /**
     * Read from the profile callback on the main thread, after onCreateView has applied the
     * argument.
     */
    public static final boolean getShowNums(ElevationProfileDialog dialog) {
        return dialog.showNums;
    }

    public static final TextView getTvDist(ElevationProfileDialog dialog) {
        TextView textView = dialog.tvDist;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvDist");
        }

        return textView;
    }

    public static final TextView getTvAltMinMax(ElevationProfileDialog dialog) {
        TextView textView = dialog.tvAltMinMax;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvAltMinMax");
        }

        return textView;
    }

    public static final TextView getTvGainLoss(ElevationProfileDialog dialog) {
        TextView textView = dialog.tvGainLoss;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvGainLoss");
        }

        return textView;
    }

}
