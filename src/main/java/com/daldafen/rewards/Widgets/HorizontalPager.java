/*
 * Measures each child to the pager's own size and lays it out at i times the width, then scrolls
 * to the current screen's offset. A gesture is taken from the children once the finger moves
 * sideways past the touch slop. On release, a drag of more than a quarter of the width switches by
 * one screen and tells the listener.
 */
package com.daldafen.rewards.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its children side by side, each as wide as the pager, and shows one at a time. A swipe
 * left or right of more than a quarter of the width snaps to the next or previous page.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private OnScreenSwitchListener onScreenSwitchListener;
	/**
	 * Index of the child on show. Layout scrolls back to it, so the same screen stays on show
	 * after a resize.
	 */
	private int currentScreen = 0;
	private float downX;
	private final int touchSlop;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		onScreenSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(childWidth, childHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// For example, with a width of 720 the third child spans 1440 to 2160.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			downX = event.getX();
		// Only a MOVE that has drifted more than touchSlop from the DOWN point takes the gesture
		// from the children, so taps still reach them.
		return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			// A drag to the left gives a negative dx and the next screen. At a width of 720 it
			// must go past -180.
			if (dx < -getWidth() / 4f && currentScreen < getChildCount() - 1)
				snapToScreen(currentScreen + 1);
			else if (dx > getWidth() / 4f && currentScreen > 0)
				snapToScreen(currentScreen - 1);
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		currentScreen = screen;
		scrollTo(screen * getWidth(), 0);
		if (onScreenSwitchListener != null)
			onScreenSwitchListener.onScreenSwitched(screen);
	}
}
