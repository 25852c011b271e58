package com.daldafen.rewards.Helpers.ResolutionSet;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales views from the design screen, 720 x 1280 px, to the measured one. The layouts and the
 * pixel sizes in the code (the 420 x 195 card banner, the 410 px popup) are written for the design
 * screen. Until setResolution runs every factor is 1.
 */
public class ResolutionSet {
	public static final float DESIGN_WIDTH = 720.f;
	public static final float DESIGN_HEIGHT = 1280.f;

	public static ResolutionSet _instance = new ResolutionSet();

	public static float fXpro = 1.f;
	public static float fYpro = 1.f;
	/** Factor for text and square sizes: the smaller of the two. */
	public static float fPro = 1.f;

	public void setResolution(int width, int height) {
		// A view not yet measured reports 0; the factors then stay as they are.
		if (width <= 0 || height <= 0)
			return;
		fXpro = width / DESIGN_WIDTH;
		fYpro = height / DESIGN_HEIGHT;
		fPro = Math.min(fXpro, fYpro);
	}

	/**
	 * Scales the fixed sizes, margins, paddings and text sizes of the view and all its children.
	 * Sizes given as match_parent or wrap_content are left as they are.
	 */
	public void iterateChild(View view) {
		if (view == null)
			return;

		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			if (lp.width > 0)
				lp.width = (int) (lp.width * fXpro);
			if (lp.height > 0)
				lp.height = (int) (lp.height * fYpro);
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.setMargins((int) (mlp.leftMargin * fXpro), (int) (mlp.topMargin * fYpro),
						(int) (mlp.rightMargin * fXpro), (int) (mlp.bottomMargin * fYpro));
			}
			view.setLayoutParams(lp);
		}
		view.setPadding((int) (view.getPaddingLeft() * fXpro), (int) (view.getPaddingTop() * fYpro),
				(int) (view.getPaddingRight() * fXpro), (int) (view.getPaddingBottom() * fYpro));

		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * fPro);
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				iterateChild(group.getChildAt(i));
		}
	}
}
