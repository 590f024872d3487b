package com.minozo.trackernew.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A list row that slides sideways: its content fills the row, and the merge view (a delete button)
 * sits just past the right edge. Sliding left scrolls the row to reveal it, sliding right hides it.
 * SlideListView2 passes the drags in through onRequireTouchEvent.
 */
public class SlideView2 extends LinearLayout {

    private View mMergeView;
    private int mLastX;

    public SlideView2(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SlideView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setContentView(View view) {
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Keeps the view's own LinearLayout.LayoutParams (its width is how far the row slides).
     */
    public void setMergeView(View view) {
        mMergeView = view;
        addView(view);
    }

    /**
     * Follows a horizontal drag. On release the row snaps open if more than half of the merge view
     * shows, and closed otherwise.
     */
    public void onRequireTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int maxScroll = mMergeView == null ? 0 : mMergeView.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int scrollX = getScrollX() + mLastX - x;
                scrollTo(Math.max(0, Math.min(maxScroll, scrollX)), 0);
                mLastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollTo(getScrollX() > maxScroll / 2 ? maxScroll : 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the merge view.
     */
    public void shrink() {
        scrollTo(0, 0);
    }
}
