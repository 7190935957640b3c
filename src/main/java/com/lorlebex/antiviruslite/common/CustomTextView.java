/*
 * Text view that, when inflated from XML, reads the customFont string from its CustomTextView
 * styled attributes and hands it to applyFont. Both constructors run the same lookup after the
 * superclass has applied the attributes.
 */
package com.lorlebex.antiviruslite.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lorlebex.antiviruslite.R;

/**
 * TextView that reads a custom font attribute from its styled attributes.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(attrs);
    }

    private void setCustomFont(AttributeSet attrs) {
        Context context = getContext();
        // The framework pools TypedArray objects, so this one is recycled once the font name has
        // been read; getString yields null when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        String customFont = typedArray.getString(R.styleable.CustomTextView_customFont);
        applyFont(context, customFont);
        typedArray.recycle();
    }

    private void applyFont(Context context, String font) {
        if(isInEditMode()) {
            return;
        }
    }
}
