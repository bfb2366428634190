package com.obvavik.raghebmustafa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is fetched or shown, and the
 * space kept for one is hidden.
 */
final class ContentAds {

	private ContentAds() {
	}

	static void load(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}
}
