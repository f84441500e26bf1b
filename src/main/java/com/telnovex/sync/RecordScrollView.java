/*
 * A vertical ScrollView that draws its own thin rounded scroll thumb in place of the platform
 * scrollbar, with a nested HorizontalScrollView variant. Both pass every touch event through a
 * TouchCoordinator before normal dispatch. The coordinator decides whether this view can scroll
 * along its own axis: on touch-down for vertical views, and after the touch slop for horizontal
 * ones. When the view can scroll, the coordinator blocks ancestors from intercepting, so nested
 * scrolling areas do not fight over one gesture.
 */
package com.telnovex.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class RecordScrollView extends ScrollView {
    public static class Horizontal extends HorizontalScrollView {
        /**
         * Built with horizontal set to true, so ownership of the gesture is decided only after the
         * finger has moved.
         */
        private final TouchCoordinator touch = new TouchCoordinator(this, true);

        public Horizontal(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The coordinator runs before super, so the ancestors' intercept flags are already set
            // when the event travels on.
            touch.dispatch(event);
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Holds the state of one gesture for one view: where the touch started, whether the direction
     * is settled, and whether this view claimed the gesture.
     */
    private static class TouchCoordinator {
        private final View view;
        private final boolean horizontal;
        private float startX;
        private float startY;
        private boolean ownsGesture;
        private boolean directionChosen;

        TouchCoordinator(View view, boolean horizontal) {
            this.view = view;
            this.horizontal = horizontal;
        }

        void dispatch(MotionEvent event) {
            // A detached view has no parent to call.
            if (view.getParent() == null) return;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    // Vertical views treat the direction as already chosen; horizontal views wait
                    // for movement first.
                    directionChosen = !horizontal;
                    // The view claims the gesture on touch-down only if it can scroll in either
                    // direction along its axis. A view whose content fits lets its ancestors
                    // intercept.
                    ownsGesture = canScroll(-1) || canScroll(1);
                    view.getParent().requestDisallowInterceptTouchEvent(ownsGesture);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (horizontal && !directionChosen) {
                        float dx = Math.abs(event.getX() - startX);
                        float dy = Math.abs(event.getY() - startY);
                        // Example: with a 16px slop, dx 20 and dy 5 settle the direction and claim
                        // the gesture if horizontal scrolling is possible. dx 5 and dy 20 settle
                        // it as not owned. Below the slop, the touch-down decision stays.
                        if (Math.max(dx, dy) >= ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                            directionChosen = true;
                            ownsGesture = dx > dy && (canScroll(-1) || canScroll(1));
                        }
                    }
                    // The current decision is applied again on every move.
                    view.getParent().requestDisallowInterceptTouchEvent(ownsGesture);
                    if (horizontal && directionChosen && !ownsGesture) {
                        // Let the enclosing vertical scroll view keep the gesture.
                        ViewParent parent = view.getParent();
                        while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
                        if (parent != null && parent.getParent() != null) {
                            parent.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Releasing the touch drops ownership, so ancestors may intercept the next
                    // gesture.
                    ownsGesture = false;
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }

        private boolean canScroll(int direction) {
            return horizontal ? view.canScrollHorizontally(direction) : view.canScrollVertically(direction);
        }
    }

    private final TouchCoordinator touch = new TouchCoordinator(this, false);
    private final Paint thumbPaint;
    private final float thumbWidth;
    private final float thumbMargin;

    public RecordScrollView(Context context) {
        super(context);
        // The platform scrollbars, overscroll glow and fading edges are turned off; dispatchDraw
        // paints the only scroll indicator.
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(SyncUi.color(context, SyncUi.MUTED));
        thumbPaint.setAlpha(110);
        // The thumb width and margin are kept at 1px or more.
        thumbWidth = Math.max(1, SyncUi.dp(context, 4));
        thumbMargin = Math.max(1, SyncUi.dp(context, 2));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The thumb is drawn after the children, so it sits on top of the content.
        super.dispatchDraw(canvas);
        View child = getChildAt(0);
        if (child == null) return;
        int contentHeight = child.getHeight();
        int viewportHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when the content fits in the view or the view has no usable height.
        if (contentHeight <= viewportHeight || viewportHeight <= 0) return;
        // The thumb length matches the visible fraction of the content, with a minimum of three
        // thumb widths. Example: a 1000px viewport over 4000px of content gives a 250px thumb. At
        // scrollY 1500 of 3000 scrollable pixels, progress is 0.5, so the top is the top padding
        // plus 375px below the visible top. The canvas is already shifted by the scroll, so scrollY
        // is added to keep the thumb in view.
        float thumbHeight = Math.max(viewportHeight * (float) viewportHeight / contentHeight, thumbWidth * 3);
        float scrollable = contentHeight - viewportHeight;
        float progress = scrollable > 0 ? getScrollY() / scrollable : 0;
        float top = getScrollY() + getPaddingTop() + (viewportHeight - thumbHeight) * progress;
        float left = getWidth() - thumbMargin - thumbWidth;
        canvas.drawRoundRect(left, top, left + thumbWidth, top + thumbHeight,
                thumbWidth / 2, thumbWidth / 2, thumbPaint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touch.dispatch(event);
        return super.dispatchTouchEvent(event);
    }
}
