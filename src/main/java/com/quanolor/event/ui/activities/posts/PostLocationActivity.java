package com.quanolor.event.ui.activities.posts;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quanolor.event.R;

import java.util.ArrayList;

/**
 * Place picker of the post form. It is the event place picker with its own title and a first row
 * that detaches the post's place, returned as place -1.
 */
public class PostLocationActivity extends EventLocationActivity {

	private View clearRow;

	@Override
	protected int getListTitle() {
		return R.string.select_location_title;
	}

	/**
	 * Called by the base before the adapter is set, so the row sits above every place row.
	 */
	@Override
	protected ArrayList<View> getListHeaders() {
		clearRow = LayoutInflater.from(this).inflate(R.layout.post_location_row, null, false);
		((TextView) clearRow.findViewById(R.id.explore_name)).setText(R.string.btn_clear);
		clearRow.findViewById(R.id.explore_people_here).setVisibility(View.GONE);
		clearRow.findViewById(R.id.explore_destination).setVisibility(View.GONE);
		ArrayList<View> headers = new ArrayList<View>();
		headers.add(clearRow);
		return headers;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view == clearRow) {
			setResult(RESULT_OK, new Intent().putExtra(PLACE_EXTRA, -1L));
			finish();
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}
}
