package com.obvavik.raghebmustafa;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: an AppCompat activity under the theme's action bar. Its onCreate
 * sets the screen's content view, its onPostCreate hands the screen the toolbar's colour and
 * accent; Up goes back to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent screen that Up can return to.
	 */
	static class ParentNavigation {

		boolean isParentReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			return parents != null && parents.length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The colours go to the screen only here, once its own onCreate has built the views they paint.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorAccent});
		int toolbarColor = colors.getColor(0, -1);
		int accentColor = colors.getColor(1, -1);
		colors.recycle();
		onToolbarSwatchReady(toolbarColor, accentColor);
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Called with the menu that the screen has inflated.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hasOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The class names of the screens that this one can go up to; none by default.
	 */
	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called from onPostCreate with the toolbar's colour and the accent, -1 where the theme has none.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A screen with Up is opened from its parent, so finishing it returns there.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
