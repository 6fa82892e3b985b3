/*
 * A dialog preference that edits a line's color and width and shows the result on the swatch and
 * in a live preview. Each value exists twice: a pending copy changed by the dialog (currentValue
 * and getValue) and a committed copy (originalValue and the committed color).
 * onAttachedToHierarchy loads both from shared preferences under keys built from this preference's
 * key. onCreateDialogView wires the palette, the width seek bar and the preview, and loads a
 * cached map tile as the background. onDialogClosed either commits and persists the changed values
 * on OK, or resets the pending ones on cancel.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miberen.mapapp.LayerManager;
import com.miberen.mapapp.R;
import com.miberen.mapapp.StyleSettings;
import com.miberen.mapapp.Tile;
import com.miberen.mapapp.TileProvider;
import com.miberen.mapapp.MercatorProjection;
import com.miberen.mapapp.AppUtils;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.ui.ColorPalettePreference;
import com.miberen.mapapp.ui.ColorPaletteView;
import com.miberen.mapapp.ui.FloatValueSeekBar;
import com.miberen.mapapp.ui.ImageViewWRecycle;
import com.miberen.mapapp.ui.ProgressListener;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PrefsUtils;

import java.io.File;

/**
 * The base class for (color) line styles
 */
public class LineStylePreference extends ColorPalettePreference implements ProgressListener {

    /**
     * One stateless helper, used whenever no map tile is drawn behind the line.
     */
    public static final CheckerboardDrawer Companion = new CheckerboardDrawer();

    /** The line width [SeekBar] */
    protected FloatValueSeekBar dialogSeekBar;
    /**
     * The TextView showing the label for the width of the line
     */
    protected TextView dialogValueView;
    /** The preview [ImageViewWRecycle] */
    private ImageViewWRecycle previewImageView;
    /**
     * The default value for the width of the line.
     */
    private final float defaultWidth;
    /**
     * The original width of the line; set originally from the settings and later when the OK button in the dialog is tapped.
     */
    private float originalValue;
    /**
     * The key to the color value in Preferences
     */
    private final String colorKey;
    /** The key to the width/thickness value in Preference */
    private final String widthKey;
    /**
     * The current thickness of the line
     */
    private float currentValue;

    /**
     * Palette array taken from the custom attribute, or the default palette when the attribute is
     * absent.
     */
    private final int colorPaletteResId;

    /**
     * Canvas over previewBuffer; together they back the image in previewImageView. previewBitmap
     * is the separate decoded map tile drawn underneath.
     */
    private Canvas previewCanvas;
    private Bitmap previewBitmap;
    private Bitmap previewBuffer;
    /** Size of the preview buffer bitmap */
    private int previewWidth;
    private int previewHeight;

    /**
     * The default color value for this line.
     */
    private final int defaultColor;

    /**
     * Used both to stroke the line and to draw the tile bitmap.
     */
    private final Paint linePaint;

    private final Matrix previewMatrix = new Matrix();

    /**
     * Distance from the edges at which the preview line starts and ends.
     */
    private final float pathInset;

    /** A MercatorProjection instance to get a "real map like" preview. */
    private final MercatorProjection tileProjection = new MercatorProjection();

    /** The label for the line width seekbar */
    private String seekBarLabel = "";

    /** A flag that is set whenever the color changes. */
    private boolean colorChanged;
    /** A flag that is set whenever the width changes. */
    private boolean widthChanged;

    /**
     * Created once and reset on each draw rather than reallocated.
     */
    private Path linePath;

    private final int layoutResId;

    /**
     * Width shown in the dialog, which may not be saved yet.
     */
    protected final float getCurrentValue() {
        return currentValue;
    }

    /**
     * Width last loaded from or saved to the preferences.
     */
    protected final float getOriginalValue() {
        return originalValue;
    }

    /**
     * The color picked in the dialog, committed on OK.
     */
    protected final int getCurrentColor() {
        return getValue();
    }

    /**
     * The committed color.
     */
    protected final int getOriginalColor() {
        return getCommittedColor();
    }

    /**
     * Called after OK changed the color or the width: the swatch shows the new style.
     */
    protected void onValuesChanged() {
        refreshPreview();
    }

    public LineStylePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.pref_line_style);
    }

    /**
     * Construct a LineStylePreference.
     *
     * @param layoutResId the resource-Id of the layout that should be used. The default is R.layout.pref_line_style.
     */
    protected LineStylePreference(Context context, AttributeSet attrs, int layoutResId) {
        // getKey() is only meaningful after the super constructor has read the key from attrs, so
        // the derived keys must be built after it.
        super(context, attrs);
        this.layoutResId = layoutResId;
        linePaint = new Paint();
        final Resources res = context.getResources();
        colorKey = StyleSettings.Companion.buildKey(getKey(), "_color");
        widthKey = StyleSettings.Companion.buildKey(getKey(), "_width");

        linePaint.setAntiAlias(true);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        // The miter value comes from a 3dp dimension.
        linePaint.setStrokeMiter(res.getDimension(R.dimen.dp3));
        linePaint.setStyle(Paint.Style.STROKE);

        pathInset = res.getDimension(R.dimen.dip8);

        // Each styling attribute is read from the custom namespace; when an attribute is absent,
        // the resource id after it is used.
        colorPaletteResId = attrs.getAttributeResourceValue("http://miberen.com", "colorpalette", R.array.colorpalette_default);
        defaultColor = ContextCompat.getColor(context, attrs.getAttributeResourceValue("http://miberen.com", "defaultValueColor", R.color.track_blue));
        defaultWidth = res.getDimension(attrs.getAttributeResourceValue("http://miberen.com", "defaultValueWidth", R.dimen.dip1));

        // -1 marks a missing label attribute, and the label then stays empty.
        int sblResId = attrs.getAttributeResourceValue("http://miberen.com", "seekBarLabel", -1);
        if (sblResId != -1) {
            seekBarLabel = (new StringBuilder(context.getString(sblResId))).toString();
        }
    }

    @Override
    protected void drawSwatch() {
        // The swatch bitmap is created lazily. It is always drawn over the checkerboard, never
        // over a map tile.
        if (getBitmap() == null) {
            createBitmap();
        }
        drawPreview(getCanvas(), getBitmapWidth(), getBitmapHeight(), false);
    }

    private void onSeekChanged(SeekBar seekBar, float value, boolean fromUser) {
        // Values reported with fromUser false leave the pending width and the changed flag
        // untouched.
        if (fromUser) {
            currentValue = value;
            widthChanged = true;
            applyWidth(currentValue);
            updatePreview();
        }
    }

    private void applyWidth(float value) {
    }

    /**
     * Finds the tile under the last map position and zoom stored in the default preferences, where
     * lon and lat are kept as micro-degree ints. With nothing stored, lon, lat and zoom fall back
     * to 0 and the layer id to -1. A tile size of 256 is used when no tile provider is found. Only
     * a tile file that already exists on disk is decoded; otherwise null is returned and the
     * preview falls back to the checkerboard.
     */
    private Bitmap loadPreviewBitmap() {
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int lon = prefs.getInt("map.lon", 0);
        int lat = prefs.getInt("map.lat", 0);
        int zoom = prefs.getInt("map.zoom", 0);

        long layerID = prefs.getLong("map.layer.id", -1);
        LayerManager layerManager = LayerManager.Companion.getInstance(context);

        TileProvider tcInfo = layerManager.findTileCacheInfo(getContext(), layerID, true, null);

        long tileX = tileProjection.lonToTileX(AGeoPoint.microToDegree(lon), zoom, tcInfo != null ? tcInfo.getTileSize() : 256);
        long tileY = tileProjection.latToTileYClamped(AGeoPoint.microToDegree(lat), zoom, tcInfo != null ? tcInfo.getTileSize() : 256);
        Tile tile = new Tile(tcInfo, (int)tileX, (int)tileY, zoom);
        File f = tile.findExistingFile(AppUtils.getAppRootDir(context));
        if (f != null && f.exists()) {
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        }
        return null;
    }


    @Override
    public void onColorSelected(int color) {
        super.onColorSelected(color);

        // Only the pending color changes here; the committed one is set on OK in onDialogClosed.
        setValue(color);
        colorChanged = true;
        updatePreview();
    }

    protected final TextView getDialogValueView() {
        return dialogValueView;
    }

    protected final FloatValueSeekBar getDialogSeekBar() {
        return dialogSeekBar;
    }

    /**
     * Draws a three-segment zigzag with the pending width and color. Example: width 200, height
     * 100, inset 8 gives bend = 25 and points (8,92), (75,25), (125,75), (192,8). The line runs
     * from near the bottom-left, up-left of the center, down-right of the center, then to near the
     * top-right.
     */
    protected void drawLinePreview(Canvas c, int width, int height) {
        if (linePath == null) {
            linePath = new Path();
        } else {
            linePath.reset();
        }

        float leftIndentation, rightIndentation, topHeight, bottomHeight;

        leftIndentation = rightIndentation = pathInset;

        bottomHeight = pathInset;
        topHeight = height - pathInset;

        float midX, midY;
        midX = width / 2f;
        midY = height / 2f;

        linePaint.setStrokeWidth(currentValue);
        linePaint.setColor(getValue());
        float bend = Math.min(width, height) / 4f;
        linePath.moveTo(leftIndentation, topHeight);
        linePath.lineTo(midX - bend, midY - bend);
        linePath.lineTo(midX + bend, midY + bend);
        linePath.lineTo(width - rightIndentation, bottomHeight);
        c.drawPath(linePath, linePaint);
    }

    /**
     * With a tile, it is scaled up uniformly from the top-left only when it is narrower than the
     * target, never scaled down. For example, a target width of 512 and a tile width of 256 give
     * scale 2. Without a tile, a checkerboard with 16-pixel fields is drawn. The line is always
     * drawn last, on top.
     */
    protected final void drawPreview(Canvas c, int width, int height, boolean useBGMap) {

        if (useBGMap && previewBitmap != null) {
            previewMatrix.reset();
            float scale = 1f;
            if (width > previewBitmap.getWidth()) {
                scale = (float)width / (float)previewBitmap.getWidth();
            }
            previewMatrix.setScale(scale, scale);
            c.drawBitmap(previewBitmap, previewMatrix, linePaint);
        } else {
            // Checker Board
            Companion.drawCheckerboard(c, width, height, Color.DKGRAY, 0xFFBBBBBB, 16);
        }

        // The line on top.
        drawLinePreview(c, width, height);
    }

    @Override
    public void onProgress(int progress, int max) {
        // Each progress report from the preview view redraws the preview.
        updatePreview();
    }

    /**
     * The preview view recycles its bitmap on detach, so it is drawn again when the view returns.
     */
    @Override
    public void onStart() {
        updatePreview();
    }

    @Override
    public void onFinish() {
    }

    /**
     * Width range is 1dp to 16dp in steps of 1; subclasses may override to change it.
     */
    protected void initSeekBar(FloatValueSeekBar fvSeekBar) {
        Context context = getContext();
        Resources res = context.getResources();
        fvSeekBar.setRange(res.getDimension(R.dimen.dp1), res.getDimension(R.dimen.dp16), 1f);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        // Reads the committed color and width, then sets the pending copies equal to them, so an
        // unchanged dialog starts from the saved values.
        super.onAttachedToHierarchy(preferenceManager);
        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        setCommittedColor(prefs.getInt(colorKey, defaultColor));
        setValue(getCommittedColor());
        currentValue = prefs.getFloat(widthKey, defaultWidth);
        originalValue = currentValue;
    }

    @Override
    protected View onCreateDialogView() {
        Context ctx = getContext();

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(layoutResId, null);

        ColorPaletteView cpView = view.findViewById(R.id.color_palette_view);

        if (colorPaletteResId != -1) {
            cpView.setColorPalette(colorPaletteResId);
        }
        setupPalette(cpView);

        previewImageView = view.findViewById(R.id.iv_preview);
        // The preview view calls back into this ProgressListener, whose onStart redraws the
        // preview.
        previewImageView.setOnAttachedToWindowListener(this);

        // Set up the TextView informing the user about the line width
        dialogValueView = view.findViewById(R.id.tv_line_width);
        dialogValueView.setText(seekBarLabel);
        applyWidth(originalValue);

        dialogSeekBar = view.findViewById(R.id.sb_line_width);

        initSeekBar(dialogSeekBar);
        // The seek bar starts at the committed width, which matches the pending width here because
        // cancel resets it and OK commits it.
        dialogSeekBar.setFloatProgress(originalValue);
        dialogSeekBar.setOnFloatSeekBarChangeListener(new FloatValueSeekBar.FloatSeekBarListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, float value, boolean fromUser) {
                onSeekChanged(seekBar, value, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Loaded each time the dialog view is built; recycled in onDismiss.
        previewBitmap = loadPreviewBitmap();

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // On OK with changes, only the values that changed are committed and, if the preference is
        // persistent, written. A NullPointerException during this is logged, and the flags are
        // still cleared below. On cancel, the pending color and width are reset to the committed
        // ones.
        if (positiveResult) {
            if (colorChanged || widthChanged) {
                try {
                    if (colorChanged) {
                        setCommittedColor(getValue());
                    }
                    if (widthChanged) {
                        originalValue = currentValue;
                    }
                    if (isPersistent()) {
                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        if (colorChanged) {
                            editor.putInt(colorKey, getCommittedColor());
                        }
                        if (widthChanged) {
                            editor.putFloat(widthKey, originalValue);
                        }
                        PrefsUtils.apply(editor);
                    }

                    onValuesChanged();
                } catch (NullPointerException ex) {
                    AppLog.logException(ex);
                }


            }
        } else {
            setValue(getCommittedColor());
            currentValue = originalValue;
        }

        // Cleared on every path so the next dialog session starts with no pending changes.
        colorChanged = widthChanged = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
    }

    protected final void updatePreview() {
        // Before layout the view reports zero size, and a zero-sized bitmap cannot be created, so
        // drawing waits until it is measured.
        if (previewImageView.getWidth() == 0 || previewImageView.getHeight() == 0) {
            return;
        }

        // The buffer is sized to the view when created, and rebuilt when the view has recycled it
        // after a detach.
        if (previewBuffer == null || previewBuffer.isRecycled()) {
            previewWidth = previewImageView.getWidth();
            previewHeight = previewImageView.getHeight();
            previewBuffer = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            previewCanvas = new Canvas(previewBuffer);
            previewImageView.setImageBitmap(previewBuffer);
        }
        // Unlike the swatch, the dialog preview uses the map tile as its background when one was
        // found.
        drawPreview(previewCanvas, previewWidth, previewHeight, true);
        previewImageView.invalidate();
    }

    /**
     * Helper used to draw a checker board pattern.
     */
    public static final class CheckerboardDrawer {
        private CheckerboardDrawer() {
        }

        /**
         * Fills the whole area with bgColor, then paints fgColor fields where the column index
         * plus the row's start parity is even. Even rows start painting at column 0 and odd rows
         * at column 1. rows counts fields across the width and cols down the height, each rounded
         * up by one. For example, w = 100 with fieldSize 16 gives 7 fields, the last one partly
         * outside the area.
         */
        public final void drawCheckerboard(Canvas canvas, int w, int h, int bgColor, int fgColor, int fieldSize) {

            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(bgColor);

            canvas.drawRect(0, 0, w, h, p);
            int fs = fieldSize;
            int rows = (int) (w / (float) fs) + 1;
            int cols = (int) (h / (float) fs) + 1;

            p.setColor(fgColor);

            for (int y = 0, toggle = 0; y < cols; y++, toggle = (y % 2 == 0) ? 0 : 1) {
                for (int x = 0, t = toggle; x < rows; x++, t++) {
                    if (t % 2 == 0) {
                        canvas.drawRect(x * fieldSize, y * fieldSize, (x * fieldSize) + fs, (y * fieldSize) + fs, p);
                    }
                }
            }
        }
    }
}
