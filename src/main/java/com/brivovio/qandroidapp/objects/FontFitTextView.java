/*
 * The text size the view starts with is the ceiling. Whenever the text or the width changes,
 * fitText measures the text with a copy of the view's paint. It steps the size down one pixel at a
 * time until the text fits the width less padding, or the size reaches 8 px, then applies that
 * size.
 */
package com.brivovio.qandroidapp.objects;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text size until the text fits its width.
 */
public class FontFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE_PX = 8;
    /**
     * Captured right after the super constructor, so it is the size from XML or style. It is never
     * updated later, so each fit starts from this size and the text can grow back when it gets
     * shorter.
     */
    private float maxTextSize;

    public FontFitTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
    }

    private void fitText(CharSequence text, int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so nothing is fitted yet; onSizeChanged fits the text once
        // a width is known.
        if (available <= 0 || maxTextSize == 0) {
            return;
        }
        // A copy, so the trial sizes never touch the view's own paint.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // For example, 20 px text measuring 150 px with 120 px available shrinks step by step
        // until it fits. At 8 px the loop stops even if the text still overflows.
        while (size > MIN_TEXT_SIZE_PX && paint.measureText(text.toString()) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(text, getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Changes in height alone cannot change the fit, so they are skipped.
        if (w != oldw) {
            fitText(getText(), w);
        }
    }
}
