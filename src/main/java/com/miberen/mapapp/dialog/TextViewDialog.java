/*
 * Shows one text view from the dlg_single_textview layout in a dialog without a title.
 * onCreateDialog first removes the title from the window, then onCreateView fills in the text from
 * "msg" and the size from "txt.size". The arguments must be set, or onCreateView throws.
 */
package com.miberen.mapapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.miberen.mapapp.R;

/**
 * A dialog without title that shows a single text message, optionally with a given text size.
 *
 */
public final class TextViewDialog extends DialogFragment {

    public static final Companion Companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window == null) throw new NullPointerException();
        // This must happen here, before the view from onCreateView is set as content, because
        // window features cannot be requested afterwards.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_single_textview, container, false);

        TextView tv = (TextView) view.findViewById(R.id.tv);

        Bundle extras = getArguments();
        if (extras == null) throw new NullPointerException();
        if (extras.containsKey("msg")) {
            tv.setText(extras.getString("msg"));
        }
        if (extras.containsKey("txt.size")) {
            // setTextSize with a single float takes the value in scaled pixels (sp).
            tv.setTextSize(extras.getFloat("txt.size"));
        }

        return view;
    }

    /**
     * Companion.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
