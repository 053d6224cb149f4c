package com.quanolor.event.ui.activities.posts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.post.GetPostStatusEntityCommand;

import java.util.ArrayList;

/**
 * Picks a post status from post_status_ids and post_statuses and returns "status" and
 * "status_text". Check-in goes on to the place picker, which echoes the status with the picked
 * place. Watch, listen and read go on to a search of the object (film, song, book) through
 * GetPostStatusEntityCommand, whose pick is returned in the entity_*_extra keys.
 */
public class PostStatusActivity extends EventKindActivity {

	private static final int PICK_LOCATION = 1;

	private int checkInId;
	private int watchId;
	private int listenId;
	private int readId;

	/** Position of the picked status while its object is searched. */
	private int statusPosition;
	private ArrayAdapter<String> entityAdapter;
	private long[] entityIds;
	private String[] entitySubtitles;

	@Override
	protected void initSubArguments() {
		super.initSubArguments();
		checkInId = getResources().getInteger(R.integer.status_check_in);
		watchId = getResources().getInteger(R.integer.status_watch);
		listenId = getResources().getInteger(R.integer.status_listen_to);
		readId = getResources().getInteger(R.integer.status_read);
	}

	@Override
	protected int getListTitle() {
		return R.string.select_status_title;
	}

	@Override
	protected int getIdsArray() {
		return R.array.post_status_ids;
	}

	@Override
	protected int getLabelsArray() {
		return R.array.post_statuses;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.post_status_item;
	}

	@Override
	protected int getIconDrawable() {
		return R.drawable.status_level_big_drawable;
	}

	@Override
	protected boolean hasNextStep(int status) {
		return status == checkInId || getEntityTitle(status) != 0;
	}

	/**
	 * The search title of a status that takes an object, or 0.
	 */
	private int getEntityTitle(int status) {
		if (status == watchId) return R.string.select_entity_title_watch;
		if (status == listenId) return R.string.select_entity_title_listen;
		if (status == readId) return R.string.select_entity_title_read;
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (entityAdapter != null) {
			Intent data = new Intent();
			data.putExtra("entity_text_extra", entityAdapter.getItem(position));
			data.putExtra("entity_subtitle_extra", entitySubtitles[position]);
			data.putExtra("entity_id_extra", entityIds[position]);
			sendResult(data, statusPosition);
		} else if (ids[position] == checkInId) {
			Intent intent = new Intent(this, PostLocationActivity.class);
			intent.putExtra("status", ids[position]);
			intent.putExtra("status_text", labels[position]);
			startActivityForResult(intent, PICK_LOCATION);
		} else if (getEntityTitle(ids[position]) != 0) {
			showEntitySearch(position);
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}

	private void showEntitySearch(int position) {
		statusPosition = position;
		((TextView) findViewById(R.id.list_title)).setText(getEntityTitle(ids[position]));
		findViewById(R.id.search_box_block).setVisibility(View.VISIBLE);
		entityAdapter = new ArrayAdapter<String>(this, R.layout.post_status_entity_item,
				R.id.post_status_entity_item_text, new ArrayList<String>());
		getListView().setAdapter(entityAdapter);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
				hideKeyboard(v);
				search(v.getText().toString().trim());
				return true;
			}
		});
		setupEmptyMessage(getString(R.string.select_entity_short_search_text_message));
		searchEditText.requestFocus();
	}

	private void search(String text) {
		if (text.length() < GetPostStatusEntityCommand.MIN_SEARCH_TEXT_LENGTH) {
			setupEmptyMessage(getString(R.string.select_entity_short_search_text_message));
			return;
		}
		setProgress(true);
		new GetPostStatusEntityCommand(ids[statusPosition], text, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				setProgress(false);
				entityAdapter.clear();
				// Offline and failed searches come without the arrays.
				String[] names = resultData == null ? null : resultData.getStringArray(GetPostStatusEntityCommand.ENTITY_STRING_KEY);
				if (resultCode == ServiceCommand.RESULT_OK && names != null) {
					entityIds = resultData.getLongArray(GetPostStatusEntityCommand.ENTITY_ID_KEY);
					entitySubtitles = resultData.getStringArray(GetPostStatusEntityCommand.ENTITY_SUBTITLE_KEY);
					for (String name : names) {
						entityAdapter.add(name);
					}
				}
				if (entityAdapter.getCount() == 0) {
					setupEmptyMessage(getString(R.string.select_entity_empty_message));
				}
			}
		}).start(this);
	}

	/**
	 * The place picker returns the status and status_text it was given together with place and
	 * place_name; that result is handed on as it is. Its "no place" row carries no status and
	 * leaves the status list open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_LOCATION && resultCode == RESULT_OK && data != null && data.hasExtra("status")) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
