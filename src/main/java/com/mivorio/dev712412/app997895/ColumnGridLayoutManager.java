/*
 * Recomputes a GridLayoutManager's span count from the last requested count each time it attaches
 * to a RecyclerView. The view is held weakly between attach and detach. If the view has no width
 * yet, a one-shot global layout listener repeats the computation after layout. With adaptive
 * columns, it searches upward from the requested count for the best match against the screen;
 * otherwise it keeps the request. Recomputed spans go through super.setSpanCount, so columnCount
 * still holds the caller's request.
 */
package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * @file ColumnGridLayoutManager
 *
 * This needs to handle two conditions - not attached to a RecyclerView and becoming attached to
 * a RecyclerView after its initialisation
 */
@SuppressWarnings("WeakerAccess")
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	/**
	 * Tracks the last span count requested by callers, and recomputation starts from it.
	 */
	protected int columnCount;

	public ColumnGridLayoutManager( Context context, int spanCount ) {
		super( context, spanCount );
	}

	/**
	 * Returns the requested count unchanged when there is no attached view, when the view is not
	 * laid out, or when adaptive columns are off.
	 */
	protected final int computeSpanCount( int rowWidth ){
		RecyclerView recyclerView = recyclerViewRef.get();

		if( recyclerView == null ){
			return rowWidth;
		}

		// Not laid out yet
		if ( recyclerView.getWidth() == 0 ) {
			// Schedule retest when width is not 0
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new GlobalLayoutSpanUpdater(recyclerView));
			return rowWidth;
		}

		Context context = recyclerView.getContext();

		if( ThemeUtils.usesAdaptiveColumns(context) ){
			int width = recyclerView.getWidth();
			int idealWidth = ThemeUtils.getScreenWidth(context);
			// Target column count: the screen width divided by the requested count.
			int idealColumns = idealWidth / rowWidth;
			int columnCount = rowWidth;
			int lowestDelta = Integer.MAX_VALUE;
			int lastDelta = Integer.MAX_VALUE;

			// Tries the requested count plus 0 to 8 and keeps the first with the smallest
			// difference between width divided by the trial and the target. For example, with
			// width 1500, screen 1200 and request 4, the target is 300. Trial 4 gives 375 (delta
			// 75), trial 5 gives 300 (delta 0), and trial 6 gives 250 (delta 50), which stops the
			// search, so the result is 5.
			for( int trialColumns = 0; trialColumns < 9; trialColumns ++ ){
				int trialRowWidth = rowWidth + trialColumns;
				int trialDelta = Math.abs(( width / trialRowWidth ) - idealColumns );

				if( trialDelta < lowestDelta ){
					lowestDelta = trialDelta;
					columnCount = trialRowWidth;
				}else if( trialDelta > lastDelta ){
					break;
				}
				lastDelta = trialDelta;
			}

			return columnCount;

		}else{
			int width = recyclerView.getWidth();
		}

		return rowWidth;
	}

	@Override
	public void onAttachedToWindow( RecyclerView recyclerView ) {
		super.onAttachedToWindow( recyclerView );

		recyclerViewRef = new WeakReference<>( recyclerView );
		// Calls super.setSpanCount so the computed span does not replace the requested
		// columnCount.
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler ) {
		super.onDetachedFromWindow( view, recycler );

		// With the reference cleared, later computations return the request unchanged until the
		// manager is attached again.
		recyclerViewRef = new WeakReference<>( null );
	}

	@Override
	public void setSpanCount( int spanCount ) {
		super.setSpanCount(spanCount);
		// Keeps columnCount in step with requested span changes; recomputed ones bypass this.
		columnCount = spanCount;
	}

	protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutSpanUpdater( RecyclerView recyclerView ){
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			View view = recyclerView;
			// The listener removes itself first so that it runs only once; API levels below 16
			// only have the older method name.
			if (Build.VERSION.SDK_INT < 16) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// The outer class's super.setSpanCount leaves columnCount holding the request rather
			// than the computed value.
			ColumnGridLayoutManager.super.setSpanCount( computeSpanCount(columnCount) );
		}
	}
}
