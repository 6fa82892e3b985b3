/*
 * Shows an overlay of usage hints over the map screen, each hint text optionally tied to the
 * on-screen rectangle of a toolbar button or of the zoom controls. onCreateView inflates the
 * layout, rebuilds the hint list from the live toolbar views and passes it to TutorialView, which
 * calls back onFinished when the user is done, and the fragment then removes itself. From onCreate
 * until onDestroy the screen orientation is locked. onCreate also stores the tutorial version in
 * the default shared preferences.
 */
package com.miberen.mapapp;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miberen.mapapp.ui.TutorialView;
import com.miberen.mapapp.util.PrefsUtils;
import com.miberen.mapapp.util.ScreenUtil;

import java.util.ArrayList;

/**
 * Fragment showing hints to the user how to use the app/map.
 */
public final class TutorialFragment extends Fragment implements TutorialView.Callback {

    public static final Companion Companion = new Companion();

    private TutorialView tutorialView;
    private TextView tvEnd;

    /**
     * Rebuilt on each onCreateView. location is a scratch buffer reused by every getViewRect call.
     */
    private final ArrayList<TutorialView.Hint> hints = new ArrayList<>();
    private final int[] location = new int[2];

    /**
     * Screen coordinates of the view: left and top come from getLocationOnScreen, and right and
     * bottom add the view's width and height.
     */
    private RectF getViewRect(View v) {
        v.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    /**
     * Final order of hints: start text, navigation button, action items in position order,
     * overflow button, zoom controls, closing text. Rectangles are measured when this runs.
     */
    private void buildHints() {
        FragmentActivity act = getActivity();
        // If the activity is finishing or is not a TileMapActivity, hints stays empty and
        // onCreateView skips the TutorialView setup.
        if (act.isFinishing()) return;

        if (!(act instanceof TileMapActivity)) {
            return;
        }

        TileMapActivity tma = (TileMapActivity) act;

        hints.add(new TutorialView.Hint(getString(R.string.hint_map_start)));

        //find the menu item views...
        TutorialView.Hint navHint = null;
        TutorialView.Hint overflowHint = null;
        ArrayList<TutorialView.Hint> extraHints = new ArrayList<>();

        for (int i = 0, cnt = tma.getToolbar().getChildCount(); i < cnt; i++) {
            View child = tma.getToolbar().getChildAt(i);

            // Any ImageButton directly in the toolbar counts as the navigation button; if there
            // are several, the last one wins.
            if (child instanceof ImageButton) {
                String hintTxt = getString(R.string.tut_in_app_nav_msg);
                RectF hintRect = getViewRect(child);
                navHint = new TutorialView.Hint(hintTxt, hintRect, 3);
            } else if (child instanceof ActionMenuView) {
                ActionMenuView amv = (ActionMenuView) child;

                for (int j = 0, amvCnt = amv.getChildCount(); j < amvCnt; j++) {
                    View amvChild = amv.getChildAt(j);
                    String amvChildClassname = amvChild.getClass().getName();
                    // The overflow button is found by its class name, not by its position.
                    if (amvChildClassname.contains("Overflow")) {
                        String hintTxt = getString(R.string.tut_action_more_overflow);

                        RectF hintRect = getViewRect(amvChild);
                        overflowHint = new TutorialView.Hint(hintTxt, hintRect, 3);
                    } else {
                        TutorialView.Hint hint;

                        // Hint text is chosen by position inside the ActionMenuView. Children at
                        // position 5 or above, other than the overflow button, get no hint.
                        switch(j) {
                            case 0: {
                                String hintTxt = getString(R.string.hint_map_locate_me);
                                RectF hintRect = getViewRect(amvChild);
                                hint = new TutorialView.Hint(hintTxt, hintRect, 3);
                                extraHints.add(hint);
                                break;
                            }
                            case 1: {
                                String hintTxt = getString(R.string.hint_map_track_record);
                                RectF hintRect = getViewRect(amvChild);
                                hint = new TutorialView.Hint(hintTxt, hintRect, 3);
                                extraHints.add(hint);
                                break;
                            }
                            case 2: {
                                String hintTxt = getString(R.string.tut_nav_msg);
                                RectF hintRect = getViewRect(amvChild);
                                hint = new TutorialView.Hint(hintTxt, hintRect, 3);
                                extraHints.add(hint);
                                break;
                            }
                            case 3: {
                                String hintTxt = getString(R.string.hint_map_toggle_layers);
                                RectF hintRect = getViewRect(amvChild);
                                hint = new TutorialView.Hint(hintTxt, hintRect, 3);
                                extraHints.add(hint);
                                break;
                            }
                            case 4: {
                                String hintTxt = getString(R.string.hint_map_add_waypoint);
                                RectF hintRect = getViewRect(amvChild);
                                hint = new TutorialView.Hint(hintTxt, hintRect, 3);
                                extraHints.add(hint);
                                break;
                            }
                        }

                    }
                }
            }
        }

        // The navigation hint goes first even though action items may come before it in the
        // toolbar.
        if (navHint != null) {
            hints.add(navHint);
        }

        if (!extraHints.isEmpty()) {
            hints.addAll(extraHints);
        }

        if (overflowHint != null) {
            hints.add(overflowHint);
        }

        // The only hint besides the opening and closing texts that does not depend on what was
        // found in the toolbar.
        hints.add(new TutorialView.Hint(getString(R.string.tut_scaling_msg), getViewRect(tma.getZoomControls()), 1));

        // The closing text depends on the pro check, as does the text of tvEnd.
        hints.add(new TutorialView.Hint(getString(AppUtils.INSTANCE.isProVersion(getActivity()) ? R.string.hint_map_end_pro : R.string.hint_map_end)));
    }

    /**
     * Dismiss the fragment and remove it from UI.
     */
    @Override
    public void onFinished() {
        // Removal happens only while the fragment is attached to a FragmentManager; otherwise
        // nothing is done.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                    .remove(this).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Released again in onDestroy.
        ScreenUtil.setOrientationLocked(getActivity(), true);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Records the current tutorial version from Companion.getVersion under "pres.tut.version".
        editor.putInt("pres.tut.version", Companion.getVersion());
        PrefsUtils.apply(editor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.tutorial_fragment, container, false);

        tutorialView = (TutorialView) v.findViewById(R.id.tut_view);
        tvEnd = (TextView) v.findViewById(R.id.tv_end);
        tvEnd.setText(AppUtils.INSTANCE.isProVersion(getActivity()) ? R.string.hint_map_end_pro : R.string.hint_map_end);

        // hints is cleared first, so every call to onCreateView builds a single full set.
        hints.clear();
        buildHints();

        // With no hints the TutorialView gets no setup, and only the layout with tvEnd is shown.
        if (!hints.isEmpty()) {
            tutorialView.setup(hints, new TutorialView.DefaultHintStyle(getActivity()), this);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ScreenUtil.setOrientationLocked(getActivity(), false);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Fixed tutorial version, the value written to the preferences in onCreate.
         */
        public final int getVersion() {
            return 2;
        }
    }
}
