package com.daldafen.rewards.Library.Android_PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Wraps a scrollable view that a pull may refresh; while pulling is disabled, the view does not
 * give way past its ends.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		/** No pull refreshes. */
		DISABLED,
		/** Pulling down from the top refreshes. */
		PULL_FROM_START,
		/** Pulling up from the bottom refreshes. */
		PULL_FROM_END,
		/** Both directions refresh. */
		BOTH
	}

	protected final T refreshableView;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public void setMode(Mode mode) {
		refreshableView.setOverScrollMode(mode == Mode.DISABLED ? OVER_SCROLL_NEVER : OVER_SCROLL_ALWAYS);
	}
}
