/*
 * Base screen for list pages. onCreate inflates a shared layout with a title, search box, progress
 * view, empty-message view and ListView, then calls the subclass hooks in a fixed order to get
 * arguments, title, headers, adapter and extra top and bottom views. Afterwards, subclasses switch
 * between the list, progress and empty states with setProgress and setupEmptyMessage, and get taps
 * through onItemClick.
 */
package com.quanolor.event.utils;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.BaseActivity;

import java.util.ArrayList;

public abstract class AbstractListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private View progress;
	private ListView listView;
	private TextView emptyView;
	protected Button titleButton;
	public ListAdapter adapter;
	protected EditText searchEditText;

	
	/**
	 * Runs before setContentView and before every other hook, so a subclass can read its intent
	 * arguments here and use them in getListTitle or createAdapter.
	 */
	protected void initSubArguments() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSubArguments();
		setContentView(R.layout.list_view_layout);
		progress = findViewById(R.id.progress);
		TextView titleTextView = (TextView) findViewById(R.id.list_title);
		if(titleTextView != null) titleTextView.setText(getListTitle());

		this.titleButton = (Button) findViewById(R.id.list_title_button);
		emptyView = (TextView) findViewById(android.R.id.empty);
		// Unlike the title view, the search box is used without a null check, so the layout must
		// contain it.
		searchEditText = (EditText)findViewById(R.id.search_box);
		searchEditText.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    	boolean handled = false;
                        // Only the Done action is consumed; returning false for any other action
                        // lets the editor fall back to its default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideKeyboard(v);
                            handled = true;
                        }
                        return handled;
                    }
                });
		listView = (ListView) findViewById(R.id.abs_list_view_container);
		ArrayList<View> headers = getListHeaders();
		// Headers are added before setAdapter below, and the positions passed to onItemClick count
		// these headers first.
		if(headers != null) {
			for(View v : headers) {
				listView.addHeaderView(v);
			}
		}
		listView.setOnItemClickListener(this);
		adapter = createAdapter();
		listView.setAdapter(adapter);
		LinearLayout topContainer = (LinearLayout) findViewById(R.id.abs_top);
		LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.abs_bottom);
		createActivityTopView(topContainer);
		createActivityBottomView(bottomContainer);
	}
	
	protected void setupEmptyMessage(String message) {
		emptyView.setText(message);
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * Progress and list are never visible together, and the empty view is always hidden: true
	 * shows only the progress view, false shows only the list.
	 */
	protected void setProgress(boolean inProgress) {
		progress.setVisibility(inProgress? View.VISIBLE: View.GONE);
		listView.setVisibility(inProgress? View.GONE: View.VISIBLE);
		emptyView.setVisibility(View.GONE);
	}
	
	protected void hideSearchBox() {
		findViewById(R.id.search_box_block).setVisibility(View.GONE);
	}
	
	public EditText getSearchEditText() {
		return searchEditText;
	}


	protected boolean createActivityTopView(LinearLayout topContainer) {
		return false;
	}

	protected boolean createActivityBottomView(LinearLayout bottomContainer) {
		return false;
	}

	public ListView getListView() {
		return listView;
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	protected abstract int getListTitle();
	protected abstract ListAdapter createAdapter();
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	protected ArrayList<View> getListHeaders() {
		return null;
	}

	protected void hideKeyboard(TextView view) {
		InputMethodManager imd=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// A flags value of 0 hides the keyboard in every case for the window that the given view
		// is attached to.
		imd.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
