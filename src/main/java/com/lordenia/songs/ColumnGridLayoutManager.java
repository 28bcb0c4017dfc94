/*
 * Grid layout manager that, once attached to a RecyclerView, may replace the requested column
 * count with a larger one whose column width comes closest to half the screen width divided by the
 * requested count. Whether it searches at all depends on ScreenUtils.tryVariousSpanCounts. If the
 * view has no width yet, a one-shot global-layout listener repeats the calculation after layout.
 * The requested count is kept so each recalculation starts from it, not from the count chosen last
 * time.
 */
package com.lordenia.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	
	/**
	 * Held weakly so the manager does not keep a detached view alive; while it is empty,
	 * calculateSpanCount returns its input unchanged.
	 */
	protected WeakReference<RecyclerView> attachedView = new WeakReference<RecyclerView>(null);
	/**
	 * The requested span count, which every recalculation starts from.
	 */
	protected int spanCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.spanCount = spanCount;
	}
	
	protected final int calculateSpanCount(int spanCount) {
		
		final RecyclerView recyclerView = attachedView.get();
		if (recyclerView == null) return spanCount;
		
		// A width of 0 means the view has not been laid out, so the requested count is used for
		// now and the listener applies the real choice later.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return spanCount;
		}
		
		final Context context = recyclerView.getContext();
		
		final boolean tryVariousSpanCounts = ScreenUtils.tryVariousSpanCounts(context);

		if (!tryVariousSpanCounts) {
			return spanCount;
		} else {
			
			final int recyclerViewWidth = recyclerView.getWidth();
			final int halfScreenWidth = ScreenUtils.getHalfScreenWidth(context);
			// Example: half screen 540 px and spanCount 2 give a target of 270 px.
			final int targetColumnWidth = halfScreenWidth / spanCount;
			
			int bestSpanCount = spanCount;
			int bestColumnWidthDiff = Integer.MAX_VALUE;
			int prevColumnWidthDiff = Integer.MAX_VALUE;
			
			// stop as soon as the column width starts moving away from the target again
			for (int i = 0; i < 9; ++i) {
				
				// Continuing the example with a 1080 px view: 2 columns give 540 (diff 270), 3
				// give 360 (diff 90), 4 give 270 (diff 0), 5 give 216 (diff 54, worse than the
				// last), so the loop stops and returns 4; ties keep the smaller count.
				final int currentSpanCount = spanCount + i;
				final int columnWidth = recyclerViewWidth / currentSpanCount;
				final int columnWidthDiff = Math.abs(columnWidth - targetColumnWidth);
				
				if (columnWidthDiff < bestColumnWidthDiff) {
					bestColumnWidthDiff = columnWidthDiff;
					bestSpanCount = currentSpanCount;
				} else if (columnWidthDiff > prevColumnWidthDiff) {
					break;
				}
				
				prevColumnWidthDiff = columnWidthDiff;
			}
			
			return bestSpanCount;
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		attachedView = new WeakReference<RecyclerView>(view);
		
		// Starts from the stored requested count, not the count currently in effect.
		setSpanCount(calculateSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		attachedView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		
		super.setSpanCount(spanCount);
	}
	
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView baseView) {
			this.recyclerView = baseView;
		}

		@Override
		public final void onGlobalLayout() {
				// The listener removes itself before recalculating, so each registration fires
				// once; the older method name is needed below Jelly Bean.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				
				((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
