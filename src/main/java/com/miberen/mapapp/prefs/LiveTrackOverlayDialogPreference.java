package com.miberen.mapapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.miberen.mapapp.AppContextComponent;
import com.miberen.mapapp.R;
import com.miberen.mapapp.StyleSettings;
import com.miberen.mapapp.TrackArrowOverlay;
import com.miberen.mapapp.TrackLineOverlay;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PrefsUtils;

/**
 * Live track style with a spinner choosing arrows (position 0) or a line (position 1). The choice
 * is stored as a boolean under typeKey, where true means arrows.
 */
public final class LiveTrackOverlayDialogPreference extends StyledDialogPreference implements AdapterView.OnItemSelectedListener {

    public static final Companion companion = new Companion();

    private final String typeKey;

    private AppContextComponent overlay;

    private Spinner typeSpinner;

    /**
     * savedSelection is the stored type. pendingSelection is the spinner choice until the dialog
     * closes. dirty marks a spinner change since the last close.
     */
    private boolean savedSelection;
    private boolean pendingSelection;
    private boolean dirty;

    /**
     * The arrow overlay takes screen density and ignores scale; only the line overlay uses the
     * width value.
     */
    private AppContextComponent createOverlay(int color, float scale, boolean useArrows) {
        Context ctx = getContext();
        Resources res = ctx.getResources();
        if (useArrows) {
            return new TrackArrowOverlay(ctx, color, res.getDisplayMetrics().density, 100);
        } else {
            return new TrackLineOverlay(ctx, color, scale, 100);
        }
    }

    public LiveTrackOverlayDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.pref_track_live_style, StyleSettings.Companion.getLiveTrackWidthKey());
        // The type is stored under a key derived from this preference's own key, so each instance
        // keeps its own choice.
        typeKey = StyleSettings.Companion.buildKey(getKey(), "_type_bc");
    }

    @Override
    public void onColorSelected(int color) {
        // overlay is first created in onAttachedToHierarchy, so this must not run before
        // attachment.
        overlay.onModeChanged(color);
        super.onColorSelected(color);
    }

    /**
     * Over-ride to draw the line to preview selections.
     *
     * @param c      the canvas to draw on.
     * @param width  canvas width.
     * @param height canvas height.
     */
    @Override
    protected void drawLinePreview(Canvas c, int width, int height) {
        // Width is pushed only while the preview shows a line; the arrow overlay has no width to
        // update.
        if (overlay instanceof TrackLineOverlay) {
            overlay.onScaleChanged(getCurrentValue());
        }
        overlay.onModeChanged(getCurrentColor());
        overlay.drawScreen(c);
    }

    /**
     * Called when this preference has been attached to a preference hierarchy.
     * Make sure to update the state of any preferences that depend on this preference.
     *
     * @param preferenceManager the PreferenceManager to which this preference is attached.
     */
    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);

        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        // With nothing stored, the type defaults to arrows.
        pendingSelection = prefs.getBoolean(typeKey, true);
        savedSelection = pendingSelection;

        // Preview overlay built from stored values. It is rebuilt on every spinner change, because
        // the type decides its class.
        overlay = createOverlay(getOriginalColor(), getOriginalValue(), savedSelection);
    }

    /**
     * Rebuilds the preview overlay for the saved type and redraws the swatch.
     */
    private void applySelection() {
        overlay = createOverlay(getOriginalColor(), getOriginalValue(), savedSelection);
        refreshPreview();
    }

    /**
     * Creates the content view for the dialog (if a custom content view is
     * required, override {@link #onCreateDialogView()}).
     *
     * @return The content View for the dialog.
     * @see #setLayoutResource(int)
     */
    @Override
    protected View onCreateDialogView() {
        View v = super.onCreateDialogView();

        typeSpinner = v.findViewById(R.id.sp_type);
        // The position mapping must match onItemSelected, where position 0 means arrows.
        typeSpinner.setSelection(savedSelection ? 0 : 1);
        typeSpinner.setOnItemSelectedListener(this);

        // Width controls are disabled for arrows, which take no width.
        getDialogValueView().setEnabled(!savedSelection);
        getDialogSeekBar().setEnabled(!savedSelection);

        return v;
    }

    /**
     * Called when the dialog is closed.
     *
     * @param positiveResult Whether the positive button was clicked (true), or
     *                       the negative button was clicked or the dialog was canceled (false).
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            if (dirty) {
                try {
                    // The pending choice is copied and written only for a persistent preference.
                    // Otherwise savedSelection keeps its old value.
                    if (isPersistent() && dirty) {

                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        savedSelection = pendingSelection;
                        editor.putBoolean(typeKey, savedSelection);
                        PrefsUtils.commitEditor(editor);
                    }

                    applySelection();
                } catch (NullPointerException e) {
                    AppLog.logException(e);
                }
            }
        } else { // cancel
            // Cancel discards the spinner choice made while the dialog was open.
            pendingSelection = savedSelection;
            applySelection();
        }
        // Reset on every close, so the next dialog starts clean.
        dirty = false;
    }

    /**
     * <p>Callback method to be invoked when an item in this view has been
     * selected. This callback is invoked only when the newly selected
     * position is different from the previously selected position or if
     * there was no selected item.</p>
     * <p/>
     * Impelmenters can call getItemAtPosition(position) if they need to access the
     * data associated with the selected item.
     *
     * @param parent   The AdapterView where the selection happened
     * @param view     The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter
     * @param id       The row id of the item that is selected
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        pendingSelection = position == 0;
        // Recreated rather than updated, since switching type changes the overlay class.
        overlay = createOverlay(getCurrentColor(), getCurrentValue(), pendingSelection);
        getDialogValueView().setEnabled(!pendingSelection);
        getDialogSeekBar().setEnabled(!pendingSelection);

        dirty = true;
        updatePreview();
    }

    /**
     * Callback method to be invoked when the selection disappears from this
     * view. The selection can disappear for instance when touch is activated
     * or when the adapter becomes empty.
     *
     * @param parent The AdapterView that now contains no selected item.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public static final class Companion {

        private Companion() {
        }

    }

}
