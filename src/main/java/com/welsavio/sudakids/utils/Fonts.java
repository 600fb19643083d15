package com.welsavio.sudakids.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Fonts {

    /**
     * The app's one typeface.
     */
    private static final Typeface TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

    /**
     * Puts the app's typeface on the view and on every TextView below it.
     */
    public static void setGlobalFont(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(TYPEFACE);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setGlobalFont(group.getChildAt(i));
            }
        }
    }
}
