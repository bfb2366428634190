package com.obvavik.raghebmustafa;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Screen size and theme colours.
 */
final class DisplayUtils {

	private DisplayUtils() {
	}

	static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The resource id that a theme attribute points at, or 0 when the theme does not set it.
	 */
	static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The primary colour of the given theme.
	 */
	static int getThemeColor(Context context, int theme) {
		TypedArray array = context.obtainStyledAttributes(theme, new int[] {R.attr.colorPrimary});
		int color = array.getColor(0, Color.BLACK);
		array.recycle();
		return color;
	}

	/**
	 * White on dark colours, black on light ones.
	 */
	static int getContrastColor(int color) {
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance < 128 ? Color.WHITE : Color.BLACK;
	}
}
