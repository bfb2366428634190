package com.obvavik.raghebmustafa;

import android.content.Context;

/**
 * The names of the screens listed in R.array.activity_000_classes, by the same index.
 */
final class ActivityNames {

	private ActivityNames() {
	}

	/**
	 * Returns an empty string for an index outside the list, such as -1.
	 */
	static String get(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_names);
		return index >= 0 && index < names.length ? names[index] : "";
	}
}
