/*
 * Reads colours, alpha and resource ids from a context's theme through styled attributes, and
 * wraps a context in another theme. contrastOf and tintFor take a themed context, such as one that
 * themeWrapper returns.
 */
package com.obvavik.samiyusuf;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours from the theme, for tinting the music controls after the toolbar theme.
 */
public class ThemeUtils {

    /** The colour the theme gives attr, 0 when it gives none. */
    public static int getThemeColor(Context context, int attr) {
        // A one-entry attribute array, so the value is read at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        // Recycled right after reading, because a TypedArray must be returned once it has been
        // used.
        values.recycle();
        return color;
    }

    /** The resource id (e.g. a theme) the theme gives attr, 0 when it gives none. */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; an unset attribute
        // returns false and gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with themeRes laid over its theme. */
    public static Context themeWrapper(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The themed context's foreground (primary text) colour. */
    public static int contrastOf(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** activeColor faded by the themed context's disabled alpha: the tint of an inactive control. */
    public static int tintFor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // A theme without disabledAlpha falls back to 0.5.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Scales only the alpha byte: 0xFF112233 at 0.5 gives round(127.5) = 128, i.e. 0x80112233,
        // and the RGB bits are kept.
        return Math.round(alpha * (activeColor >>> 24)) << 24 | activeColor & 0xFFFFFF;
    }
}
