/*
 * Small replacement for the code entry library in com.github.cirno_poi.verifyedittextlibrary,
 * written from this app's callers, since no package registry serves it.
 */
package com.github.cirno_poi.verifyedittextlibrary;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A PIN field: up to four digits.
 */
public class VerifyEditText extends EditText {
    private static final int DIGITS = 4;

    public VerifyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(DIGITS)});
    }

    /**
     * What the user typed so far.
     */
    public String getContent() {
        return getText().toString();
    }
}
