package com.minozo.trackernew.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of SlideView2 rows. A drag that first moves sideways slides the row under the finger;
 * a vertical drag scrolls the list and a tap is an ordinary item click. Touching another row, or
 * any change of the data, closes the open row.
 */
public class SlideListView2 extends ListView {

    private SlideView2 mFocusedItemView;
    private float mDownX, mDownY;
    /** Whether this gesture has moved past the touch slop, which decides slide or not. */
    private boolean mDecided;
    private boolean mSliding;
    private int mTouchSlop;

    public SlideListView2(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SlideListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // Rows are recycled: an open row would otherwise stay open showing another record.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    closeFocusedItem();
                }

                @Override
                public void onInvalidated() {
                    closeFocusedItem();
                }
            });
        }
    }

    /**
     * Sees every gesture first, even one that starts on a clickable child such as the delete
     * button, and takes it over once it turns into a sideways drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (startsSlide(ev)) {
                    mSliding = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mSliding && startsSlide(ev)) {
                    mSliding = true;
                    // The list drops the press, so the drag is not taken for a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSliding) {
                    mFocusedItemView.onRequireTouchEvent(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSliding) {
                    mSliding = false;
                    mFocusedItemView.onRequireTouchEvent(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDecided = false;
        mSliding = false;
        SlideView2 row = null;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        if (position != INVALID_POSITION) {
            View child = getChildAt(position - getFirstVisiblePosition());
            if (child instanceof SlideView2) {
                row = (SlideView2) child;
            }
        }
        if (mFocusedItemView != null && mFocusedItemView != row) {
            mFocusedItemView.shrink();
        }
        mFocusedItemView = row;
        if (row != null) {
            row.onRequireTouchEvent(ev);
        }
    }

    /**
     * True once per gesture: at the first move past the touch slop, if that move is mostly
     * sideways and started on a row.
     */
    private boolean startsSlide(MotionEvent ev) {
        if (mDecided || mFocusedItemView == null) {
            return false;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dx <= mTouchSlop && dy <= mTouchSlop) {
            return false;
        }
        mDecided = true;
        return dx > dy;
    }

    private void closeFocusedItem() {
        if (mFocusedItemView != null) {
            mFocusedItemView.shrink();
        }
    }
}
