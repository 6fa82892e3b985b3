package com.miberen.mapapp.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Abstract implementation that shares common values and methods used when implementing
 * the {@link TextDrawer} interface.
 *
 */
public abstract class AbstractOverlayItem implements TextDrawer {

    /**
     * getBounds hands out this same instance without copying it. Changes made through it alter the
     * item's bounds.
     */
    private RectF bounds = new RectF();

    private final Paint paint;

    private HorizontalAlign horizontalAlign = HorizontalAlign.LEFT;
    private VerticalAlign verticalAlign = VerticalAlign.BOTTOM;

    private final float offset;

    private float rotation;

    /**
     * Create the abstract implementation with the needed values and settings.
     *
     * @param textColor   The color the text should be painted with.
     * @param halign      The horizontal alignment for the text.
     * @param valign      The vertical alignment for the text.
     * @param offset      The offset.
     */
    public AbstractOverlayItem(int textColor, HorizontalAlign halign, VerticalAlign valign, float offset) {
        // The offset is fixed after construction. The given alignments replace the LEFT/BOTTOM
        // defaults, and null is stored as is.
        this.offset = offset;

        paint = new Paint();
        // Anti-aliasing smooths glyph edges, and FILL draws solid text in textColor.
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);

        horizontalAlign = halign;
        verticalAlign = valign;
    }

    /**
     * Get the <code>Paint</code> instance.
     *
     * @return The instance of the Paint
     */
    public final Paint getPaint() {
        // Every draw uses this single Paint, so changing it through this getter affects all later
        // drawing of the item.
        return paint;
    }

    /**
     * Set the rotation for the text.
     *
     * @param angle The angle for the text rotation.
     */
    @Override
    public void setRotation(float angle) {
        // The rotation is only stored here. Nothing in this class applies it; it is read back
        // through getRotation.
        this.rotation = angle;
    }

    /**
     * Draw the text to the given coordinate.
     *
     * @param c A canvas.
     * @param x The x position.
     * @param y The y position.
     */
    @Override
    public void draw(Canvas c, float x, float y) {
        // draw and drawAt both end in drawText with 0 as the last argument.
        drawText(c, x, y, 0);
    }

    /**
     * Draw the text to the given point.
     *
     * @param c  A canvas.
     * @param tp A point representing a position where to draw the text.
     */
    @Override
    public void drawAt(Canvas c, PointF tp) {
        draw(c, tp.x, tp.y);
    }

    /**
     * Set the horizontal alignment of the text.
     *
     * @param hAlign The horizontal alignment.
     */
    @Override
    public void setHorizontalAlign(HorizontalAlign hAlign) {
        this.horizontalAlign = hAlign;
    }

    /**
     * Set the vertical alignment of the text.
     *
     * @param vAlign The vertical alignment.
     */
    @Override
    public void setVerticalAlign(VerticalAlign vAlign) {
        this.verticalAlign = vAlign;
    }

    /**
     * @return The rotation of the item that is currently set.
     */
    public final float getRotation() {
        return rotation;
    }

    /**
     * Get the bounds rectangle of this item.
     *
     * @return The <code>RectF</code> used as bounds.
     */
    protected final RectF getBounds() {
        return bounds;
    }

    /**
     * @return The currently set <code>HorizontalAlign</code>.
     */
    public final HorizontalAlign getHorizontalAlign() {
        return horizontalAlign;
    }

    /**
     * @return The currently set <code>VerticalAlign</code>.
     */
    public final VerticalAlign getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * Get the offset.
     *
     * @return The offset.
     */
    public final float getOffset() {
        return offset;
    }

    /**
     * Draws unrotated at the given position, like draw.
     */
    public void drawText(Canvas c, float x, float y) {
        draw(c, x, y);
    }

    /**
     * The labels keep their distance from the anchor point in the rotation property (see
     * TextLabel.drawText); these are its names as a margin.
     */
    public final float getMargin() {
        return rotation;
    }

    public void setMargin(float margin) {
        setRotation(margin);
    }
}
