/*
 * Builds a dialog whose content is a LinearLayout holding a ZoomPanImageView, all set up from the
 * fragment arguments: the title, an optional background color and the bitmap under "bmp".
 * Everything happens in onCreateView, so the arguments must be set before the fragment is shown.
 * Without a bitmap the dialog shows only the empty layout.
 */
package com.miberen.mapapp.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.miberen.mapapp.R;
import com.miberen.mapapp.ui.ZoomPanImageView;

/**
 *
 * Base Dialog to show a Bitmap.
 * Called with setting bundle values before start
 * - 'bmp' the bitmap to show
 * - 'title' the title - optional
 * - 'no.title' to hide the title - optional
 * - 'bg.color' the background color - optional
 *
 */
public final class BitmapDialog extends DialogFragment {

    private static final String BKEY_BITMAP = "bmp";
    private static final String BKEY_NO_TITLE = "no.title";
    private static final String BKEY_TITLE = "title";
    private static final String BKEY_BG_COLOR = "bg.color";

    public static final Companion Companion = new Companion();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The no-title feature is requested here, before the returned view becomes the dialog
        // content, because window features cannot be requested after that.
        if(args.containsKey(BKEY_NO_TITLE) && args.getBoolean(BKEY_NO_TITLE)) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Without a "title" argument the R.string.lens text is used as the default title.
        if(!args.containsKey(BKEY_TITLE)){
            getDialog().setTitle(getString(R.string.lens));
        } else {
            getDialog().setTitle(args.getString(BKEY_TITLE));
        }

        Context ctx = getActivity();

        LinearLayout childView = new LinearLayout(ctx);
        if(args.containsKey(BKEY_BG_COLOR)){
            childView.setBackgroundColor(args.getInt(BKEY_BG_COLOR));
        }

        Context context = getContext();
        if (context == null) throw new NullPointerException();
        ZoomPanImageView zpiv = new ZoomPanImageView(context, null);

        if(args.containsKey(BKEY_BITMAP)){
            Bitmap bmp = args.getParcelable(BKEY_BITMAP);
            zpiv.setBitmap(bmp, 1.5f);
            // The view height is four times the bitmap height but never below the R.dimen.dip64
            // size in pixels; e.g. a 10 px high bitmap gives 40 px, which is raised to that
            // dimension if the dimension is larger.
            int height = bmp.getHeight() * 4;
            height = Math.max(height, (int)getResources().getDimension(R.dimen.dip64));

            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            childView.addView(zpiv, llParams);
        }

        return childView;
    }

    /**
     * Companion.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
