package com.quanolor.event.ui.activities.posts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.utils.AbstractListActivity;

/**
 * Picks an event kind from the parallel arrays event_kinds_all_ids and event_kinds_all_text. The
 * result carries "status" (the kind id) and "status_text" (its label). The row of the "status" the
 * screen was started with is checked. Subclasses list other kinds through the array and row hooks.
 */
public class EventKindActivity extends AbstractListActivity {

	protected int[] ids;
	protected String[] labels;
	private int selected;

	@Override
	protected void initSubArguments() {
		ids = getResources().getIntArray(getIdsArray());
		labels = getResources().getStringArray(getLabelsArray());
		selected = getIntent().getIntExtra("status", -1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideSearchBox();
	}

	@Override
	protected int getListTitle() {
		return R.string.select_event_kind_title;
	}

	protected int getIdsArray() {
		return R.array.event_kinds_all_ids;
	}

	protected int getLabelsArray() {
		return R.array.event_kinds_all_text;
	}

	protected int getItemLayout() {
		return R.layout.event_kind_item;
	}

	/**
	 * A level drawable; each row shows it at the level of its kind id.
	 */
	protected int getIconDrawable() {
		return R.drawable.event_kind_selector;
	}

	/**
	 * True for a kind whose pick opens a further step; its row shows the arrow icon.
	 */
	protected boolean hasNextStep(int kind) {
		return false;
	}

	@Override
	protected ListAdapter createAdapter() {
		return new KindAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		sendResult(new Intent(), position);
	}

	protected void sendResult(Intent data, int position) {
		data.putExtra("status", ids[position]);
		data.putExtra("status_text", labels[position]);
		setResult(RESULT_OK, data);
		finish();
	}

	private class KindAdapter extends BaseAdapter {

		public int getCount() {
			return ids.length;
		}

		public Object getItem(int position) {
			return labels[position];
		}

		public long getItemId(int position) {
			return ids[position];
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(EventKindActivity.this).inflate(getItemLayout(), parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.status_item_icon);
			icon.setImageResource(getIconDrawable());
			icon.setImageLevel(ids[position]);
			((TextView) convertView.findViewById(R.id.status_item_text)).setText(labels[position]);
			convertView.findViewById(R.id.status_item_check_icon).setVisibility(
					ids[position] == selected ? View.VISIBLE : View.INVISIBLE);
			View arrow = convertView.findViewById(R.id.status_item_arrow_icon);
			if (arrow != null) {
				arrow.setVisibility(hasNextStep(ids[position]) ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
	}
}
