package com.selberia.radioAcidJazz;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {

	/** The resource id the context's theme attribute points at, 0 if the theme does not set it. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/** The context's theme with the style applied over it. */
	public static Resources.Theme getTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getIconColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	public static int getAccentColor(Resources.Theme theme, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { R.attr.colorAccent });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
