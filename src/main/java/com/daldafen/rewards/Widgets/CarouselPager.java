package com.daldafen.rewards.Widgets;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;

/**
 * A pager of cards where the neighbours of the current card show, smaller, at its sides through
 * the negative page margin the caller sets. The listener is told when the carousel is shown again
 * after being hidden with a parent view.
 */
public class CarouselPager extends ViewPager {

	public interface CarouselListener {
		void onShow();
	}

	private static final float NEIGHBOUR_SCALE = 0.85f;

	private CarouselListener listener;
	private Display display;

	public CarouselPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(CarouselListener listener) {
		this.listener = listener;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	/** Sizes every card from its distance to the card in the middle. */
	public void update() {
		scalePages(getScrollX());
	}

	/** Sizes the card at index and the two at its sides for the position the pager moves to. */
	public void getReadyWithNextTwoView(int index) {
		scalePages(index * (pageWidth() + getPageMargin()));
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		update();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (changedView != this && visibility == VISIBLE && listener != null)
			listener.onShow();
	}

	private int pageWidth() {
		if (getWidth() > 0 || display == null)
			return getWidth();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	private void scalePages(int scrollX) {
		int step = pageWidth() + getPageMargin();
		if (step <= 0)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			float distance = Math.min(1f, Math.abs(page.getLeft() - scrollX) / (float) step);
			float scale = 1f - (1f - NEIGHBOUR_SCALE) * distance;
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
