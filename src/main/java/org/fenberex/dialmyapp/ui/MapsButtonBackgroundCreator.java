package org.fenberex.dialmyapp.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

/**
 * Background of the address picker's send button: a top-to-bottom gradient with a border; pressed,
 * the gradient turns upside down. A missing color takes the default one.
 */
public class MapsButtonBackgroundCreator {
    private static final int DEFAULT_START_COLOR = 0xFF1565C0;
    private static final int DEFAULT_END_COLOR = 0xFF0D47A1;
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;

    public static StateListDrawable getMapsButtonBackground(float borderWidth, String borderColor, String startColor, String endColor) {
        int start = color(startColor, DEFAULT_START_COLOR);
        int end = color(endColor, DEFAULT_END_COLOR);
        int border = color(borderColor, DEFAULT_BORDER_COLOR);
        StateListDrawable states = new StateListDrawable();
        // The pressed state must come first: StateListDrawable uses the first matching entry, and
        // WILD_CARD matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, gradient(borderWidth, border, end, start));
        states.addState(StateSet.WILD_CARD, gradient(borderWidth, border, start, end));
        return states;
    }

    private static GradientDrawable gradient(float borderWidth, int border, int from, int to) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{from, to});
        // A zero or negative width draws no border. Fractional widths are rounded, e.g. 1.5 gives
        // 2.
        if (borderWidth > 0) drawable.setStroke(Math.round(borderWidth), border);
        return drawable;
    }

    private static int color(String color, int dflt) {
        // Only null takes the default. A string Color.parseColor cannot read throws
        // IllegalArgumentException.
        return color != null ? Color.parseColor(color) : dflt;
    }
}
