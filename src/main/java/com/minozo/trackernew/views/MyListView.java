package com.minozo.trackernew.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.minozo.trackernew.R;
import com.minozo.trackernew.utils.UtilTools;

/**
 * A list with pull to refresh. Its first row is a header that shows the refresh state, so adapter
 * positions in item clicks are one ahead of the adapter's own. Pulling the list down from the top
 * past a threshold and letting go calls OnRefreshListener.onRefresh; onRefreshComplete ends it.
 */
public class MyListView extends ListView {

    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;
    /** The header moves by half the finger's travel. */
    private static final int RATIO = 2;

    private TextView headerView;
    private int headerPadding;
    private int refreshThreshold;
    private int state = STATE_DONE;
    private boolean isRecording;
    private float startY;
    private OnRefreshListener refreshListener;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public MyListView(Context context) {
        super(context);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        headerPadding = UtilTools.dp2px(context, 12);
        refreshThreshold = UtilTools.dp2px(context, 60);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextColor(getResources().getColor(R.color.text_grey));
        // Not selectable, so a tap on the header never reaches onItemClick.
        addHeaderView(headerView, null, false);
        updateHeader(0);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void onRefreshComplete() {
        state = STATE_DONE;
        updateHeader(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isRecording = isAtTop();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull may also start mid-gesture, once the list has scrolled back to the top.
                if (!isRecording && isAtTop()) {
                    isRecording = true;
                    startY = ev.getY();
                }
                if (isRecording && state != STATE_REFRESHING) {
                    int pull = (int) (ev.getY() - startY) / RATIO;
                    if (pull > 0) {
                        state = pull >= refreshThreshold ? STATE_RELEASE : STATE_PULL;
                        updateHeader(pull);
                    } else if (state != STATE_DONE) {
                        state = STATE_DONE;
                        updateHeader(0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isRecording = false;
                if (state == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Set before the call: the listener may complete the refresh at once.
                    state = STATE_REFRESHING;
                    updateHeader(0);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (state == STATE_PULL || state == STATE_RELEASE) {
                    state = STATE_DONE;
                    updateHeader(0);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    /**
     * Shows the text for the current state, with the header stretched by the pulled distance.
     */
    private void updateHeader(int pull) {
        int text;
        switch (state) {
            case STATE_RELEASE:
                text = R.string.release_to_refresh;
                break;
            case STATE_REFRESHING:
                text = R.string.refreshing;
                break;
            default:
                text = R.string.pull_to_refresh;
                break;
        }
        headerView.setText(text);
        headerView.setPadding(0, headerPadding + pull, 0, headerPadding);
    }
}
