package com.daldafen.rewards.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a track with a knob at the right and an "ON" label when checked, at the left
 * and "OFF" when not, greyed out when disabled. A tap toggles it.
 */
public class SwitchButton extends CompoundButton {
	private static final int COLOR_ON = Color.rgb(0x2E, 0x7D, 0x32);
	private static final int COLOR_OFF = Color.rgb(0x9E, 0x9E, 0x9E);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(120, widthMeasureSpec);
		int height = resolveSize(56, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		paint.setAlpha(255);
		paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		if (!isEnabled())
			paint.setAlpha(90);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);

		paint.setColor(Color.WHITE);
		float knobX = isChecked() ? w - h / 2f : h / 2f;
		canvas.drawCircle(knobX, h / 2f, h / 2f - 4, paint);

		paint.setTextSize(h * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		String label = isChecked() ? "ON" : "OFF";
		float labelX = isChecked() ? (w - h) / 2f : h + (w - h) / 2f;
		canvas.drawText(label, labelX, h / 2f - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
