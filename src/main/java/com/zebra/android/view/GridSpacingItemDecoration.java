/*
 * Spreads a fixed spacing over the columns of a grid RecyclerView by setting each item's offsets
 * from its adapter position, so that every column keeps the same width. includeEdge decides
 * whether the outer left, right, top and bottom edges get the spacing too.
 */
package com.zebra.android.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

	private int spanCount;
	private int spacing;
	private boolean includeEdge;

	public GridSpacingItemDecoration(int spanCount, int spacing,
			boolean includeEdge) {
		this.spanCount = spanCount;
		this.spacing = spacing;
		this.includeEdge = includeEdge;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view); // item position
		int column = position % spanCount; // item column

		if (includeEdge) {
			// A column's right share plus the next column's left share always equals spacing, e.g.
			// spanCount 3, spacing 30: column 0 gets left 30, right 10, and column 1 gets left 20,
			// right 20.
			outRect.left = spacing - column * spacing / spanCount;
			outRect.right = (column + 1) * spacing / spanCount;
			if (position < spanCount) { // top edge
				outRect.top = spacing;
			}
			outRect.bottom = spacing; // item bottom
		} else {
			// With no edge spacing, e.g. spanCount 3, spacing 30: column 0 gets left 0, right 20,
			// and column 1 gets left 10, right 10, so each inner gap is still 30.
			outRect.left = column * spacing / spanCount;
			outRect.right = spacing - (column + 1) * spacing / spanCount;
			// Only rows after the first get a top gap, so the grid's top edge stays flush.
			if (position >= spanCount) {
				outRect.top = spacing; // item top
			}
		}
	}
}
