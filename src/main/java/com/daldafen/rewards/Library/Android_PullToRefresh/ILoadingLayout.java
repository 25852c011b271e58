package com.daldafen.rewards.Library.Android_PullToRefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface that allows customisation of the Loading Layout is used by both the Header and Footer Layouts.
 *
 */
public interface ILoadingLayout {

	abstract void setLastUpdatedLabel(CharSequence label);

	abstract void setLoadingDrawable(Drawable drawable);

	/**
	 * Each label setter changes the text for one state only: pull, release or refreshing.
	 */
	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);

    void setTextTypeface(Typeface tf);
}
