/*
 * Stacks a hidden header above a ListView that has a footer, and runs a small state machine over
 * them. onInterceptTouchEvent takes a gesture over once the finger moves down past the touch slop
 * while the list is at its top; onTouchEvent then shows the header and, on a release past
 * mRefreshDistance, calls onRefresh. A footer tap, or the list settling with its footer visible,
 * calls onMore through fetchMore. isRefreshing blocks both actions until RefreshComplete is
 * called, and isLoadingMore blocks further load-mores until notifyDidMore is called.
 */
package com.app.waiguo.pulldown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.waiguo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-down header (pull past it and release to refresh) and a "more" footer
 * (tap it, or scroll to the end of the list, to load more).
 */
public class PullDownView extends LinearLayout {

	/**
	 * onRefresh fires once per qualifying release and onMore once per fetchMore that passes its
	 * guards; neither fires again before the matching completion call.
	 */
	public interface OnPullDownListener {
		void onRefresh();
		void onMore();
	}

	private View mHeader;
	private ImageView mArrow;
	private ProgressBar mHeaderProgress;
	private TextView mTips;
	private TextView mLastUpdated;
	private ListView mListView;
	private View mFooter;
	private TextView mFooterText;
	private ProgressBar mFooterLoading;
	private OnPullDownListener mListener;

	/**
	 * Cleared only by setHideHeader; while it is false, both touch handlers step aside and the
	 * header never shows.
	 */
	private boolean isHeaderEnabled = true;
	/**
	 * Cleared by setHideFooter and set again by setShowFooter; fetchMore does nothing while it is
	 * false.
	 */
	private boolean isFooterShown = true;
	private boolean isRefreshing;
	private boolean isLoadingMore;
	/**
	 * Becomes true once the current gesture has moved down more than mTouchSlop with the list at
	 * its top; it is reset on ACTION_DOWN, ACTION_UP and ACTION_CANCEL.
	 */
	private boolean isPulling;
	/**
	 * The Y of the gesture's ACTION_DOWN; the pull distance is measured from it.
	 */
	private float mDownY;
	private int mTouchSlop;
	private int mRefreshDistance;

	public PullDownView(Context context) {
		super(context);
		init(context);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp in pixels, truncated: 120 at density 2.0 and 90 at density 1.5.
		mRefreshDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflated against this view for its layout params but not attached, then added as the
		// first child; it stays GONE until a pull.
		mHeader = inflater.inflate(R.layout.pull_down_head, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.head_arrowImageView);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.head_progressBar);
		mTips = (TextView) mHeader.findViewById(R.id.head_tipsTextView);
		mLastUpdated = (TextView) mHeader.findViewById(R.id.head_lastUpdatedTextView);
		mHeader.setVisibility(View.GONE);
		addView(mHeader);

		mListView = new ListView(context);
		// Height 0 with weight 1 makes the list take all the height the header leaves.
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// An empty, unselectable first row: the callers count their rows from position 1.
		mListView.addHeaderView(new View(context), null, false);

		mFooter = inflater.inflate(R.layout.pulldown_footer, mListView, false);
		mFooterText = (TextView) mFooter.findViewById(R.id.pulldown_footer_text);
		mFooterLoading = (ProgressBar) mFooter.findViewById(R.id.pulldown_footer_loading);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchMore();
			}
		});
		// Not selectable, so a tap on it never reaches the caller's OnItemClickListener.
		mListView.addFooterView(mFooter, null, false);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the empty first row and the footer, so with 10 rows the count
				// is 12 and position 11 is the footer; this fires when the list stops with the
				// footer in view.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					fetchMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public ListView getListView() {
		return mListView;
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mListener = listener;
	}

	/** Ends a load-more started from the footer. */
	public void notifyDidMore() {
		// Resets even when no load-more was running, and puts the footer text back to
		// R.string.more.
		isLoadingMore = false;
		mFooterLoading.setVisibility(View.GONE);
		mFooterText.setText(R.string.more);
	}

	/** Ends a refresh started by a pull and hides the header. */
	public void RefreshComplete() {
		// The time is stamped only when a pull really started a refresh; the header is hidden
		// either way.
		if (isRefreshing) {
			mLastUpdated.setText(new SimpleDateFormat("HH:mm").format(new Date()));
		}
		isRefreshing = false;
		mHeader.setVisibility(View.GONE);
	}

	public void setShowFooter() {
		isFooterShown = true;
		// Only the text comes back; the progress bar shows again when the next fetchMore starts.
		mFooterText.setVisibility(View.VISIBLE);
	}

	public void setHideFooter() {
		// The footer's children are hidden rather than the footer itself, which a ListView would
		// still lay out at full height.
		isFooterShown = false;
		mFooterText.setVisibility(View.GONE);
		mFooterLoading.setVisibility(View.GONE);
	}

	/** Turns pull-to-refresh off. */
	public void setHideHeader() {
		// Also hides a header that may be showing; nothing in this class sets the flag back to
		// true.
		isHeaderEnabled = false;
		mHeader.setVisibility(View.GONE);
	}

	private void fetchMore() {
		// Skips when the footer is hidden, a load-more or refresh is already running, or no
		// listener is set, so a tap followed by a scroll stop gives only one onMore.
		if (!isFooterShown || isLoadingMore || isRefreshing || mListener == null) {
			return;
		}
		isLoadingMore = true;
		mFooterLoading.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.loading);
		mListener.onMore();
	}

	private boolean isListAtTop() {
		// With no laid-out children the list is empty, which counts as being at the top.
		if (mListView.getChildCount() == 0) {
			return true;
		}
		// The empty first row has no height, so the list may lay out from the row below it.
		return mListView.getFirstVisiblePosition() <= mListView.getHeaderViewsCount()
				&& mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false during a refresh, or with the header off, leaves every touch to the
		// list.
		if (!isHeaderEnabled || isRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			isPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move counts. Once isPulling is true this method returns true, so the
			// rest of the gesture goes to onTouchEvent and the list gets ACTION_CANCEL.
			if (ev.getY() - mDownY > mTouchSlop && isListAtTop()) {
				isPulling = true;
			}
			break;
		default:
			break;
		}
		return isPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isHeaderEnabled || isRefreshing) {
			return super.onTouchEvent(ev);
		}
		// Negative when the finger has moved up from mDownY.
		float distance = ev.getY() - mDownY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when the list did not take the touch, e.g. below its last row.
			mDownY = ev.getY();
			isPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Repeats the start test for gestures that reached this method without being
			// intercepted.
			if (!isPulling && distance > mTouchSlop && isListAtTop()) {
				isPulling = true;
			}
			if (isPulling) {
				mHeader.setVisibility(View.VISIBLE);
				mArrow.setVisibility(View.VISIBLE);
				mHeaderProgress.setVisibility(View.GONE);
				// At density 2.0, a 130px drag shows "Release to refresh" and a 100px drag shows
				// "Pull down to refresh".
				mTips.setText(distance >= mRefreshDistance ? "Release to refresh" : "Pull down to refresh");
			}
			break;
		case MotionEvent.ACTION_UP:
			// A release short of mRefreshDistance, or with no listener set, just hides the header.
			// Otherwise isRefreshing keeps the header and spinner up and turns off all pull
			// handling until RefreshComplete is called.
			if (isPulling && distance >= mRefreshDistance && mListener != null) {
				isRefreshing = true;
				mArrow.setVisibility(View.GONE);
				mHeaderProgress.setVisibility(View.VISIBLE);
				mTips.setText(R.string.loading);
				mListener.onRefresh();
			} else {
				mHeader.setVisibility(View.GONE);
			}
			isPulling = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			isPulling = false;
			mHeader.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
