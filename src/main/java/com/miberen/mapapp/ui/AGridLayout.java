/*
 * Arranges its children in a fixed grid of rows by cols equal cells. onMeasure works out the cell
 * size from the space available and stores both the exact and the floored size in fields. It then
 * measures each child to exactly the cells it spans. onLayout reuses the floored sizes to place
 * each child at the column and row in its ItemLayoutParams. Lookups by position go by child order
 * instead, so index i maps to column i % cols and row i / cols. An optional gesture detector sees
 * touch events before the children do.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miberen.mapapp.R;

/**
 * A layout with fixed number of rows and columns where each row/col has the same
 * width/height independent on the number of items in a row/col.
 */
public class AGridLayout extends ViewGroup {

    private int rows = 2;
    private int cols = 2;
    /**
     * Exact cell width from the last measure; the floored copy below is what children are measured
     * and placed with.
     */
    private float itemWidth;
    private float itemHeight;
    private int itemWidthRounded;
    private int itemHeightRounded;

    private static final boolean distributeEven = false;

    private GestureDetector gestureDetector;

    @Keep
    public AGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Keep
    public AGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AGridLayout, defStyle, 0);
        // Both counts default to 1 when the attribute is absent; they act as divisors in measuring
        // and index mapping.
        rows = a.getInt(R.styleable.AGridLayout_rows, 1);
        cols = a.getInt(R.styleable.AGridLayout_cols, 1);
        a.recycle();
    }

    /**
     * Index helpers assume row-major child order, e.g. with 3 columns index 7 is column 1, row 2.
     */
    private int getColumn(int index) {
        return index % cols;
    }

    private int getIndex(int col, int row) {
        return row * cols + col;
    }

    private int getRow(int index) {
        return index / cols;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children added with other params are converted through
        // generateLayoutParams(LayoutParams), which puts them at column 0, row 0 with span 1.
        return p instanceof ItemLayoutParams;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A consumed gesture stops the event here, so children never receive it.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected ItemLayoutParams generateDefaultLayoutParams() {
        return new ItemLayoutParams(0, 0);
    }

    @Override
    public ItemLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ItemLayoutParams(getContext(), attrs);
    }

    @Override
    protected ItemLayoutParams generateLayoutParams(LayoutParams p) {
        return new ItemLayoutParams(p);
    }

    public float getColWidth() {
        return itemWidth;
    }

    public int getCols() {
        return cols;
    }

    public float getRowHeight() {
        return itemHeight;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Resolves by child order, not by the col and row stored in each child's params; returns null
     * past the last child.
     */
    public View getView(int col, int row) {
        int index = getIndex(col, row);
        if (index < getChildCount()) return getChildAt(index);
        else return null;
    }

    /**
     * getHitRect gives bounds in this layout's coordinates, so x and y must be relative to this
     * view; the first match in child order wins where children overlap.
     */
    public View getViewAtScreenLocation(int x, int y) {
        Rect hitRect = new Rect();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.getHitRect(hitRect);
            if (hitRect.contains(x, y)) return child;
        }
        return null;
    }

    /**
     * position must hold at least two slots; it is written only when the view is a child, and a
     * false result leaves it untouched.
     */
    public boolean getViewPosition(View view, int[] position) {
        if (view == null) return false;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (view.equals(getChildAt(i))) {
                position[0] = getColumn(i);
                position[1] = getRow(i);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ItemLayoutParams lp = (ItemLayoutParams) child.getLayoutParams();

            int left = lp.col * itemWidthRounded + lp.leftMargin;
            int top = lp.row * itemHeightRounded + lp.topMargin;
            // items in the last column/row are stretched to the layout's edge
            int right = (lp.col < (cols - 1) ? left + itemWidthRounded * lp.colSpan - lp.leftMargin : getWidth()) - lp.rightMargin;
            int bottom = (lp.row < (rows - 1) ? top + itemHeightRounded * lp.rowSpan - lp.topMargin : getHeight()) - lp.bottomMargin;
            child.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        int layoutWidth = widthSize - widthPadding;
        int layoutHeight = heightSize - heightPadding;

        int width;
        int height;

        // Both sides would otherwise have no size to derive a square from.
        if ((widthMode == MeasureSpec.UNSPECIFIED) && (heightMode == MeasureSpec.UNSPECIFIED)) {
            throw new IllegalArgumentException("Layout must be constrained on at least one axis");
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            // The layout is constrained only by the height, so it is measured
            // as a square with the available height as side.
            width = layoutHeight;
            height = layoutHeight;
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            // The layout is constrained only by the width, so it is measured
            // as a square with the available width as side.
            width = layoutWidth;
            height = layoutWidth;
        } else {
            // Both axes are constrained; the smaller side is used.
            width = layoutWidth;
            height = layoutHeight;

            // Example: 480 available wide and 800 high gives a 480 by 480 square.
            if (width >= height) width = height;
            height = width;
        }

        // Unrounded cell size, as returned by getColWidth and getRowHeight. An exact axis is
        // filled inside its padding; any other axis takes the square's side.
        itemWidth = ((float) (widthMode == MeasureSpec.EXACTLY ? layoutWidth : width)) / cols;
        itemHeight = ((float) (heightMode == MeasureSpec.EXACTLY ? layoutHeight : height)) / rows;

        itemWidthRounded = (int) Math.floor(itemWidth);
        itemHeightRounded = (int) Math.floor(itemHeight);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            ItemLayoutParams lp = (ItemLayoutParams) child.getLayoutParams();
            // Each child gets exactly its spanned floored cells, so any fraction lost to flooring
            // is not part of its measured size.
            measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(itemWidthRounded * lp.colSpan, MeasureSpec.EXACTLY), 0, MeasureSpec.makeMeasureSpec(itemHeightRounded * lp.rowSpan, MeasureSpec.EXACTLY), 0);
        }

        // An exact axis reports the parent's size; any other reports the square side plus padding.
        setMeasuredDimension(
                widthMode == MeasureSpec.EXACTLY ? widthSize : width + getPaddingLeft() + getPaddingRight(),
                heightMode == MeasureSpec.EXACTLY ? heightSize : height + getPaddingTop() + getPaddingBottom());
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setCols(int cols) {
        // Zero would cause division by zero in index mapping and cell sizing; the new count
        // applies from the next measure.
        if (cols < 1) {
            throw new IllegalArgumentException("Column count must be greater 0!");
        }
        this.cols = cols;
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    public void setRows(int rows) {
        if (rows < 1) {
            throw new IllegalArgumentException("Row count must be greater 0!");
        }
        this.rows = rows;
    }

    public static class ItemLayoutParams extends MarginLayoutParams {

        /**
         * Grid position read by onLayout; span multiplies the floored cell size, and spans from
         * XML or copied params are always 1.
         */
        private int col;
        private int row;
        private int colSpan;
        private int rowSpan;

        public ItemLayoutParams(int col, int row) {
            this(col, row, 1, 1);
        }

        public ItemLayoutParams(int col, int row, int colSpan, int rowSpan) {
            super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.col = col;
            this.row = row;
            this.colSpan = colSpan;
            this.rowSpan = rowSpan;
        }

        public ItemLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AGridLayout_Item);
            col = a.getInt(R.styleable.AGridLayout_Item_col, 0);
            row = a.getInt(R.styleable.AGridLayout_Item_row, 0);
            colSpan = 1;
            rowSpan = 1;
            a.recycle();
        }

        public ItemLayoutParams(LayoutParams source) {
            super(source);
            colSpan = 1;
            rowSpan = 1;
        }

    }

}
