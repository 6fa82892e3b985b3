/*
 * Draws a full-view tutorial overlay that steps through a list of hints. setup must run first: it
 * stores the hints, style and finish callback and copies the style into the text, box and mask
 * paints. Each draw dims the view except a margin around the current hint's anchor, or dims all of
 * it when there is no anchor. It then places a rounded text box beside, below or above the anchor,
 * with an optional arrow. Anchors are screen coordinates, converted with the screen location
 * captured on each size change. Each finger lift moves to the next hint, and on the last hint
 * calls the callback.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.miberen.mapapp.R;

import java.util.ArrayList;

public final class TutorialView extends View {
    private ArrayList<Hint> hints;
    private HintStyle style;
    private Callback callback;
    private boolean configured;
    /**
     * Index into hints of the hint being drawn; it starts at 0 and only grows.
     */
    private int currentHintIndex;
    /**
     * The hint most recently advanced to. It is null until the first advance, so onDismiss reaches
     * a hint only when a later tap moves past it.
     */
    private Hint currentHint;
    private final TextPaint textPaint;
    private final Paint boxPaint;
    private final Paint maskPaint;
    /**
     * The view's top-left corner on screen, refreshed in onSizeChanged and subtracted from anchor
     * coordinates to get view-local ones.
     */
    private final int[] screenLocation;
    private float viewWidth;
    private float viewHeight;
    private float centerX;
    private float centerY;
    private final Path arrowPath;
    private final float rectMargin;
    private final float arrowItemDist;
    private final int maskMargin;
    private final float rectCornerRadius;
    private final int maxTextWidth;

    public TutorialView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        screenLocation = new int[2];

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        boxPaint = new Paint();
        boxPaint.setStrokeWidth(ctx.getResources().getDimension(R.dimen.dp2));
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        arrowPath = new Path();
        Resources r = ctx.getResources();

        maskMargin = r.getDimensionPixelSize(R.dimen.tutorial_mask_margin);
        rectMargin = r.getDimension(R.dimen.tutorial_rect_margin);
        arrowItemDist = r.getDimension(R.dimen.tutorial_arrow_item_dist);
        maxTextWidth = r.getDimensionPixelSize(R.dimen.tutorial_max_text_width);
        rectCornerRadius = r.getDimension(R.dimen.tutorial_rect_corner_radius);
    }

    /**
     * Converts a screen x to view-local by subtracting the stored offset, which is as of the last
     * size change.
     */
    private float toLocalX(float screenX) {
        return screenX - screenLocation[0];
    }

    private float toLocalY(float screenY) {
        return screenY - screenLocation[1];
    }

    private void drawTextBox(Canvas c, String text, float left, float top, int width) {
        c.save();
        // Lays the text out centred within the given width. The box is the layout bounds grown by
        // rectMargin on every side, and the canvas is translated so the text starts at left, top.
        StaticLayout sl = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false);
        RectF r = new RectF(left, top, left + sl.getWidth(), top + sl.getHeight());
        r.inset(-rectMargin, -rectMargin);
        c.drawRoundRect(r, rectCornerRadius, rectCornerRadius, boxPaint);
        c.translate(left, top);
        sl.draw(c);
        c.restore();
    }

    private void drawSideHint(Canvas c, Hint hint) {
        int textWidth = getTextWidth();
        c.save();
        StaticLayout sl = new StaticLayout(hint.getMessage(), textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false);
        // After the inset the box runs from -rectMargin to the text size plus rectMargin, so its
        // width is the text width plus twice rectMargin.
        RectF r = new RectF(0f, 0f, sl.getWidth(), sl.getHeight());
        r.inset(-rectMargin, -rectMargin);
        // Positions other than 1 leave the box at the view's top-left corner.
        float l = 0f;
        float t = 0f;

        // position 1: box left of the anchor
        if (hint.getPosition() == 1) {
            RectF anchor = hint.getAnchor();
            if (anchor == null)
                throw new NullPointerException();
            // Puts the drawn box's right edge at anchor.left - arrowItemDist - rectMargin in local
            // terms, since that edge is l + r.width() - rectMargin.
            l = toLocalX(anchor.left - r.width()) - arrowItemDist;
            // Adding rectMargin offsets the inset, so the box's top lands at the anchor's centre
            // minus half the box height, centring the box on the anchor vertically.
            t = toLocalY(hint.getAnchor().centerY() - r.height() / 2f) + rectMargin;
        }

        c.translate(l, t);
        c.drawRoundRect(r, rectCornerRadius, rectCornerRadius, boxPaint);
        sl.draw(c);
        c.restore();

        if (hint.hasArrow()) {
            arrowPath.reset();

            if (hint.getPosition() == 1) {
                // x is the box's right edge. The tip points rectMargin further right, toward the
                // anchor, over a base 2 * rectMargin tall centred on the anchor's middle.
                float x = l + r.width() - rectMargin;
                RectF anchor = hint.getAnchor();
                if (anchor == null)
                    throw new NullPointerException();
                float y = toLocalY(anchor.centerY());
                arrowPath.moveTo(x + rectMargin, y);
                arrowPath.lineTo(x, y - rectMargin);
                arrowPath.lineTo(x, y + rectMargin);
            }

            arrowPath.close();
            c.drawPath(arrowPath, boxPaint);
        }
    }

    private void drawAnchoredHint(Canvas c, Hint hint) {
        int textWidth = getTextWidth();
        c.save();

        StaticLayout sl = new StaticLayout(
                hint.getMessage(), textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false);
        RectF r = new RectF(0f, 0f, sl.getWidth(), sl.getHeight());
        r.inset(-rectMargin, -rectMargin);
        // Half the text width, used to centre the text on the anchor's centre x.
        float l = sl.getWidth() / 2f;

        if (hint.getAnchor() == null)
            throw new NullPointerException();

        l = hint.getAnchor().centerX() - l;

        // Horizontal clamp: a box too far left puts the text at rectMargin + arrowItemDist. A box
        // reaching viewWidth - rectMargin gets its outer right edge set to viewWidth -
        // arrowItemDist. E.g. anchor centre 50 with 200-wide text gives l = -50, which is clamped.
        if (l - rectMargin <= 0f) {
            l = rectMargin + arrowItemDist;
        } else if (l + sl.getWidth() + 2f * rectMargin >= viewWidth - rectMargin) {
            l = viewWidth - arrowItemDist - rectMargin - sl.getWidth();
        }

        // The box is first placed below the anchor; t stays in screen coordinates until the
        // translate.
        float t = hint.getAnchor().bottom + arrowItemDist;
        boolean clipped = false;
        int arrowOrientation = Gravity.BOTTOM;
        // If the box would reach the bottom margin, it flips above the anchor so its bottom edge
        // sits arrowItemDist above anchor.top. If that reaches the top margin, it is pinned
        // arrowItemDist below the view's top and marked clipped.
        if (toLocalY(t) + sl.getHeight() + 2f * rectMargin >= viewHeight - rectMargin) {
            arrowOrientation = Gravity.TOP;
            t = hint.getAnchor().top - sl.getHeight() - rectMargin - arrowItemDist;
            if (toLocalY(t) <= rectMargin) {
                t = screenLocation[1] + arrowItemDist;
                clipped = true;
            }
        }

        // Below the anchor the gap doubles to 2 * arrowItemDist, leaving space for the upward
        // arrow between anchor and box.
        if (arrowOrientation == Gravity.BOTTOM)
            t += arrowItemDist;

        c.translate(toLocalX(l), toLocalY(t));
        c.drawRoundRect(r, rectCornerRadius, rectCornerRadius, boxPaint);
        sl.draw(c);
        c.restore();

        // A box pinned to the top gets no arrow.
        if (hint.hasArrow() && !clipped) {
            arrowPath.reset();

            // Box below: the base lies on the box's top edge and the tip sits rectMargin above it,
            // toward the anchor.
            if (arrowOrientation == Gravity.BOTTOM) {
                float x = toLocalX(hint.getAnchor().centerX());
                float y = toLocalY(t) - rectMargin;
                arrowPath.moveTo(x, y - rectMargin);
                arrowPath.lineTo(x - rectMargin, y);
                arrowPath.lineTo(x + rectMargin, y);
            } else if (arrowOrientation == Gravity.TOP) {
                float x = toLocalX(hint.getAnchor().centerX());
                arrowPath.moveTo(x, toLocalY(hint.getAnchor().top));
                float y = toLocalY(t) + sl.getHeight() + rectMargin;
                arrowPath.lineTo(x - rectMargin, y);
                arrowPath.lineTo(x + rectMargin, y);
            }

            arrowPath.close();
            c.drawPath(arrowPath, boxPaint);
        }
    }

    private void drawMask(Canvas c, RectF rect) {
        // The uncovered hole is the anchor grown by maskMargin on every side, in local
        // coordinates.
        float l = toLocalX(rect.left - maskMargin);
        float t = toLocalY(rect.top - maskMargin);
        float r = l + rect.width() + maskMargin * 2;
        float b = t + rect.height() + maskMargin * 2;

        // Four rectangles cover everything outside the hole: full-width bands above and below,
        // then left and right strips between them, so no area is painted twice.
        c.drawRect(0f, 0f, viewWidth, t, maskPaint);
        c.drawRect(0f, b, viewWidth, viewHeight, maskPaint);
        c.drawRect(0f, t, l, b, maskPaint);
        c.drawRect(r, t, viewWidth, b, maskPaint);
    }

    private int getTextWidth() {
        // Two thirds of the view width, truncated, then capped at the max text width dimension;
        // e.g. a 1080 px view gives 712 unless the cap is smaller.
        int textWidth = (int) (viewWidth * .66f);
        if (textWidth > maxTextWidth) {
            textWidth = maxTextWidth;
        }
        return textWidth;
    }

    private void drawHint(Canvas c, Hint hint) {
        if (hint.getAnchor() != null) {
            // positions 2 and 3 place the box above or below the anchor
            if (hint.getPosition() != 3 && hint.getPosition() != 2) {
                drawSideHint(c, hint);
            } else {
                drawAnchoredHint(c, hint);
            }
        } else {
            int textWidth = getTextWidth();
            // Centres the box horizontally, since textWidth >> 1 halves the width, with its top a
            // third of the way down the view.
            float l = centerX - (textWidth >> 1);
            float t = viewHeight * .33f;
            drawTextBox(c, hint.getMessage(), l, t, textWidth);
        }
    }

    public final void setup(ArrayList<Hint> hints, HintStyle config, Callback callback) {
        if (hints == null)
            throw new NullPointerException();
        if (config == null)
            throw new NullPointerException();
        if (callback == null)
            throw new NullPointerException();

        this.hints = hints;
        this.style = config;
        this.callback = callback;

        textPaint.setTextSize(config.getTextSize());
        textPaint.setColor(config.getTextColor());
        boxPaint.setColor(config.getBoxColor());
        maskPaint.setColor(config.getMaskColor());
        // Tap handling stays with the default View behaviour until this flag is set.
        configured = true;
    }

    @Override
    protected void onDraw(Canvas c) {
        if (c == null)
            throw new NullPointerException();

        // Reads the list given to setup, so setup must precede the first draw and the list must
        // hold an entry at the current index.
        Hint h = hints.get(currentHintIndex);
        if (h.getAnchor() != null) {
            drawMask(c, h.getAnchor());
        } else {
            if (style == null)
                throw new NullPointerException();

            // Without an anchor nothing stays uncovered: the whole view gets the mask colour.
            c.drawColor(style.getMaskColor());
        }

        drawHint(c, hints.get(currentHintIndex));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The screen position is captured only here, so anchors are mapped against where the view
        // was at its last resize.
        getLocationOnScreen(screenLocation);

        viewWidth = w;
        viewHeight = h;
        centerX = w / 2f;
        centerY = h / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null)
            throw new NullPointerException();
        if (!configured)
            return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Advances only while a later hint exists. The previous hint gets onDismiss and
                // the new one onPrepare; a redraw is queued and onShown follows.
                if (currentHintIndex < hints.size() - 1) {
                    if (currentHint != null) {
                        currentHint.onDismiss();
                    }

                    currentHintIndex++;
                    Hint n = currentHintIndex < hints.size() ? hints.get(currentHintIndex) : null;
                    if (n != null) {
                        n.onPrepare();
                    }

                    postInvalidate();

                    if (n != null) {
                        n.onShown();
                    }

                    currentHint = n;
                } else {
                    if (callback == null)
                        throw new NullPointerException();

                    // On the last hint every further finger lift calls onFinished again.
                    callback.onFinished();
                }
                break;
        }

        // Consuming every event, ACTION_DOWN included, is what lets this view receive the later
        // ACTION_UP.
        return true;
    }

    public interface Callback {
        void onFinished();
    }

    /**
     * Fixed colours and text size that setup copies into the mask, box and text paints.
     */
    public static class HintStyle {

        private final int maskColor;
        private final int boxColor;
        private final int textColor;
        private final float textSize;

        public HintStyle(int maskColor, int boxColor, int textColor, float textSize) {
            this.maskColor = maskColor;
            this.boxColor = boxColor;
            this.textColor = textColor;
            this.textSize = textSize;
        }

        public final int getMaskColor() {
            return maskColor;
        }

        public final int getBoxColor() {
            return boxColor;
        }

        public final int getTextColor() {
            return textColor;
        }

        public final float getTextSize() {
            return textSize;
        }

    }

    public static final class DefaultHintStyle extends HintStyle {
        public DefaultHintStyle(Context ctx) {
            super(ContextCompat.getColor(ctx, R.color.tutorial_dim),
                    ContextCompat.getColor(ctx, R.color.tutorial_bg),
                    ContextCompat.getColor(ctx, R.color.tutorial_text),
                    ctx.getResources().getDimension(R.dimen.tutorial_text_size));
        }
    }

    /**
     * One tutorial step: a message, an optional anchor in screen coordinates and a position code.
     * Positions 2 and 3 select the below-or-above layout, and any other value selects the side
     * layout.
     */
    public static final class Hint implements Parcelable {
        public static final Parcelable.Creator<Hint> CREATOR = new Parcelable.Creator<Hint>() {
            @Override
            public Hint createFromParcel(Parcel in) {
                if (in == null)
                    throw new NullPointerException();
                return new Hint(in);
            }

            @Override
            public Hint[] newArray(int size) {
                return new Hint[size];
            }
        };
        private final String message;
        private final RectF anchor;
        private boolean hasAnchorFlag;
        private final int position;

        public Hint(String message, RectF anchor, int position) {
            //noinspection ConstantConditions
            if (message == null)
                throw new NullPointerException();

            this.message = message;
            this.anchor = anchor;
            this.position = position;
            // The arrow flag follows from whether an anchor was given.
            this.hasAnchorFlag = anchor != null;
        }

        /**
         * A hint without anchor, drawn as a plain box.
         */
        public Hint(String message) {
            // Position 0 with no anchor makes the view draw a centred box over a fully dimmed
            // view.
            this(message, null, 0);
        }

        /**
         * Reads fields in the exact order writeToParcel writes them: message, arrow flag,
         * position, anchor.
         */
        private Hint(Parcel in) {
            this.message = in.readString();
            this.hasAnchorFlag = in.readInt() > 0;
            this.position = in.readInt();
            this.anchor = in.readParcelable(getClass().getClassLoader());
        }

        public final String getMessage() {
            return message;
        }

        public final RectF getAnchor() {
            return anchor;
        }

        public final boolean hasArrow() {
            return hasAnchorFlag;
        }

        public final int getPosition() {
            return position;
        }

        public final void onShown() {
        }

        public final void onDismiss() {
        }

        public final void onPrepare() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (dest == null)
                throw new NullPointerException();

            dest.writeString(this.message);
            // The flag is stored as 1 or 0, and any positive value reads back as true.
            dest.writeInt(this.hasAnchorFlag ? 1 : 0);
            dest.writeInt(this.position);
            dest.writeParcelable(anchor, 0);
        }

        public static final HintCompanion Companion = new HintCompanion();

        public static final class HintCompanion {
            private HintCompanion() {
            }
        }
    }
}
