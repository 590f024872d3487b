/*
 * Draws a battery icon inside the view's padding: a solid terminal nub in the right tenth, a
 * stroked body outline over the rest, and a fill bar whose width follows the level. init sets the
 * colors and the 2 dp stroke once. setBatteryLevel clamps the level and requests a redraw, and
 * onDraw reuses one RectF for every shape.
 */
package com.minozo.trackernew.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.minozo.trackernew.R;
import com.minozo.trackernew.utils.UtilTools;

/**
 * A battery outline, with its terminal on the right, filled in proportion to the level (0-100).
 */
public class BatteryView extends View {

    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTerminalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mBatteryLevel;

    public BatteryView(Context context) {
        super(context);
        init(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        int outline = getResources().getColor(R.color.battery_outline);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(UtilTools.dp2px(context, 2));
        mOutlinePaint.setColor(outline);
        mTerminalPaint.setColor(outline);
        mLevelPaint.setColor(getResources().getColor(R.color.battery_fill));
    }

    /**
     * Values outside 0-100 are clamped.
     */
    public void setBatteryLevel(int level) {
        mBatteryLevel = Math.max(0, Math.min(100, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        float stroke = mOutlinePaint.getStrokeWidth();
        // The body takes nine tenths of the width and the terminal takes the last tenth.
        float bodyRight = right - (right - left) / 10f;

        // The terminal spans the middle third of the height.
        mRect.set(bodyRight, top + height / 3f, right, bottom - height / 3f);
        canvas.drawRect(mRect, mTerminalPaint);
        // A stroke is centred on the rectangle's edge, so insetting by half its width keeps the
        // whole outline inside the padding.
        mRect.set(left + stroke / 2, top + stroke / 2, bodyRight - stroke / 2, bottom - stroke / 2);
        canvas.drawRect(mRect, mOutlinePaint);

        if (mBatteryLevel > 0) {
            // The fill sits 1.5 strokes in from the edge, which leaves a half-stroke gap inside
            // the outline.
            float inset = stroke * 1.5f;
            // Example: body 100 px wide, stroke 2 px, so inset 3 px; at level 50 the fill is (100
            // - 6) * 50 / 100 = 47 px.
            float levelWidth = (bodyRight - left - 2 * inset) * mBatteryLevel / 100f;
            mRect.set(left + inset, top + inset, left + inset + levelWidth, bottom - inset);
            canvas.drawRect(mRect, mLevelPaint);
        }
    }
}
