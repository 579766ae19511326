/*
 * Adds nothing to EditText: its three constructors only pass through, so it can be inflated from
 * XML with or without a default style.
 */
package com.brivovio.qandroidapp.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search box's EditText, inflated from layouts.
 */
public class ExtendedEditText extends EditText {

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
