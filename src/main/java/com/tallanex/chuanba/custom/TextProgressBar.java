/*
 * Draws a centred text label over a horizontal ProgressBar. setText stores the label and asks for
 * a redraw, and onDraw paints the label after the bar itself.
 */
package com.tallanex.chuanba.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with a line of text (e.g. "120/200") drawn in its centre.
 */
public class TextProgressBar extends ProgressBar {
	private String text = "";
	private Paint paint;

	public TextProgressBar(Context context) {
		// Passing the horizontal style attribute makes both constructors build a bar, not a
		// spinner.
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		initPaint();
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	/**
	 * null becomes the empty string, which onDraw skips without drawing.
	 */
	public synchronized void setText(String text) {
		this.text = (text == null) ? "" : text;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text.length() == 0) {
			return;
		}
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		float x = (getWidth() - paint.measureText(text)) / 2;
		// rect.top is negative above the baseline, so this centres the glyph box vertically:
		// height 40, top -9 and bottom 3 give baseline 23 and ink from 14 to 26.
		float y = (getHeight() - rect.top - rect.bottom) / 2f;
		canvas.drawText(text, x, y, paint);
	}
}
