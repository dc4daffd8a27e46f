/*
 * Keeps one child view per adapter row, rebuilt by refresh whenever the adapter is set or reports
 * a change, and lays them out left to right at their measured widths. onLayout records the total
 * content width, from which maxScroll and clamp bound every scroll position to 0..maxScroll. All
 * touches go to a GestureDetector: a drag moves the scroll offset directly, a fling starts the
 * Scroller that computeScroll steps each frame, a down stops a running fling, and a single tap is
 * matched against the children's hit rectangles.
 */
package com.kakao.album.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * List that lays its adapter's rows out side by side and scrolls them sideways with a drag or a
 * fling. A tap on a row goes to the OnItemClickListener with the row's view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Null until setAdapter; refresh treats null as zero rows.
     */
    private ListAdapter adapter;
    /**
     * Row views of the last refresh, offered back to the adapter as convertView by position.
     */
    private final List<View> rows = new ArrayList<View>();
    /**
     * Right edge of the last row plus right padding, set in onLayout; 0 before the first layout,
     * so maxScroll is 0 until then.
     */
    private int contentWidth;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * Reused by onSingleTapUp so a tap allocates no rectangle.
     */
    private final Rect hitRect = new Rect();

    /**
     * A change and an invalidation both rebuild every row.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a fling so a new touch holds the list where it is; returning true lets the
                // detector report the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so the content follows the
                // finger; at scroll 0 a drag to the right stays at 0 through clamp.
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated: a fling to the left (negative velocity) scrolls toward
                // larger x, and the bounds 0..maxScroll keep it inside the content.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                // Triggers drawing so computeScroll starts stepping the fling.
                postInvalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Converts the tap to content coordinates, where the children's hit rectangles
                // lie; a tap at x 50 with scroll 300 hits the child spanning 300..400.
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(hitRect);
                    if (hitRect.contains(x, y)) {
                        // The child index doubles as the adapter position, since refresh adds one
                        // child per row in order.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unhooks the old adapter so its changes no longer rebuild this list.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // Drops the old adapter's views so they are not handed to the new adapter as convertView.
        rows.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollTo(0, 0);
        refresh();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Out-of-range positions are ignored; the target is clamped, so the last rows stop at
        // maxScroll.
        if (position >= 0 && position < getChildCount()) {
            scrollTo(clamp(getChildAt(position).getLeft() - getPaddingLeft()), 0);
        }
    }

    /**
     * Rebuilds the rows from the adapter, handing the previous row views back for reuse.
     */
    private void refresh() {
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        // Views are reused only with a single view type, since a convertView must match the row's
        // type; position i gets back the view it had at i.
        boolean reuse = adapter != null && adapter.getViewTypeCount() == 1;
        List<View> previous = new ArrayList<View>(rows);
        rows.clear();
        for (int i = 0; i < count; i++) {
            View convertView = reuse && i < previous.size() ? previous.get(i) : null;
            View row = adapter.getView(i, convertView, this);
            LayoutParams params = row.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            // addViewInLayout avoids a layout request per row; one requestLayout follows the loop.
            addViewInLayout(row, -1, params, true);
            rows.add(row);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows get the height minus vertical padding as an upper bound, or no bound when the list
        // itself has none.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? heightMeasureSpec
                : MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()), MeasureSpec.AT_MOST);
        // Unbounded width so each row takes its natural width however many rows there are.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        height += getPaddingTop() + getPaddingBottom();
        // The width comes only from the parent's spec and the minimum width, not from the rows;
        // the height is the tallest row plus padding.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Rows sit top-aligned; with widths 100 and 80 and left padding 10 they span 10..110
            // and 110..190.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        // Re-clamps after the content shrinks, so fewer rows never leave the view scrolled past
        // the end.
        scrollTo(clamp(getScrollX()), 0);
    }

    private int maxScroll() {
        // Content 900 wide in a 400-wide view scrolls over 0..500; content narrower than the view
        // gives 0.
        return Math.max(0, contentWidth - getWidth());
    }

    private int clamp(int scrollX) {
        return Math.max(0, Math.min(maxScroll(), scrollX));
    }

    @Override
    public void computeScroll() {
        // True while a fling runs; each step schedules the next frame through postInvalidate.
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The rows get no touches of their own; taps reach them through the item click.
        gestureDetector.onTouchEvent(ev);
        // Always consumes, so the rest of a gesture keeps arriving here even when no gesture is
        // recognized.
        return true;
    }
}
