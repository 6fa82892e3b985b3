/*
 * Draws a rounded frame around a vertical LinearLayout's children, with a gap in the top edge that
 * holds one line of text. setLabel and setPaintText cache the text's size. onDrawForeground places
 * the frame path and the text from that cached size, the padding and the two insets, so the gap
 * matches the most recently measured label.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.miberen.mapapp.R;

/**
 * A vertical layout that draws a frame around its children with a label set into the top edge.
 */
public final class CalloutLabelView extends LinearLayout {

    private final Paint strokePaint;
    private TextPaint paintText;
    private String label = "";

    private float textWidth, textHalfHeight;

    private final Path path;
    private final float leftInset, rightInset;

    public CalloutLabelView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        strokePaint = new Paint();
        // In the layout editor preview, fixed pixel sizes replace the dimension resources.
        strokePaint.setStrokeWidth(isInEditMode() ? 3 : getResources().getDimension(R.dimen.dip1));
        strokePaint.setColor(Color.parseColor("#aa666666"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeMiter(strokePaint.getStrokeWidth());
        strokePaint.setPathEffect(new CornerPathEffect(getResources().getDimension(R.dimen.dip3)));

        paintText = new TextPaint();
        paintText.setTextSize(isInEditMode() ? 16 : getResources().getDimension(R.dimen.sp11));
        paintText.setColor(Color.parseColor("#ff666666"));
        paintText.setAntiAlias(true);

        path = new Path();

        leftInset = getResources().getDimension(R.dimen.dp9);
        rightInset = getResources().getDimension(R.dimen.dp9);

        setOrientation(LinearLayout.VERTICAL);
        // ViewGroups default to not drawing themselves; clearing that flag lets this view's draw
        // pass, and so onDrawForeground, run.
        setWillNotDraw(false);
        if (isInEditMode())
            setLabel("Label");
    }

    public CalloutLabelView(Context ctx) {
        this(ctx, null);
    }

    /**
     * Caches the label's pixel bounds under the current text paint; label must not be null because
     * its length is read.
     */
    private void measureLabel() {
        Rect bounds = new Rect();
        paintText.getTextBounds(label, 0, label.length(), bounds);
        textHalfHeight = bounds.height() / 2f;
        textWidth = bounds.width();
    }

    /**
     * @return - the label to show.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return The paint used for the text.
     */
    public TextPaint getPaintText() {
        return paintText;
    }

    @Override
    public void onDrawForeground(Canvas c) {
        super.onDrawForeground(c);

        float l = getPaddingLeft() / 2f;
        float t = getPaddingTop() / 2f;
        float b = getHeight() - getPaddingBottom() / 2f;
        float r = getWidth() - getPaddingRight() / 2f;

        // The gap runs from l + rightInset to lineEndX, leaving leftInset of space on either side
        // of the text: with l = 10, both insets 9 and textWidth 40, the line stops at 19, the text
        // starts at 28 and the line resumes at 77.
        float textX = l + leftInset + rightInset;
        float lineEndX = textX + textWidth + leftInset;
        // The baseline sits half the text height below the top edge, so the text is roughly
        // centred on the line.
        float textY = t + textHalfHeight;

        // The path leaves the gap open and runs round the left, bottom and right edges.
        path.reset();
        path.moveTo(l + rightInset, t);
        path.lineTo(l, t);
        path.lineTo(l, b);
        path.lineTo(r, b);
        path.lineTo(r, t);
        path.lineTo(lineEndX, t);

        c.drawPath(path, strokePaint);

        c.drawText(label, textX, textY, paintText);
    }

    /**
     * Set the label que displayed.
     *
     * @param t - the label
     */
    public void setLabel(String t) {
        label = t;
        measureLabel();
    }

    /**
     * Set the paint used for painting the text.
     *
     * @param newTextPaint - the paint.
     */
    public void setPaintText(TextPaint newTextPaint) {
        // Text bounds depend on the paint, so the cached sizes are recomputed.
        this.paintText = newTextPaint;
        measureLabel();
    }

}
