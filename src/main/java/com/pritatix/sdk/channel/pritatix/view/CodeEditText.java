/*
 * Input box that watches its own text and reports the code whenever the text length equals the
 * code length. That length is read from the box's input filters on every change, so changing
 * maxLength at run time moves the point where the listener fires.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input box for an SMS code. It calls its OnTextFinishListener each time the text reaches the
 * full code length: the box's maxLength (android:maxLength) if it has one, otherwise 6.
 */
public class CodeEditText extends EditText {

    private static final int DEFAULT_CODE_LENGTH = 6;

    /**
     * Only one listener is kept: a new one replaces it, and null stops the reports.
     */
    private OnTextFinishListener mOnTextFinishListener;

    public interface OnTextFinishListener {
        /**
         * @param text   the full code
         * @param length its length
         */
        void onTextFinish(CharSequence text, int length);
    }

    public CodeEditText(Context context) {
        super(context);
        init();
    }

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnTextFinishListener(OnTextFinishListener listener) {
        this.mOnTextFinishListener = listener;
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With maxLength 4, typing the 4th digit fires; deleting one and typing it again
                // fires again. The length > 0 check keeps an empty box from firing when the max is
                // 0.
                if (mOnTextFinishListener != null && s.length() > 0 && s.length() == getCodeLength()) {
                    mOnTextFinishListener.onTextFinish(s.toString(), s.length());
                }
            }
        });
    }

    /**
     * The first LengthFilter found decides, and any later ones are ignored.
     */
    private int getCodeLength() {
        InputFilter[] filters = getFilters();
        if (filters != null) {
            for (InputFilter filter : filters) {
                if (filter instanceof InputFilter.LengthFilter) {
                    return ((InputFilter.LengthFilter) filter).getMax();
                }
            }
        }
        // With no LengthFilter the text can grow past 6, and the listener fires only while it is
        // exactly 6 long.
        return DEFAULT_CODE_LENGTH;
    }
}
