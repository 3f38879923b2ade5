package com.mivorio.dev453956.app993481;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours from the app's themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme or style that a theme attribute names, such as R.attr.toolbar_theme; 0 when unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The primary text colour of a theme: the system colour resource it names (see resolveColorRes),
     * or the colour itself.
     */
    public static int resolveThemeColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        try {
            TypedValue value = array.peekValue(0);
            if (value == null) {
                return 0;
            }
            if (value.resourceId != 0 && (value.resourceId >>> 24) != 0x01) {
                return array.getColor(0, 0);
            }
            return (value.resourceId != 0) ? value.resourceId : value.data;
        } finally {
            array.recycle();
        }
    }

    /** A system colour resource as its colour; anything else is taken to be a colour already. */
    public static int resolveColorRes(int colorOrResId) {
        try {
            return Resources.getSystem().getColor(colorOrResId);
        } catch (Resources.NotFoundException e) {
            return colorOrResId;
        }
    }
}
