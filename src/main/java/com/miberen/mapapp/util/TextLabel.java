package com.miberen.mapapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.miberen.mapapp.util.TextDrawer.HorizontalAlign;
import com.miberen.mapapp.util.TextDrawer.VerticalAlign;

import de.miberen.tilemapview.R;

/**
 * A text label.
 *
 */
public final class TextLabel extends AbstractOverlayItem {

    /**
     * The available shapes available behind the text.
     *
     */
    public enum Shape {
        /**
         * Draw a rectangle behind the text.
         */
        Rect,
        /**
         * Draw a shape with rounded corners.
         */
        RoundedRect,
        /**
         * Draw a circle around the text.
         */
        Circle
    }

    /**
     * Paint for the text itself; getPaint() from the base class draws the background shape.
     */
    private final TextPaint textPaint;
    /**
     * Scratch rectangle for measuring, reused on every text change.
     */
    private final Rect textBounds = new Rect();

    private String text;
    private float halfWidth, halfHeight;

    private Shape shape = Shape.Rect;

    public TextLabel(Context ctx, float textSize, int textColor, int backgroundColor, HorizontalAlign halign, VerticalAlign valign) {
        // The label starts without text, so drawText draws nothing until setText gets a non-null
        // value. The offset is the dp3 dimension.
        this(null, textSize, textColor, backgroundColor, halign, valign, ctx.getResources().getDimension(R.dimen.dp3));
    }

    public TextLabel(String text, float textSize, int textColor, int backgroundColor, HorizontalAlign halign, VerticalAlign valign, float offset) {
        super(backgroundColor, halign, valign, offset);
        TextPaint p = textPaint = new TextPaint();
        p.setColor(textColor);
        p.setAntiAlias(true);
        p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.LEFT);

        updateText(text);
    }

    /**
     * Null is ignored and keeps the current text, and an equal string skips re-measuring. The
     * bounds are the text bounds grown by the offset on every side, e.g. 40×12 with offset 3
     * becomes 46×18 with halfWidth 23.
     */
    private void updateText(String text) {
        if (text != null) {
            if (this.text != null && this.text.equals(text)) {
                return;
            }
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            getBounds().set(textBounds);
            getBounds().inset(-getOffset(), -getOffset());
            halfWidth = getBounds().width() / 2f;
            halfHeight = getBounds().height() / 2f;
            this.text = text;

        }
    }

    @Override
    public void drawText(Canvas c, float x, float y, float rotation) {
        if (text == null) {
            return;
        }

        c.save();

        // getTextBounds gives bounds relative to the baseline origin, so this puts the top-left
        // corner of the bounds at (x, y). Shape and text are then drawn in these local
        // coordinates.
        c.translate(x - getBounds().left, y - getBounds().top);

        switch (getVerticalAlign()) {
            case TOP:
                // x and y are reused as the rotation pivot in local coordinates: the anchored
                // edge or the centre of the bounds.
                y = getBounds().top;
                break;
            case CENTER:
                c.translate(0, -halfHeight);
                y = getBounds().top + halfHeight;
                break;
            case BOTTOM:
                c.translate(0, -getBounds().height());
                y = getBounds().bottom;
                break;
        }

        switch (getHorizontalAlign()) {
            case LEFT:
                x = getBounds().left;
                break;
            case CENTER:
                c.translate(-halfWidth, 0);
                x = getBounds().left + halfWidth;
                break;
            case RIGHT:
                c.translate(-getBounds().width(), 0);
                x = getBounds().right;
                break;
        }
        c.rotate(rotation, x, y);
        // After rotating, the label is moved by getRotation() away from the anchored edge; CENTER
        // gets no shift.
        switch (getVerticalAlign()) {
            case TOP:
                c.translate(0, getRotation());
                break;
            case BOTTOM:
                c.translate(0, -getRotation());
                break;
        }
        switch (getHorizontalAlign()) {
            case LEFT:
                c.translate(getRotation(), 0);
                break;
            case RIGHT:
                c.translate(-getRotation(), 0);
                break;
        }

        switch (shape) {
            case Rect:
                c.drawRect(getBounds(), getPaint());
                break;
            case RoundedRect:
                // Half the shorter side makes the ends fully round.
                float r = Math.min(getBounds().height(), getBounds().width()) / 2f;
                c.drawRoundRect(getBounds(), r, r, getPaint());
                break;
            case Circle:
                // The radius uses the width only, so for labels taller than wide the bounds extend
                // beyond the circle.
                float radius = getBounds().width() / 2f;
                c.drawCircle(getBounds().centerX(), getBounds().centerY(), radius, getPaint());
                break;
        }
        // The baseline at the origin matches the coordinates getTextBounds measured, so the text
        // lines up with the shape.
        c.drawText(text, 0, 0, textPaint);
        c.restore();
    }

    /**
     * Change the horizontal and vertical text alignment.
     *
     * @param hAlign the new horizontal alignment.
     * @param vAlign the new vertical alignment.
     */
    public void setAlignment(HorizontalAlign hAlign, VerticalAlign vAlign) {
        setHorizontalAlign(hAlign);
        setVerticalAlign(vAlign);
    }

    public void setText(String t) {
        updateText(t);
    }

    /**
     * Only the paint changes; the bounds stay as measured for the last text.
     */
    public void setTextSize(float s) {
        textPaint.setTextSize(s);
    }

}
