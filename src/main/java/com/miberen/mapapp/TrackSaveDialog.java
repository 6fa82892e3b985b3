/*
 * Dialog that collects a name, an activity and a description for a recorded track and hands them
 * to the hosting TrackRecordActivity. The name starts as the current time formatted by DateUtil,
 * and the activity field suggests the activities TrackManager already knows. The Save button and
 * the Done key in the description both call submit, while Discard passes control to the host's own
 * discard dialog.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.util.DateUtil;

import java.util.List;

public final class TrackSaveDialog extends DialogFragment implements TextView.OnEditorActionListener {
    private EditText etName;
    private AutoCompleteTextView actvAct;
    private EditText etDesc;

    /**
     * The three texts are passed as entered, empty ones included; with any other host activity
     * only an error toast is shown and nothing is saved.
     */
    private final void submit() {
        FragmentActivity act = this.getActivity();
        if (act instanceof TrackRecordActivity) {
            TrackRecordActivity tra = (TrackRecordActivity) act;
            String name = this.etName.getText().toString();
            String activity = this.actvAct.getText().toString();
            String desc = this.etDesc.getText().toString();
            tra.saveNamedTrack(name, activity, desc);
            // AlertDialog buttons close the dialog by themselves, so this dismiss is what closes
            // it when submit comes from the Done key.
            this.getDialog().dismiss();
        } else {
            Toast.makeText(this.getActivity(), R.string.error_occurred, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity act = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        // The fields must be looked up here because submit reads them later.
        View v = act.getLayoutInflater().inflate(R.layout.track_save_dialog, null);
        this.etName = (EditText) v.findViewById(R.id.et_name);
        this.actvAct = (AutoCompleteTextView) v.findViewById(R.id.actv_activity);
        this.etDesc = (EditText) v.findViewById(R.id.et_desc);

        this.etDesc.setOnEditorActionListener(this);
        Context ctx = act;
        List<String> activities = TrackManager.Companion.getInstance(ctx).getActivities();
        // With no known activities no adapter is set, so the field offers no suggestions.
        if (!activities.isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_dropdown_item_1line, activities);
            this.actvAct.setAdapter(adapter);
        }

        String defaultName = DateUtil.formatNow();
        this.etName.setText(defaultName);
        // Selecting the default name lets the first keystroke replace it.
        this.etName.selectAll();
        this.etName.requestFocus();
        builder.setView(v);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                TrackSaveDialog.this.submit();
            }
        });
        builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // With any other host, the button only closes the dialog.
                if (act instanceof TrackRecordActivity) {
                    ((TrackRecordActivity)act).showDiscardDialog();
                }

            }
        });
        return builder.create();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled;
        // Pressing Done in the description saves. Other actions are left to default handling.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            handled = false;
        } else {
            this.submit();
            // Returning true consumes the Done action, so the keyboard's default handling does not
            // also run.
            handled = true;
        }

        return handled;
    }
}
