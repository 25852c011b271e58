package com.daldafen.rewards.Library.Android_PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Wraps a scrollable view and keeps the direction from which a pull may refresh it.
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

	private Mode mode = Mode.PULL_FROM_START;
	protected final T refreshableView;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Mode getMode() {
		return mode;
	}
}
