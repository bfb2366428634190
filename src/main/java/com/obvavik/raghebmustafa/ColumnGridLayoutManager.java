package com.obvavik.raghebmustafa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
 *
 * Extends [GridLayoutManager] with auto column count computation
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int columns;

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int columns)
	{
		super(context, columns);
	}

	/**
	 * Returns the given column count unless the view is attached, laid out, and on a tablet. There
	 * it tries columns through columns+8 and picks the count whose panel width is closest to
	 * screen width divided by columns, stopping once the difference grows.
	 */
	protected final int computeSpanCount(int columns)
	{
		// bail out if no RecyclerView has been set:
		// nothing to do
		RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView == null)
		{
			return columns;
		}

		// bail out if RecyclerView's layout width isn't available yet
		if(recyclerView.getWidth() == 0)
		{
			// setup layout handler to get notified when the RecyclerView has been
			// layed out
			recyclerView.getViewTreeObserver().
					addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

			return columns;
		}

		// recyclerView layout is finished
		Context context = recyclerView.getContext();

		// if the target device is a tablet
		if (DisplayUtils.isTablet(context))
		{
			// determine optimal panel width by dividing screen width by
			// number of columns
			int panelWidth = DisplayUtils.getScreenWidth(context) / columns;

			int minColumnDiff = Integer.MAX_VALUE;
			int currentMinColumns = columns;

			// try to find an optimal column count that provides panels with
			// a width close to the default panelWidth; this is done by
			// computing candidate column counts based on the actual
			// recyclerView width and comparing the default panelWidth with
			// the result
			// the minimal difference between these 2 values serves as an
			// indicator for the optimal panel width, and thus the optimal
			// column count
			// NOTE: minColumnDiff starts at the maximum difference value,
			// then serves as a starting threshold value to detect actual
			// column width differences
			int diff, prevColumnDiff = Integer.MAX_VALUE;

			for (int cols = 0; cols < 9; cols++)
			{
				// determine panel width with current column count
				int columnWidth = recyclerView.getWidth() / (columns + cols);

				// compute how much current panel width differs from default
				// panel width
				diff = Math.abs(columnWidth - panelWidth);

				// if difference is smaller than current minimum
				if (diff < minColumnDiff)
				{
					// then set the new minimum value
					minColumnDiff = diff;
					// and the new minimum column count
					currentMinColumns = columns + cols;
				}
				// else as soon as the current difference has become higher than
				// the previous difference
				else if (diff > prevColumnDiff)
				{
					// return the minimum column count we found
					return currentMinColumns;
				}

				// set previous difference
				prevColumnDiff = diff;
			}
			return currentMinColumns;
		}

		// return the given column count unchanged
		return columns;
	}




	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);

		recyclerViewRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(columns));
	}




	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		// Cleared so a later computeSpanCount returns the given count unchanged and the detached
		// view can be collected.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
        public void setSpanCount(int spanCount)
        {
                super.setSpanCount(spanCount);
                // Keeps columns in step with the span count, so the next computation starts from
                // the last result.
                columns = spanCount;
        }
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}


		@Override
		public final void onGlobalLayout()
		{
			// removeOnGlobalLayoutListener only exists from API 16; older releases need the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager)recyclerView.getLayoutManager()).
					setSpanCount(computeSpanCount(columns));
		}
	}
}
