/*
 * Shows a progress indicator and message in a fragment set up from its argument bundle.
 * onCreateView reads the keys to choose a spinner or a horizontal bar, set the message and
 * background, and optionally lock screen orientation, which onDestroyView releases. Launcher adds
 * the fragment into a container view under the tag "frg_pgr" rather than showing it as a dialog,
 * and dismiss removes the fragment found by that tag. setProgressValue and setMessage use views
 * assigned in onCreateView, so they only work after the view has been created.
 */
package com.miberen.mapapp.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;
import com.miberen.mapapp.util.ViewUtil;

public final class ProgressDialogFragment extends DialogFragment {

    /**
     * Records whether this instance locked the orientation, so onDestroyView unlocks only what it
     * locked.
     */
    private boolean screenLocked;

    private TextView messageView;

    private ProgressBar horizontalBar;

    public final void setProgressValue(int value) {
        // Only IllegalStateException is caught and logged here.
        try {
            horizontalBar.setProgress(value);
        } catch (IllegalStateException e) {
            AppLog.logException(e);
        }
    }

    public final void setMessage(String msg) {
        messageView.setText(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_progress, container, false);

        messageView = v.findViewById(R.id.tv_prg_msg);

        final ProgressBar prgBar = v.findViewById(R.id.progress_bar);
        horizontalBar = v.findViewById(R.id.progress_bar_horizontal);

        if (getArguments() != null) {
            final Bundle args = getArguments();

            if (args.containsKey("msg"))
                messageView.setText(args.getString("msg"));

            if (args.containsKey("lck_or") && args.getBoolean("lck_or")) {
                ScreenUtil.setOrientationLocked(getActivity(), true);
                screenLocked = true;
            }

            if (args.containsKey("bg_scrim"))
                v.findViewById(R.id.pgr_root).setBackgroundColor(args.getInt("bg_scrim"));

            // The key's presence alone switches to the horizontal bar, and its value is not read.
            // Without prg_max the bar has a maximum of 3 and starts at 1, so it shows one third
            // filled.
            if (args.containsKey("prg_hor")) {
                prgBar.setVisibility(View.GONE);
                horizontalBar.setVisibility(View.VISIBLE);
                if (args.containsKey("prg_ind") && args.getBoolean("prg_ind")) {
                    horizontalBar.setIndeterminate(true);
                }
                if (args.containsKey("prg_max"))
                    horizontalBar.setMax(args.getInt("prg_max"));
                else
                    horizontalBar.setMax(3);

                horizontalBar.setProgress(1);
            }
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (screenLocked)
            ScreenUtil.setOrientationLocked(getActivity(), false);
    }

    public static final class Launcher {

        private Launcher() {
        }

        public final void show(FragmentActivity ctx, int containerId) {
            show(ctx, containerId, null);
        }

        public final void show(FragmentActivity ctx, int containerId, String msg) {
            // Returns without adding anything when the activity is null, finishing or destroyed.
            // Each call adds a new instance under the same tag. Only msg and bg_scrim are set, so
            // the horizontal-bar and orientation-lock options are not used from here.
            if (ctx == null || ctx.isFinishing() || ViewUtil.INSTANCE.isActivityDestroyed(ctx))
                return;

            ProgressDialogFragment pdf = new ProgressDialogFragment();
            Bundle args = new Bundle();
            if (msg != null)
                args.putString("msg", msg);
            args.putInt("bg_scrim", ContextCompat.getColor(ctx, R.color.frag_pgr_scrim_bg));
            pdf.setArguments(args);
            FragmentManager fm = ctx.getSupportFragmentManager();
            fm.beginTransaction().add(containerId, pdf, "frg_pgr").commitAllowingStateLoss();
        }

        /**
         * Any exception during the lookup or removal is logged instead of thrown.
         */
        public final void dismiss(FragmentActivity a) {
            if (a != null) {
                try {
                    if (a.isFinishing() || ViewUtil.INSTANCE.isActivityDestroyed(a))
                        return;
                    FragmentManager fm = a.getSupportFragmentManager();
                    Fragment frg = fm.findFragmentByTag("frg_pgr");
                    if (frg != null) {
                        // commitAllowingStateLoss lets the remove go through after state has been
                        // saved.
                        fm.beginTransaction().remove(frg).commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Shared instance through which callers show and dismiss the fragment.
     */
    public final static Launcher launcher = new Launcher();
}
