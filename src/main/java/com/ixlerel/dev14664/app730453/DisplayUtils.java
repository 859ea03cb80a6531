/*
 * Reads colours and resource ids from themes and grid settings from resources, and derives the
 * controls' on and off colours from the toolbar's text colour. Each TypedArray is recycled in a
 * finally block, so it is released even when a lookup throws.
 */
package com.ixlerel.dev14664.app730453;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Theme attribute and colour lookups, and the grid's auto-fit settings. */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int getAttrResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The colour a theme attribute holds, or 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The primary text colour of the given theme style (black when it has none). */
    public static int getThemeTextColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        try {
            // Unlike the other lookups, this one reads from the given style, not from the
            // context's current theme.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** Controls take the toolbar's text colour, made opaque. */
    public static int getPrimaryColor(int swatchTextColor) {
        // OR-ing in 0xFF000000 sets alpha to 255 and keeps the RGB, e.g. 0x8A112233 becomes
        // 0xFF112233.
        return swatchTextColor | 0xFF000000;
    }

    /** The "off" look: the primary colour at half the toolbar text colour's opacity. */
    public static int getSecondaryColor(int swatchTextColor, int primaryColor) {
        // Keeps the primary colour's RGB and puts half the text colour's alpha in the top byte;
        // e.g. text alpha 0x8A (138) gives 69 (0x45), so primary 0xFF112233 becomes 0x45112233.
        // Integer division rounds an odd alpha down.
        return (primaryColor & 0x00FFFFFF) | ((Color.alpha(swatchTextColor) / 2) << 24);
    }

    public static boolean isAutoFitEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_auto_fit);
    }

    /** The width in pixels that a grid's original column count is meant for. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
