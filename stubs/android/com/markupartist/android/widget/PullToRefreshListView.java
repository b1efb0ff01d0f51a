/*
 * Stand-in for markupartist's PullToRefreshListView (com.markupartist.android.widget.PullToRefreshListView).
 * A ListView with a header row: a tap on the header, or a pull down from the top of the list by more than
 * PULL_THRESHOLD_DP, calls the OnRefreshListener and shows "Loading..." until onRefreshComplete().
 * The header is list position 0, so adapter items start at position 1.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_THRESHOLD_DP = 60;
	private static final String TEXT_PULL = "Pull to refresh";
	private static final String TEXT_LOADING = "Loading...";
	private OnRefreshListener mOnRefreshListener;
	private TextView mHeader;
	private boolean mRefreshing;
	private float mDownY = -1;
	private float mThreshold;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mThreshold = PULL_THRESHOLD_DP * density;
		int padding = (int) (12 * density);
		// The header is a plain TextView in this stub, while the library's header also shows an
		// arrow, a progress spinner and a last-updated line.
		mHeader = new TextView(context);
		mHeader.setText(TEXT_PULL);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(padding, padding, padding, padding);
		mHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setText(TEXT_PULL);
	}

	private void refresh() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		mHeader.setText(TEXT_LOADING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && ev.getY() - mDownY > mThreshold && isAtTop()) {
				refresh();
			}
			mDownY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
