/*
 * Tracks each gesture inside dispatchTouchEvent, before the rows see it. A press at the top
 * records its y, each move sizes the pull through pulled, and the lift calls released, which
 * either starts a refresh or hides the header again. The fields startY, releaseToRefresh and
 * refreshing carry the gesture from one call to the next. Once a refresh has started, no new pull
 * is tracked until onRefreshComplete runs.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.lordato.bazar.core.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * A ListView whose header, hidden at rest, shows while the list is pulled down from its top.
 * Releasing it pulled further than the pull distance asks the listener to refresh; the header
 * stays until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Pull distance, in dp, past which a release refreshes.
	 */
	private static final int RELEASE_DISTANCE_DP = 60;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private View header;
	private View image;
	private View spinner;
	private TextView text;
	private TextView textLastUpdate;
	/**
	 * A value of -1 means no pull is being tracked, so MOVE and UP events are ignored.
	 */
	private float startY = -1;
	private boolean releaseToRefresh;
	private boolean refreshing;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View headerContainer = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		header = headerContainer.findViewById(R.id.header);
		image = headerContainer.findViewById(R.id.image);
		spinner = headerContainer.findViewById(R.id.spinner);
		text = (TextView) headerContainer.findViewById(R.id.text);
		textLastUpdate = (TextView) headerContainer.findViewById(R.id.textLastUpdate);
		// Passing isSelectable false keeps the header from being clicked as a row. It still counts
		// in getHeaderViewsCount, so the app rows start after it.
		addHeaderView(headerContainer, null, false);
		hideHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * Hides the header again and shows when the list was last updated.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		textLastUpdate.setText(getContext().getString(R.string.ptr_last_update) + " "
				+ DateFormat.getTimeInstance().format(new Date()));
		textLastUpdate.setVisibility(View.VISIBLE);
		hideHeader();
	}

	/**
	 * Watches every touch of the list, those its rows take too.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!refreshing) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull can start only when the first row is visible; any other press sets -1 and
				// disables tracking.
				startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY >= 0) {
					pulled(event.getY() - startY);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (startY >= 0) {
					// The lift's own y is counted too, so a release that comes with no move still
					// decides from the full distance.
					pulled(event.getY() - startY);
					released();
				}
				startY = -1;
				break;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private void pulled(float distance) {
		if (distance <= 0) {
			hideHeader();
			return;
		}
		// At density 1.5 the threshold is 90 px, so a 100 px pull arms the refresh and an 80 px
		// pull only shows the pull hint.
		releaseToRefresh = distance > RELEASE_DISTANCE_DP * getResources().getDisplayMetrics().density;
		text.setText(releaseToRefresh ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
		image.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
		header.setVisibility(View.VISIBLE);
	}

	private void released() {
		if (releaseToRefresh) {
			// This is set before onRefresh runs, so a listener that calls onRefreshComplete at
			// once clears it. If the order were reversed, the flag would be left true and every
			// later pull would be ignored.
			refreshing = true;
			text.setText(R.string.ptr_refreshing);
			image.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh();
			}
		} else {
			hideHeader();
		}
	}

	private void hideHeader() {
		releaseToRefresh = false;
		header.setVisibility(View.GONE);
	}
}
