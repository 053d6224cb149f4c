/*
 * Adds a date label to each event row on top of the base events adapter. newView lets the parent
 * build the row and its holder, then wraps that holder in a local Holder that also keeps the
 * divider and date views. bindView hands the shared fields to the parent's binding and then fills
 * in the date.
 */
package com.quanolor.event.ui.activities.events.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.utils.LazyImageBinderAsync2;

public class EventsByTypeAdapter extends EventsAdapter {

	public EventsByTypeAdapter(Context context, LazyImageBinderAsync2 imageBinder) {
		super(context, R.layout.event_by_type_list_item, imageBinder);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);

		EventsAdapter.Holder baseHolder = (EventsAdapter.Holder) v.getTag();
		// The view tag is replaced, so later bindView calls must read this wrapper and reach the
		// parent's holder through base.
		Holder byTypeHolder = new Holder(baseHolder);

		byTypeHolder.divider = v.findViewById(R.id.event_divider);
		byTypeHolder.date = (TextView) v.findViewById(R.id.event_date);

		v.setTag(byTypeHolder);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Holder holder = (Holder) view.getTag();

		bindView(cursor, holder.base);
		// A start date of 0 counts as missing and falls back to the date column, so a row with
		// start 0 and date 500 shows 500.
		long dateValue = cursor.getLong(startDateIdx) != 0 ? cursor.getLong(startDateIdx) : cursor.getLong(dateIdx);
		holder.date.setText(dateFormat.dateFormatDateOnly(dateValue));
	}

	public class Holder implements EventsAdapter.PostIdHolder {
		private View divider;
		private TextView date;

		private EventsAdapter.Holder base;

		public Holder(EventsAdapter.Holder base) {
			this.base = base;
		}

		@Override
		public long getPostId() {
			return base.getPostId();
		}

		@Override
		public long getRemoteId() {
			return base.getRemoteId();
		}
	}


}
