/*
 * A custom view that draws a palette of colors as a grid of square cells, lets the user pick one
 * by tapping, and reports the pick to a listener. The grid has three columns when the view is
 * taller than wide and three rows otherwise. onMeasure picks a size, onSizeChanged fixes the grid
 * shape, cell size and centering offsets, and onDraw and onTouchEvent both rely on those values. A
 * selection made before the first size change is held until layout. The selected cell survives
 * instance-state saving, with its row and column swapped if the orientation has changed.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

public final class ColorPaletteView extends View {

    public static final Companion companion = new Companion();

    public interface ColorSelectListener {

        void onColorSelected(int color);
    }

    /**
     * Palette entries in the order the resource gives them; set from the attribute or from
     * setColorPalette.
     */
    private int[] colors;

    private ColorSelectListener listener;

    private final float gap;

    /**
     * Set in onSizeChanged: cellSize is the side of one square cell, and offsetX/offsetY center
     * the grid in the view.
     */
    private float viewWidth, viewHeight, cellSize, offsetX, offsetY;

    /**
     * columns and rows stay zero until the first size change, which is how
     * setSelectedColorFromIndex tells that layout has not happened yet; the selected pair is -1
     * when nothing is selected.
     */
    private int columns, rows, selectedColumn, selectedRow;

    private final Paint fillPaint;
    private final Paint strokePaint;
    private final RectF cellRect;

    /**
     * Palette index requested before layout, applied and cleared in onSizeChanged; -1 means none.
     */
    private int pendingIndex;

    private int orientation; //0 = portrait, 1 = landscape

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        // Outline paint used only to frame the selected cell in onDraw.
        strokePaint.setColor(Color.parseColor("#CCFFFFFF"));
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.dip3));

        gap = getResources().getDimension(R.dimen.dp9);
        selectedColumn = selectedRow = pendingIndex = -1;

        cellRect = new RectF();

        if (attrs != null) {
            loadPalette(attrs);
        }

    }

    /**
     * Maps a grid cell to a palette index: row-major in portrait (col + row * 3) and column-major
     * in landscape (row + col * 3), so the fixed dimension of 3 is the stride either way;
     * out-of-range cells give -1.
     */
    private int colorAt(int row, int col) {
        int idx = orientation == 0 ? col + row * 3 : row + col * 3;
        if (0 <= idx && idx < colors.length) {
            return colors[idx];
        }
        return -1;
    }

    /**
     * Reads a palette array reference from the "colorpalette" attribute, falling back to the
     * default array; any failure is only logged, so colors keeps its previous value.
     */
    @SuppressWarnings("ConstantConditions")
    private void loadPalette(AttributeSet attrs) {
        try {
            int colorAttrRes = attrs.getAttributeResourceValue(
                    "http://palette.example", "colorpalette", R.array.colorpalette_default);
            colors = getResources().getIntArray(colorAttrRes);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Only replaces the array; columns and rows are recomputed on the next size change.
     */
    public void setColorPalette(int resId) {
        colors = getResources().getIntArray(resId);
    }

    public void setColorSelectListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Linear search for the first matching entry; an unknown color passes -1, which leaves any
     * current selection unchanged once laid out.
     */
    public void setSelectedColor(int color) {
        int idx = -1;
        for (int i = 0, max = colors.length; i < max; i++) {
            if (colors[i] == color) {
                idx = i;
                break;
            }
        }

        setSelectedColorFromIndex(idx);
    }

    /**
     * Converts an index to a cell with the same mapping colorAt uses. For example, with 12 colors
     * in landscape (rows 3, columns 4), index 7 gives column 7 / 3 = 2 and row 7 % 3 = 1, and
     * colorAt(1, 2) = 1 + 2 * 3 = 7.
     */
    private void setSelectedColorFromIndex(int idx) {
        if (columns == 0 || rows == 0) {
            pendingIndex = idx;
            return;
        }

        if (idx == -1) {
            return;
        }

        if (orientation == 0) {
            selectedColumn = Math.min(idx % columns, columns - 1);
            selectedRow = Math.min(idx / columns, rows - 1);
        } else {
            selectedColumn = Math.min(idx / rows, columns - 1);
            selectedRow = Math.min(idx % rows, rows - 1);
        }
        postInvalidate();
    }

    public int getSelectedColor() {
        return selectedColumn != -1 && selectedRow != -1 ? colorAt(selectedRow, selectedColumn) : -1;
    }

    @Override
    protected void onDraw(Canvas c) {
        int col = 0;
        int row = 0;
        for (int ignored : colors) {
            float xOffset = offsetX + cellSize * col + col * gap;
            float yOffset = offsetY + cellSize * row + row * gap;
            cellRect.left = xOffset;
            cellRect.top = yOffset;
            cellRect.right = cellRect.left + cellSize;
            cellRect.bottom = cellRect.top + cellSize;

            fillPaint.setColor(colorAt(row, col));
            c.drawRect(cellRect, fillPaint);

            if (selectedColumn == col && selectedRow == row) {
                c.drawRect(cellRect, strokePaint);
            }

            col++;
            if (col >= columns) {
                row++;
                col = 0;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Orientation is guessed from the measure spec sizes here, while onSizeChanged decides it
        // again from the final size.
        boolean landscape = wSize > hSize;

        int cols, rows;
        if (landscape) {
            cols = colors.length / 3;
            rows = 3;
        } else {
            cols = 3;
            rows = colors.length / 3;
        }

        // With a fixed width, the height fits the cells to that width; if the result is not below
        // the allowed height, super.onMeasure decides. For example, width 300, gap 10 and 3
        // columns give cells of (300 - 50) / 3 = 83.3, and 4 rows need 83.3 * 4 + 40 = 373 pixels.
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.AT_MOST) {
            float idealCellSize = ((float) wSize - (cols + 2) * gap) / cols;
            float desiredHeight = idealCellSize * rows + rows * gap;
            if (desiredHeight < hSize) {
                setMeasuredDimension(wSize, (int) desiredHeight);
                return;
            }
        } else if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST) {
            // Compares the aspect ratios and sizes the view by the dimension that limits it,
            // taking three quarters of that dimension's allowance.
            if (cols * wSize > rows * hSize) {
                int boundWidth = (int) (wSize * 0.75f);
                float idealCellSize = (boundWidth - (cols + 2) * gap) / cols;
                float desiredHeight = idealCellSize * rows + rows * gap;
                setMeasuredDimension(boundWidth, (int) desiredHeight);
            } else {
                int boundHeight = (int) (hSize * 0.75f);
                float idealCellSize = (boundHeight - (rows + 2) * gap) / rows;
                float desiredWidth = idealCellSize * cols + cols * gap;
                setMeasuredDimension((int) desiredWidth, boundHeight);
            }
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState st = (SavedState) state;
        super.onRestoreInstanceState(st.getSuperState());

        // Nothing was selected when saved, so there is no selection to restore.
        if (st.getColumn() == -1 || st.getRow() == -1) {
            return;
        }

        if (orientation == st.getOrientation()) {
            selectedColumn = st.getColumn();
            selectedRow = st.getRow();
        } else {
            selectedColumn = st.getRow();
            selectedRow = st.getColumn();
        }

        if (listener != null) {
            int color = getSelectedColor();
            //noinspection ConstantConditions
            listener.onColorSelected(color);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // State is saved only when a cell is selected; otherwise the plain superclass state is
        // returned.
        if (selectedColumn != -1 && selectedRow != -1) {
            SavedState st = new SavedState(superState);
            st.setColumn(selectedColumn);
            st.setRow(selectedRow);
            st.orientation = orientation;
            return st;
        }
        return superState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        orientation = w > h ? 1 : 0;
        if (orientation == 0) {
            columns = 3;
            //noinspection ConstantConditions
            rows = colors.length / columns;
        } else {
            rows = 3;
            //noinspection ConstantConditions
            columns = colors.length / rows;
        }

        // The cell is the largest square that fits both ways, with gap space for each cell plus
        // two more. For example, 300x500 with gap 10 and 12 colors gives min((300 - 50) / 3, (500
        // - 60) / 4) = 83.3, then offsetX = (300 - 280) / 2 = 10.
        float cellWidth = (viewWidth - (columns + 2) * gap) / columns;
        float cellHeight = (viewHeight - (rows + 2) * gap) / rows;
        cellSize = Math.min(cellWidth, cellHeight);

        float remainingWidth = viewWidth - (cellSize * columns + columns * gap);
        offsetX = remainingWidth / 2;

        float remainingHeight = viewHeight - (cellSize * rows + rows * gap);
        offsetY = remainingHeight / 2;

        if (pendingIndex != -1) {
            // The field is cleared before the call so the now-nonzero grid applies the index
            // instead of storing it again.
            int idx = pendingIndex;
            pendingIndex = -1;
            setSelectedColorFromIndex(idx);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so that the ACTION_UP of the gesture reaches this view; only
        // that event selects.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        // Each cell plus its trailing gap is one stride, so a tap in a gap counts as the cell
        // before it. For example, x = 110 with offsetX 10 and stride 93.3 gives column 1; the int
        // cast truncates toward zero.
        int colSelected = (int) ((event.getX() - offsetX) / (cellSize + gap));
        int rowSelected = (int) ((event.getY() - offsetY) / (cellSize + gap));

        int color = colorAt(rowSelected, colSelected);
        int idx = orientation == 0 ? colSelected + rowSelected * 3 : rowSelected + colSelected * 3;
        // The index check rejects cells past the end of a palette that does not fill the grid.
        if (colSelected < columns && rowSelected < rows && 0 <= idx && idx < colors.length) {
            selectedColumn = colSelected;
            selectedRow = rowSelected;
            invalidate();
            if (listener != null) {
                //noinspection ConstantConditions
                listener.onColorSelected(color);
            }
        }
        return true;
    }

    private static final class SavedState extends BaseSavedState {
        public static final SavedStateCompanion companion = new SavedStateCompanion();
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private int column = -1;
        private int row = -1;
        private int orientation = -1;

        /**
         * Reads the fields in the same order writeToParcel writes them after the superclass state.
         */
        private SavedState(Parcel src) {
            super(src);
            column = src.readInt();
            row = src.readInt();
            orientation = src.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        int getColumn() {
            return column;
        }

        void setColumn(int column) {
            this.column = column;
        }

        int getRow() {
            return row;
        }

        void setRow(int row) {
            this.row = row;
        }

        int getOrientation() {
            return orientation;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(column);
            dest.writeInt(row);
            dest.writeInt(orientation);
        }

        /**
         * Empty holder with a private constructor; it carries no state.
         */
        public static final class SavedStateCompanion {
            private SavedStateCompanion() {
            }
        }
    }

    /**
     * Empty holder with a private constructor, reachable only through the static companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }


}
