/*
 * Flows visible children into left-to-right rows with fixed gaps, wrapping when a child would pass
 * the right padding. onMeasure and onLayout run the same row walk. The first sizes each child and
 * adds up the rows, and the second places the children where that walk puts them, so a change to
 * the wrap rule must be made in both.
 */
package com.tallanex.chuanba.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row when the next child does not
 * fit in the remaining width.
 */
public class LineBreakLayout extends ViewGroup {
	/**
	 * Gaps in pixels, set once from dp by init(): 10dp between children in a row and 6dp between
	 * rows.
	 */
	private int horizontalSpacing;
	private int verticalSpacing;

	public LineBreakLayout(Context context) {
		super(context);
		init();
	}

	public LineBreakLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 1.75, 10dp gives 17.5
		// + 0.5 = 18 and 6dp gives 10.5 + 0.5 = 11.
		horizontalSpacing = (int) (10 * density + 0.5f);
		verticalSpacing = (int) (6 * density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// An unspecified width has no right edge, so every child stays on one row.
		int maxRight = (widthMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
				: widthSize - getPaddingRight();

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int usedWidth = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// 换行
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + verticalSpacing;
				rowHeight = 0;
			}
			// usedWidth is the furthest right edge reached, without the trailing gap.
			usedWidth = Math.max(usedWidth, x + childWidth);
			x += childWidth + horizontalSpacing;
			rowHeight = Math.max(rowHeight, childHeight);
		}
		int height = y + rowHeight + getPaddingBottom();
		int width = usedWidth + getPaddingRight();
		// resolveSize keeps an exact width, caps the total at an at-most width and otherwise uses
		// the total. When the width ends up as usedWidth plus right padding, onLayout's maxRight
		// equals usedWidth, so it breaks rows exactly as here.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// maxRight comes from the final width, not from the measure spec.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + verticalSpacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + childWidth, y + childHeight);
			x += childWidth + horizontalSpacing;
			rowHeight = Math.max(rowHeight, childHeight);
		}
	}
}
