/*
 * Styles a NumberPicker for the age gate by passing each child added to it through updateView.
 * That method gives any EditText a bundled bold typeface, black text and a size scaled to screen
 * width. Then it uses reflection to replace the picker's selection divider with a transparent
 * drawable.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class AgeGateNumberPicker extends NumberPicker {
    /**
     * Loaded from assets by the two addView overloads that take layout params; the one-argument
     * overload reuses whatever typeface was loaded before.
     */
    Typeface type;

    public AgeGateNumberPicker(Context context) {
        super(context);
    }

    public AgeGateNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        type = Typeface.createFromAsset(this.getContext().getAssets(), "doodlejumpbold_v2.ttf");
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        type = Typeface.createFromAsset(this.getContext().getAssets(), "doodlejumpbold_v2.ttf");
        updateView(child);
    }

    private void updateView(View view) {
        if (view instanceof EditText){
            ((EditText) view).setTypeface(type);
            //calculating font size
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Screen width in density-independent pixels, taken from the system display metrics
            // rather than from this view's context.
            float dpWidth = metrics.widthPixels / metrics.density;
            float multiplier = 380.0f;
            // Below 500 dp the multiplier stays 1, and from 500 dp up it grows as (dpWidth - 120)
            // / 380, so 600 dp gives 480 / 380 ≈ 1.26 and the 34 sp base becomes about 43 sp.
            if (dpWidth >= 500.0f) {
                multiplier = multiplier - 500.0f + dpWidth;
            }
            multiplier = multiplier / 380.0f;

            // setTextSize(float) takes scaled pixels; devices older than Jelly Bean get the
            // smaller 22 sp base before scaling.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ((EditText) view).setTextSize(22.0f * multiplier);
            } else {
                ((EditText) view).setTextSize(34.0f * multiplier);
            }
            ((EditText) view).setTextColor(Color.BLACK);
        }
        // Runs for every added child, not only EditText, so the divider is set again on each
        // addView.
        changeDividerColor(this, Color.parseColor("#00ffffff"));
    }

    private void changeDividerColor(NumberPicker pNumberPicker, int color) {
        // Searches NumberPicker's own declared fields, not this subclass's, for the private
        // divider drawable; if no such field exists the loop ends and nothing changes.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(pNumberPicker, new ColorDrawable(color));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    // A failure is only logged, and the picker keeps its default divider.
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
