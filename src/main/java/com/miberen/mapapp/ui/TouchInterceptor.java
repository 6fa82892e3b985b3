package com.miberen.mapapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.miberen.mapapp.R;

/**
 * A ListView whose items can be reordered by dragging them at their left or right edge
 * and removed by flinging them to the right.
 */

public class TouchInterceptor extends ListView {

    public interface DragListener {
        void onDrag(int from, int to);
    }

    public interface DropListener {
        void onDrop(int from, int to);
    }

    public interface RemoveListener {
        void onRemove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;
    private int upperScrollBound;
    private int lowerScrollBound;
    private int itemHeightNormal;
    private int itemHeightExpanded;
    private final int touchSlop;
    private int startPosition; // original position of the dragged item
    private int dropPosition; // position the dragged item would currently be dropped at
    private int listHeight;
    private int itemHeightHalf;
    private final int scrollSpeedFast;
    private final int scrollSpeedNormal;
    private final float grabHotspot;
    private int touchOffsetX;
    private int touchOffsetY;
    private int windowOffsetX;
    private int windowOffsetY;

    /**
     * Starts as -1, which matches none of the constants below; setTrashcan switches it to TUCK.
     */
    private int dragState = -1;
    private static final int NORMAL = 0;
    private static final int REMOVE = 1;
    private static final int TUCK = 2;

    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;
    private ImageView dragView;
    private Bitmap dragBitmap;
    private GestureDetector gestureDetector;

    private Rect tempRect = new Rect();
    private Drawable trashcan;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();

        final Resources res = getResources();

        itemHeightNormal = res.getDimensionPixelSize(R.dimen.dnd_list_normal_height);
        // For example, a normal height of 64 gives 32.
        itemHeightHalf = itemHeightNormal / 2;
        itemHeightExpanded = res.getDimensionPixelSize(R.dimen.dnd_list_expanded_height);
        grabHotspot = res.getDimension(R.dimen.dnd_list_left_grabbing_hot);

        scrollSpeedFast = res.getDimensionPixelSize(R.dimen.dnd_list_scrollspeed_fast);
        scrollSpeedNormal = res.getDimensionPixelSize(R.dimen.dnd_list_scrollspeed_normal);
    }

    /**
     * Find the position of an item that corresponds to the vertical screen coordinate y.
     * Account for the height of the dragged item.
     * Return 0 if y is above all items and no item is found there, -1 if no item is found otherwise.
     */
    private int getPositionAtY(int y) {
        // y is moved from the touch point to the dragged row's top, then up by half a row, so the
        // slot changes when the row's middle crosses a boundary. For example, a touch at 300 with
        // offset 20 and half height 32 looks up 248.
        y = y - touchOffsetY - itemHeightHalf;

        int position = findItemPosition(/*x*/ 0, y);
        if (position >= 0) {
            // Hits at or above the original slot map one position further down. For example, with
            // startPosition 3, row 2 gives 3, row 3 gives 4 and row 5 stays 5.
            if (position <= startPosition) {
                position++;
            }
        } else if (y < 0) {
            return 0;
        }

        return position;
    }

    /**
     * Find the position of an item that corresponds to screen coordinate (x,y).
     * For a negative y the item one row further down is looked up and the position above it is used.
     */
    private int findItemPosition(int x, int y) {
        // Each recursion adds one row height to y, so it ends once y is no longer negative. If the
        // row below is position 0 or nothing, the loop below runs with the negative y.
        if (y < 0) {
            int position = findItemPosition(x, y + itemHeightNormal);
            if (position > 0) {
                return position - 1;
            }
        }

        final Rect frame = tempRect;
        final int count = getChildCount();
        for (int n = count - 1; n >= 0; n--) {
            final View child = getChildAt(n);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                // Converts the child index to an adapter position.
                return getFirstVisiblePosition() + n;
            }

        }
        return -1;
    }

    /**
     * Adjust height and visibility of the visible items so that a gap opens at the current drop position.
     */
    private void updateItemHeights() {
        int startPosition = this.startPosition;
        int dividerPosition = this.dropPosition;
        // expandedChild is a child index. Dropping below the original adds one, because the
        // original row still takes a child slot. For example, with first visible 10, startPosition
        // 12 and dropPosition 15, it is 6.
        int expandedChild = dividerPosition - getFirstVisiblePosition();
        if (dividerPosition > startPosition) {
            expandedChild++;
        }

        int headers = getHeaderViewsCount();
        // first is null when the dragged row is scrolled out, so no child equals it.
        final View first = getChildAt(startPosition - getFirstVisiblePosition());

        for (int n = 0; ; n++) {
            final View child = getChildAt(n);
            if (child == null) {
                break;
            }

            int height = itemHeightNormal;
            int visibility = View.INVISIBLE;

            if (dividerPosition < headers && n == headers) {
                // Dropping above the first item: expand the first item below the headers
                if (!child.equals(first)) {
                    visibility = View.VISIBLE;
                    height = itemHeightExpanded;
                }
            } else if (child.equals(first)) {
                // The dragged item stays hidden at its original place, otherwise it is shrunk...
                if (dividerPosition != startPosition && getPositionForView(child) != getCount() - 1) {
                    visibility = View.VISIBLE;
                    height = 1; // ...to 1px.
                }
            } else {
                // Expand the item at the drop position
                if (n == expandedChild && dividerPosition >= headers && dividerPosition < getCount() - 1) {
                    height = itemHeightExpanded;
                }
                visibility = View.VISIBLE;
            }

            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            //noinspection ResourceType
            lp.height = height;
            child.setLayoutParams(lp);
            child.setVisibility(visibility);
        }
    }

    /**
     * Do everything necessary to begin dragging an item, include setting up the image to drag.
     */
    private void beginDrag(Bitmap bm, int x, int y) {
        // Any earlier floating image is removed and its bitmap recycled before a new one is shown.
        endDrag();

        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Touch point minus grab offset plus the list's screen offset keeps the image under the
        // finger at the same grab spot.
        windowParams.x = x - touchOffsetX + windowOffsetX;
        windowParams.y = y - touchOffsetY + windowOffsetY;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

        // NOT_TOUCHABLE and NOT_FOCUSABLE keep touch events going to the list; NO_LIMITS allows
        // the image to extend past the screen edges.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        // ARGB; the alpha byte 0xCC keeps the background partly transparent.
        int backGroundColor = 0xCC8888CC;
        v.setBackgroundColor(backGroundColor);
        v.setPadding(0, 0, 0, 0);
        v.setImageBitmap(bm);
        // This view owns the bitmap from here on; endDrag recycles it.
        dragBitmap = bm;

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, windowParams);
        dragView = v;
    }

    /**
     * Restore size and visibility for all list items
     */
    private void resetChildren(boolean inSelection) {
        for (int n = 0; ; n++) {
            View v;
            // Past the last child: the rows are relaid out and child n is re-read, and the loop
            // goes on only if layout produced it.
            if ((v = getChildAt(n)) == null) {
                if (inSelection) {
                    int position = getFirstVisiblePosition();
                    int y = getChildAt(0).getTop();
                    // Setting the same adapter again rebuilds all rows after a removal;
                    // setSelectionFromTop then restores the first visible row and its offset.
                    setAdapter(getAdapter());
                    setSelectionFromTop(position, y);
                }
                // Request re-layout since we changed the items layout and we ourself can't do it.
                try {
                    layoutChildren();
                    v = getChildAt(n);
                } catch (IllegalStateException e) {
                    // Just swallow it
                }
                if (v == null) {
                    break;
                }
            }
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            //noinspection ResourceType
            lp.height = itemHeightNormal;
            v.setLayoutParams(lp);
            v.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Remove the floating drag image and reset the trash can.
     */
    private void endDrag() {
        if (dragView != null) {
            // The image is hidden and removed from the window, and its drawable cleared, before
            // the bitmap is recycled. A repeated call only resets the trash can level.
            dragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        if (trashcan != null) {
            trashcan.setLevel(0);
        }
    }

    private void adjustScrollBounds(int y) {
        // Once the pointer has passed a third of the height, the bounds return to the fixed
        // thirds. For example, a height of 900 gives 300 and 600.
        if (y >= listHeight / 3) {
            upperScrollBound = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            lowerScrollBound = listHeight * 2 / 3;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The fling detector is built once, lazily, and only with a remove listener in NORMAL
        // state.
        if (removeListener != null && gestureDetector == null) {
            if (dragState == TouchInterceptor.NORMAL) {
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (dragView != null) {
                            // A fling removes the row only above 1000 px/s with release past two
                            // thirds of the image width. For example, a 600px image needs x past
                            // 400.
                            if (velocityX > 1000) {
                                Rect r = tempRect;
                                dragView.getDrawingRect(r);
                                if (e2.getX() > (r.right * 2 / 3)) {
                                    // fast fling right with release near the right edge of the screen
                                    endDrag();
                                    removeListener.onRemove(startPosition);
                                    resetChildren(true);
                                }
                            }
                            // flinging while dragging should have no effect
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        }

        if (dragListener != null || dropListener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    int itemnum = pointToPosition(x, y);
                    if (itemnum == AdapterView.INVALID_POSITION) {
                        break;
                    }
                    // Rows must be ViewGroups for this cast.
                    ViewGroup item = (ViewGroup)getChildAt(itemnum - getFirstVisiblePosition());
                    touchOffsetX = x - item.getLeft();
                    touchOffsetY = y - item.getTop();
                    // Raw minus local coordinates gives the list's offset on the screen.
                    windowOffsetX = ((int)event.getRawX()) - x;
                    windowOffsetY = ((int)event.getRawY()) - y;
                    float xf = x;
                    // Dragging starts only when the item is grabbed near its left or right edge
                    if (xf < grabHotspot || xf > (getWidth() - grabHotspot)) {
                        item.setDrawingCacheEnabled(true);
                        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                        beginDrag(bitmap, x, y);
                        dropPosition = itemnum;
                        startPosition = dropPosition;
                        listHeight = getHeight();
                        // Touch slop keeps an edge-near start from scrolling at once. For example,
                        // a touch at 100 with slop 16 sets the upper bound to 84, not 300.
                        upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
                        lowerScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);
                        // Returning false leaves the event to the ListView; once dragView is set,
                        // onTouchEvent handles the drag.
                        return false;
                    }

                    endDrag();
                    break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            // The detector sees every event first, so a fling removal can end the drag before the
            // code below runs.
            gestureDetector.onTouchEvent(event);
        }
        if ((dragListener == null && dropListener == null) || dragView == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        int x;
        int y;
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Rect r = tempRect;
                // The image bounds are read before endDrag removes the image.
                dragView.getDrawingRect(r);
                endDrag();
                if (dragState == REMOVE && event.getX() > (r.right * 3 / 4)) {
                    if (removeListener != null) {
                        removeListener.onRemove(startPosition);
                    }
                    resetChildren(true);
                } else {
                    // A drop is reported only for a valid adapter position.
                    if (dropListener != null && dropPosition >= 0 && dropPosition < getCount()) {
                        dropListener.onDrop(startPosition, dropPosition);
                    }
                    // Without a removal the adapter is not reset; only the row heights are
                    // restored.
                    resetChildren(false);
                }
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                x = (int)event.getX();
                y = (int)event.getY();
                updateDragPosition(x, y);

                // -1 means no reordering or scrolling for this event.
                int item = getPositionAtY(y);
                if (item >= 0) {
                    // The listener gets the previous and new slot before dropPosition is updated.
                    if (action == MotionEvent.ACTION_DOWN || item != dropPosition) {
                        if (dragListener != null) {
                            dragListener.onDrag(dropPosition, item);
                        }
                        dropPosition = item;
                        updateItemHeights();
                    }

                    int speed = 0;
                    adjustScrollBounds(y);
                    if (y > lowerScrollBound) {
                        // Scroll the list down a tad
                        if (getLastVisiblePosition() >= getCount() - 1) {
                            // At the end of the list it still moves by 1px.
                            speed = 1;
                        } else {
                            // The fast speed applies in the outer half of the zone. For example,
                            // with height 900 and bound 600, it applies below 750.
                            speed = y > (listHeight + lowerScrollBound) / 2 ? scrollSpeedFast : scrollSpeedNormal;
                        }
                    } else if (y < upperScrollBound) {
                        // Scroll the list up a tad, unless it is already at the top
                        int upSpeed = y < upperScrollBound / 2 ? -scrollSpeedFast : -scrollSpeedNormal;
                        // Scrolls up only when the top is not reached: either the first row is not
                        // visible, or it sits above the top padding.
                        if (getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < getPaddingTop()) {
                            speed = upSpeed;
                        }
                    }
                    if (speed != 0) {
                        // Each step is animated over 30 ms.
                        smoothScrollBy(speed, 30);
                    }
                }
                break;
        }
        return true;
    }

    private void updateDragPosition(int x, int y) {
        // The image fades from opaque at half width to transparent at full width. For example,
        // width 600 and x 450 give alpha 0.5.
        if (dragState == REMOVE) {
            int width = dragView.getWidth();
            if (x > (width / 2)) {
                float alpha = (float)(width - x) / (width / 2);
                windowParams.alpha = alpha;
            } else {
                windowParams.alpha = 1.0f;
            }
        }

        if (dragState == NORMAL || dragState == TUCK) {
            windowParams.x = x - touchOffsetX + windowOffsetX;
        } else {
            // In other states the image is pinned to the left and only follows vertically.
            windowParams.x = 0;
        }
        windowParams.y = y - touchOffsetY + windowOffsetY;
        windowManager.updateViewLayout(dragView, windowParams);

        if (trashcan != null) {
            int width = dragView.getWidth();
            // Trash can levels: 2 in the bottom quarter of the list, 1 past a quarter of the image
            // width, 0 otherwise.
            if (y > (getHeight() * 3 / 4)) {
                trashcan.setLevel(2);
            } else if (width > 0 && x > (width / 4)) {
                trashcan.setLevel(1);
            } else {
                trashcan.setLevel(0);
            }
        }
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    public void setTrashcan(Drawable trash) {
        trashcan = trash;
        // Setting a trash can also switches to TUCK, which lets the image follow the pointer
        // horizontally.
        dragState = TUCK;
    }
}
