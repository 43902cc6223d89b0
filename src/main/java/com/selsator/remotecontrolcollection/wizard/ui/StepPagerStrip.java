/*
 * Draws the wizard's progress strip and turns touches into step selections. The host sets the page
 * count and the current page, and each setter triggers a redraw. onDraw splits the width evenly
 * into bars, and a touch-down maps its x position back to a bar index, which goes to the listener.
 */
package com.selsator.remotecontrolcollection.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selsator.remotecontrolcollection.R;

/**
 * A row of bars, one per wizard step, the current step in blue. Touching a bar selects its step.
 */
public class StepPagerStrip extends View {
    private int mPageCount;
    private int mCurrentPage;
    private OnPageSelectedListener mOnPageSelectedListener;

    private Paint mPagePaint = new Paint();
    private Paint mCurrentPagePaint = new Paint();
    // space between two bars
    private float mGap;

    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPagePaint.setColor(Color.LTGRAY);
        mCurrentPagePaint.setColor(getResources().getColor(R.color.holo_blue_light));
        // Four density-independent pixels, so the gap looks the same at every screen density.
        mGap = 4 * getResources().getDisplayMetrics().density;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        mOnPageSelectedListener = onPageSelectedListener;
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each bar gets an equal slice of the width, with its right edge pulled in by mGap. For
        // example, a width of 500 with 5 pages gives slices of 100, so bar 0 spans 0 to 100 -
        // mGap. With zero pages the loop draws nothing.
        float width = (float) getWidth() / mPageCount;
        for (int i = 0; i < mPageCount; i++) {
            canvas.drawRect(i * width, 0, (i + 1) * width - mGap, getHeight(), i == mCurrentPage ? mCurrentPagePaint : mPagePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touch-down selects a bar. For example, x = 250 on a width of 500 with 5 pages gives
        // 250 * 5 / 500 = 2, while x equal to the width gives 5, which is clamped to 4.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The bar under the finger; a touch on the right edge counts for the last one.
            int position = Math.min(mPageCount - 1, (int) (event.getX() * mPageCount / getWidth()));
            // The listener is called without a null check, so it must be set before the first
            // touch. Returning true consumes the down event.
            mOnPageSelectedListener.onPageStripSelected(position);
            return true;
        }
        // Other actions fall through to View's default handling.
        return super.onTouchEvent(event);
    }
}
