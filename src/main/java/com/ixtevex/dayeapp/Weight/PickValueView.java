package com.ixtevex.dayeapp.Weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Arrays;

/**
 * A picker of one or two columns of strings, one NumberPicker per column (left = child 0,
 * right = child 1). Each setValueData call rebuilds the columns.
 */
public class PickValueView extends LinearLayout implements NumberPicker.OnValueChangeListener {
    private String[] leftValues, rightValues;
    private onSelectedChangeListener listener;

    public PickValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * One column showing {@code values}, starting on {@code shown}.
     */
    public void setValueData(String[] values, String shown) {
        setValueData(values, shown, null, null);
    }

    /**
     * Two columns; each starts on its shown string (the first entry when it is not in the list).
     */
    public void setValueData(String[] left, String leftShown, String[] right, String rightShown) {
        leftValues = left;
        rightValues = right;
        removeAllViews();
        addColumn(left, leftShown);
        if (right != null) {
            addColumn(right, rightShown);
        }
    }

    public void setOnSelectedChangeListener(onSelectedChangeListener listener) {
        this.listener = listener;
    }

    private void addColumn(String[] values, String shown) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(Math.max(0, Arrays.asList(values).indexOf(shown)));
        picker.setOnValueChangedListener(this);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        picker.setValue(newVal);
        if (listener == null) {
            return;
        }
        String left = leftValues[((NumberPicker) getChildAt(0)).getValue()];
        String right = rightValues == null ? null : rightValues[((NumberPicker) getChildAt(1)).getValue()];
        listener.onSelected(this, left, right, null);
    }

    /**
     * Called with the shown strings when the user picks; right is null for one column, third
     * is always null.
     */
    public interface onSelectedChangeListener {
        void onSelected(PickValueView view, Object leftValue, Object rightValue, Object thirdValue);
    }
}
