/*
 * Shows the strings from the "slct.arr" argument as radio buttons with the first one preselected.
 * On Select it reports the zero-based index of the checked button together with the "action"
 * argument. The layout is horizontal unless a short list has long labels. The result goes to the
 * hosting activity if it implements OnSelectionListener, otherwise to the target fragment if that
 * does; with neither, the choice is dropped.
 */
package com.miberen.mapapp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.miberen.mapapp.R;

/**
 * Use this dialog to allow selecting entries from a selectable list.
 *
 */
public final class SingleChoiceDialog extends DialogFragment {

    public static final Companion Companion = new Companion();

    private int action;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (!args.containsKey("slct.arr")) {
            throw new IllegalStateException("No selectables given!");
        }

        // Kept in a field so the Select click, which runs later, can pass it back; a missing key
        // reads as 0.
        action = args.getInt("action");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }

        /* Choose orientation */
        String[] selectable = args.getStringArray("slct.arr");
        boolean isHorizontal = true;
        // Only lists of fewer than four entries are tested; four or more stay horizontal. Vertical
        // is chosen if any label exceeds 12 characters or the labels together exceed 24. For
        // example "North" and "South" total 10 and stay horizontal, while three labels of 9
        // characters total 27 and turn vertical.
        if (selectable.length < 4) {
            int len = 0;
            for (String s : selectable) {
                len += s.length();
                if (s.length() > 12) {
                    isHorizontal = false;
                    break;
                }
            }

            if (len > 24) {
                isHorizontal = false;
            }
        }

        final int buttonCount = selectable.length;

        /* radio group holding the buttons */
        final RadioGroup group = new RadioGroup(getActivity());
        group.setOrientation(isHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        group.setLayoutParams(new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        if (isHorizontal) {
            // A weight sum equal to the button count, with weight 1 per button below, gives each
            // button an equal share of the width.
            group.setWeightSum(buttonCount);
        }

        /* add the buttons for the different layouts */
        int id = 0;
        for (String label : selectable) {
            RadioButton btn = new RadioButton(getActivity());
            // Ids run from 1 to n so the click handler can subtract one to get the array index;
            // e.g. the third button has id 3 and reports 2.
            btn.setId(++id);
            btn.setText(label);
            if (id == 1) {
                btn.setChecked(true);
            }
            /* add it to the group. */
            if (isHorizontal) {
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                group.addView(btn, lp);
            } else {
                group.addView(btn, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        builder.setView(group);

        builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int clickChoice = group.getCheckedRadioButtonId();
                // With no button checked, getCheckedRadioButtonId returns -1, which is passed on
                // unchanged.
                if (clickChoice > 0) {
                    clickChoice--;
                }
                OnSelectionListener selectionListener = null;
                Activity a = getActivity();
                if (a instanceof OnSelectionListener) {
                    selectionListener = (OnSelectionListener) a;
                } else {
                    Fragment f = getTargetFragment();
                    if (f instanceof OnSelectionListener) {
                        selectionListener = (OnSelectionListener) f;
                    }
                }
                if (selectionListener != null) {
                    selectionListener.onSelected(action, new int[]{clickChoice});
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    /**
     * Companion.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Callback definition.
     */
    public interface OnSelectionListener {
        void onSelected(int action, int[] selectedIds);
    }
}
