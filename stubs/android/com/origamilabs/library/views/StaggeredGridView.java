/*
 * Stand-in for origamilabs' StaggeredGridView (com.origamilabs.library.views.StaggeredGridView).
 * Lays out every item of a ListAdapter in two columns, each item at column width in the column that
 * is shortest so far. It does not scroll by itself: its height is that of the tallest column, so it
 * goes inside a ScrollView. A tap on an item calls the OnItemClickListener.
 */
package com.origamilabs.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class StaggeredGridView extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	/**
	 * Fixed at two columns in this stub, whereas the library's StaggeredGridView lets
	 * setColumnCount choose the number.
	 */
	private static final int COLUMNS = 2;
	private ListAdapter mAdapter;
	private int mItemMargin;
	private OnItemClickListener mOnItemClickListener;
	private int mColumnWidth;
	private int[] mLefts = new int[0];
	private int[] mTops = new int[0];

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public StaggeredGridView(Context context) {
		super(context);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	public void setItemMargin(int marginPixels) {
		mItemMargin = marginPixels;
		requestLayout();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	private void populate() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Each item view is built anew with no view to reuse on every data change, whereas the
			// library recycles item views.
			final View child = mAdapter.getView(i, null, this);
			final int position = i;
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(StaggeredGridView.this, v, position,
								mAdapter.getItemId(position));
					}
				}
			});
			addView(child);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		mColumnWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()
				- mItemMargin * (COLUMNS - 1)) / COLUMNS);
		int[] columnBottoms = new int[COLUMNS];
		for (int c = 0; c < COLUMNS; c++) {
			columnBottoms[c] = getPaddingTop();
		}
		int count = getChildCount();
		mLefts = new int[count];
		mTops = new int[count];
		int childWidthSpec = MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int lpHeight = child.getLayoutParams().height;
			int childHeightSpec = lpHeight >= 0
					? MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, childHeightSpec);
			int column = 0;
			for (int c = 1; c < COLUMNS; c++) {
				if (columnBottoms[c] < columnBottoms[column]) {
					column = c;
				}
			}
			mLefts[i] = getPaddingLeft() + column * (mColumnWidth + mItemMargin);
			mTops[i] = columnBottoms[column];
			columnBottoms[column] += child.getMeasuredHeight() + mItemMargin;
		}
		int contentHeight = 0;
		for (int c = 0; c < COLUMNS; c++) {
			contentHeight = Math.max(contentHeight, columnBottoms[c]);
		}
		contentHeight += getPaddingBottom();
		setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount() && i < mTops.length; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.layout(mLefts[i], mTops[i], mLefts[i] + child.getMeasuredWidth(),
					mTops[i] + child.getMeasuredHeight());
		}
	}
}
