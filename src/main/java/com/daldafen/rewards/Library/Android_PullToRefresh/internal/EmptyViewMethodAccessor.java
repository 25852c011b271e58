package com.daldafen.rewards.Library.Android_PullToRefresh.internal;

import android.view.View;

/**
 * Used internally for adapting {@link ListView} or {@link GridView}
 * <code>setEmptyView()</code> method calls.
 *
 */
public interface EmptyViewMethodAccessor {

	/**
	 * {@link ListView} or {@link GridView}
	 * <code>setEmptyView()</code> should call through to this method.
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Calls upto {@link ListView} or {@link GridView}
	 * <code>setEmptyView()</code> method, but with the last empty-view
	 * removed. This allows us to efficiently add our Loading View
	 * back into the View Hierarchy.
	 */
	public void setEmptyViewInternal(View emptyView);
}
