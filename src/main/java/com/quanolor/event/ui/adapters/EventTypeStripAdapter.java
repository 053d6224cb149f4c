package com.quanolor.event.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;

import java.util.Map;

/**
 * Items of the event kind strip: the kinds of R.array.event_kinds_all_ids with their names, each
 * with its icon and the number of events of that kind. The item id is the kind.
 */
public class EventTypeStripAdapter extends BaseAdapter {

	/**
	 * The kind that puts no restriction on the kind (ProviderHelper), so its item counts all
	 * events.
	 */
	public static final int ALL_KINDS = 1000;

	private final LayoutInflater mInflater;
	private final int[] kinds;
	private final String[] names;
	private final int TEXT_COLOR;
	private Map<Integer, Integer> typeCountMap;
	private int selected;

	public EventTypeStripAdapter(Context c) {
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		kinds = c.getResources().getIntArray(R.array.event_kinds_all_ids);
		names = c.getResources().getStringArray(R.array.event_kinds_all_text);
		TEXT_COLOR = c.getResources().getColor(R.color.light_gray);
	}

	/**
	 * Event count by kind. A null map means no counts.
	 */
	public void setTypeCountMap(Map<Integer, Integer> typeCountMap) {
		this.typeCountMap = typeCountMap;
		notifyDataSetChanged();
	}

	/**
	 * Only the name of the selected position turns white.
	 */
	public void setSelected(int pos) {
		selected = pos;
		notifyDataSetChanged();
	}

	protected int getTypeCount(int kind) {
		int count = 0;
		if (typeCountMap == null) return count;
		if (kind == ALL_KINDS) {
			for (Integer value : typeCountMap.values()) {
				count += value;
			}
		} else {
			final Integer value = typeCountMap.get(kind);
			if (value != null) {
				count = value;
			}
		}
		return count;
	}

	public int getCount() {
		return kinds.length;
	}

	public Object getItem(int position) {
		return kinds[position];
	}

	public long getItemId(int position) {
		return kinds[position];
	}

	public static final class ViewHelper {
		public ImageView icon;
		public TextView name;
		public TextView count;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHelper helper;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.event_type_strip_item, parent, false);
			helper = new ViewHelper();
			helper.icon = (ImageView) convertView.findViewById(R.id.event_type_icon);
			helper.name = (TextView) convertView.findViewById(R.id.event_type_text);
			helper.count = (TextView) convertView.findViewById(R.id.event_type_count);
			// A level-list with one level per kind.
			helper.icon.setImageResource(R.drawable.event_type_for_scroll);
			convertView.setTag(helper);
		} else {
			helper = (ViewHelper) convertView.getTag();
		}

		final int kind = kinds[position];
		helper.icon.setImageLevel(kind);
		helper.name.setText(names[position]);
		helper.name.setTextColor(selected == position ? Color.WHITE : TEXT_COLOR);

		final int count = getTypeCount(kind);
		if (count > 0) {
			helper.count.setText(String.valueOf(count));
			helper.count.setVisibility(View.VISIBLE);
		} else {
			helper.count.setVisibility(View.GONE);
		}
		return convertView;
	}
}
