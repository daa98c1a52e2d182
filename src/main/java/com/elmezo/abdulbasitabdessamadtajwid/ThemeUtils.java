/*
 * Static helpers that read the current theme: the resource an attribute points to, a context
 * wrapped in another style, and the primary text colour.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute refers to, such as the style named by R.attr.toolbar_theme;
     * 0 when the theme does not set it.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the end; resourceId is also 0 when the
        // attribute resolves to an inline value rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * context with the given style laid over its theme.
     */
    public static Context createThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The theme's android:textColorPrimary (the default colour of a colour list); white when the
     * theme has none.
     */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            // A TypedArray from obtainStyledAttributes must be recycled, so finally runs it even
            // if getColor throws.
            a.recycle();
        }
    }
}
