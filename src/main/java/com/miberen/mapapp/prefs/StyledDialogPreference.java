package com.miberen.mapapp.prefs;

import android.content.Context;
import android.util.AttributeSet;

import com.miberen.mapapp.R;
import com.miberen.mapapp.StyleSettings;
import com.miberen.mapapp.ui.FloatValueSeekBar;

/**
 * Style preference whose seek bar range comes from the style default stored under defaultKey.
 */
public class StyledDialogPreference extends LineStylePreference {

    private final String defaultKey;

    /**
     * Constructor for the line style preference.
     *
     * @param context the context.
     * @param attrs   the attributes.
     * @param defKey  keys for style defaults
     */
    protected StyledDialogPreference(Context context, AttributeSet attrs, String defKey) {
        super(context, attrs);
        defaultKey = defKey;
    }

    protected StyledDialogPreference(Context context, AttributeSet attrs, int layout, String defKey) {
        super(context, attrs, layout);
        defaultKey = defKey;
    }

    /**
     * Initialize the seek bar. <br/>
     * Over-ride to provide your implementation.
     *
     * @param fvSeekBar param to be initialized.
     */
    @Override
    protected void initSeekBar(FloatValueSeekBar fvSeekBar) {
        StyleSettings styleSettings = StyleSettings.Companion.getInstance(getContext());
        Object odef = styleSettings.getDefault(defaultKey);
        // The range is set only when the default is a Float; otherwise the seek bar keeps its
        // existing range. The minimum is one dp in pixels, the maximum three times the default,
        // the step 1. A default of 4 gives a maximum of 12.
        if (odef != null && odef instanceof Float) {
            fvSeekBar.setRange(getContext().getResources().getDimension(R.dimen.dp1), ((Float) odef) * 3, 1f);
        }
    }
}
