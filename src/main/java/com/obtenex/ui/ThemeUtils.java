/*
 * Applies the theme stored in the shared "theme_type" preference and resolves color attributes
 * against the current theme.
 */
package com.obtenex.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.obtenex.NavigationMenuFragment;
import com.obtenex.R;

/**
 * The theme the user picked in the menu ("theme_type" in "ssprefs").
 */
public class ThemeUtils {

    public static void setTheme(Activity activity) {
        int themeType = activity.getSharedPreferences("ssprefs", Context.MODE_PRIVATE)
                .getInt("theme_type", NavigationMenuFragment.THEME_DEFAULT);
        // Only THEME_DARK picks the dark style; any other stored value, or none, gives AppTheme.
        // It has to run before the activity inflates its views.
        activity.setTheme(themeType == NavigationMenuFragment.THEME_DARK ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    public static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // An attribute that points at a color resource is looked up by its id; a literal color
        // comes from data, and an attribute the theme lacks yields 0.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
