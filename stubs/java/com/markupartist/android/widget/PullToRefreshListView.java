/*
 * Stand-in for com.markupartist.android.widget.PullToRefreshListView in the app's own modified form
 * (the fork can't be had; it is built on the app's R). A FrameLayout around a ListView: at the top
 * of the list a refresh header (layout pull_to_refresh_header) shows while the list is pulled
 * down; released far enough it shows "refreshing" and calls OnRefreshListener.onRefresh() until
 * onRefreshComplete(). Extra headers (addHeader) go into the list under the refresh header, and
 * the list calls are passed on to the inner ListView; getCount() counts the adapter's rows only.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;

public class PullToRefreshListView extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int RELEASE_DISTANCE_DP = 60;

	private final ListView listView;
	private final View header;
	private final TextView headerText;
	private final TextView headerUpdatedAt;
	private final View headerImage;
	private final View headerProgress;
	private final int releaseDistance;
	private ListAdapter adapter;
	private OnRefreshListener onRefreshListener;
	private View loadingView;
	private boolean canPullDownToRefresh = true;
	private boolean refreshing;
	private boolean pulling;
	private float pullStartY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		// The header sits in a container so that, while GONE, its row in the list has no height.
		FrameLayout headerContainer = new FrameLayout(context);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, headerContainer, false);
		headerContainer.addView(header);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerUpdatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		headerImage = header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = header.findViewById(R.id.pull_to_refresh_progress);
		header.setVisibility(View.GONE);
		listView.addHeaderView(headerContainer, null, false);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		releaseDistance = (int) (RELEASE_DISTANCE_DP * getResources().getDisplayMetrics().density);
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setCanPullDownToRefresh(boolean canPullDownToRefresh) {
		this.canPullDownToRefresh = canPullDownToRefresh;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		headerUpdatedAt.setText(lastUpdated);
		headerUpdatedAt.setVisibility(lastUpdated != null ? View.VISIBLE : View.GONE);
	}

	public void addHeader(View view) {
		listView.addHeaderView(view);
	}

	/**
	 * The small progress view the list's owner shows while loading; null until set.
	 */
	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
	}

	public View getLoadingView() {
		return loadingView;
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	/**
	 * The adapter given to setAdapter (not the list's header/footer wrapper), or null.
	 */
	public CursorAdapter getCursorAdapter() {
		return adapter instanceof CursorAdapter ? (CursorAdapter) adapter : null;
	}

	public void changeCursor(Cursor cursor) {
		CursorAdapter cursorAdapter = getCursorAdapter();
		if (cursorAdapter != null) {
			cursorAdapter.changeCursor(cursor);
		}
	}

	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	public void addFooterView(View view) {
		listView.addFooterView(view);
	}

	public boolean removeFooterView(View view) {
		return listView.removeFooterView(view);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		listView.setOnScrollListener(listener);
	}

	/**
	 * Scrolls to the first row under the refresh header.
	 */
	public void setSelectionAfterHeaderView() {
		listView.setSelection(1);
	}

	/**
	 * The inner list's state (scroll position); the list itself has no id, so it is kept here.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		super.onSaveInstanceState();
		return listView.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(AbsSavedState.EMPTY_STATE);
		listView.onRestoreInstanceState(state);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (canPullDownToRefresh && !refreshing && onRefreshListener != null) {
			trackPull(event);
		}
		return super.dispatchTouchEvent(event);
	}

	private void trackPull(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (!pulling && isAtTop()) {
				pulling = true;
				pullStartY = event.getY();
			}
			if (pulling) {
				showPull(event.getY() - pullStartY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pulling && event.getY() - pullStartY >= releaseDistance) {
				startRefresh();
			} else {
				header.setVisibility(View.GONE);
			}
			pulling = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			header.setVisibility(View.GONE);
			pulling = false;
			break;
		default:
			break;
		}
	}

	private boolean isAtTop() {
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	private void showPull(float distance) {
		if (distance <= 0) {
			header.setVisibility(View.GONE);
			return;
		}
		header.setVisibility(View.VISIBLE);
		headerImage.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.GONE);
		headerText.setText(distance >= releaseDistance ? R.string.pull_to_refresh_release_label
				: R.string.pull_to_refresh_pull_label);
	}

	private void startRefresh() {
		refreshing = true;
		header.setVisibility(View.VISIBLE);
		headerImage.setVisibility(View.GONE);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(R.string.pull_to_refresh_refreshing_label);
		onRefreshListener.onRefresh();
	}
}
