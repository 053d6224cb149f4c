/*
 * Lets the user set an event's start and end as three list rows: a date template, a start time,
 * and a duration. startDate, endDate and templateId are shared fields. Row taps, dialogs and the
 * template screen's result all change them, and DateTimeAdapter reads them on every redraw, so
 * each change is followed by notifyDataSetChanged. Row 0 opens EventDateTemplatesActivity for a
 * result. Row 1 opens a time picker that moves the start and keeps the duration. Row 2 offers
 * durations that set end to start plus hours. The title button checks that end is not before
 * start, then returns start, end and template id.
 */
package com.quanolor.event.ui.activities.events;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quanolor.event.R;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.format.DateToDescription;

import java.util.Calendar;

public class EventDateActivity extends AbstractListActivity implements View.OnClickListener {

	public static final int PICK_DATE_REQUEST = 1;

	public static final String START_DATE_EXTRA   = "start_date_extra";
	public static final String END_DATE_EXTRA     = "end_date_extra";
	
	public static final int	MINUTES_IN_AN_HOUR = 60;
	public static final int HOURS_IN_A_DAY = 24;
	
	/**
	 * With no extras, this many hours are added to the current hour to get the initial end.
	 */
	public static final int INIT_START_HOUR_DIFF = 2;
	
	Calendar startDate;
	Calendar endDate;
	TimePicker timePicker;	
	/**
	 * While true, time-picker changes do not call setDate.
	 */
	private boolean isDateUpdating;
	private int selectedPosition;

	private DateToDescription dateFmt;

	/**
	 * Indexes dateTemplates in row 0, and values 0 to 2 switch the duration dialog to a 1–24 hour
	 * list.
	 */
	int templateId;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dateFmt = new DateToDescription(this);
		
		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();

		if(getIntent() != null && getIntent().getExtras() != null) {
			
			// getLongExtra falls back to 0, the epoch, for a missing key.
			startDate.setTimeInMillis(getIntent().getLongExtra(START_DATE_EXTRA, 0));
			endDate.setTimeInMillis(getIntent().getLongExtra(END_DATE_EXTRA, 0));
			templateId = getIntent().getIntExtra("template_id_extra", 0);
			
		} else {
			// Calendar is lenient by default, so at 23:00 the hour becomes 25 and rolls to 01:00
			// the next day.
			int hour = endDate.get(Calendar.HOUR_OF_DAY) + INIT_START_HOUR_DIFF;
			endDate.set(Calendar.HOUR_OF_DAY, hour);
		}
				
		titleButton.setVisibility(View.VISIBLE);
		// A title-button tap goes to onClick, which runs setDateDone.
		titleButton.setOnClickListener(this);
		
		setProgress(false);
		hideSearchBox();	
	
	}
	
	@Override
	public void onClick(View v) {
		setDateDone();		
	}
	
	@Override
	protected ListAdapter createAdapter() {
		return new DateTimeAdapter(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		selectedPosition = pos;
		((BaseAdapter)getAdapter()).notifyDataSetChanged();
		// Positions match the three rows of R.array.add_event_date_time; any other position does
		// nothing.
		switch(selectedPosition) {
			case 0: {
				// Current start, end and template id are passed along, and the result comes back
				// in onActivityResult under PICK_DATE_REQUEST.
				final Intent eventTemplates = new Intent(this, EventDateTemplatesActivity.class);
				eventTemplates.putExtra(START_DATE_EXTRA, startDate.getTimeInMillis());
				eventTemplates.putExtra(END_DATE_EXTRA, endDate.getTimeInMillis());
				eventTemplates.putExtra("template_id_extra", templateId);
				startActivityForResult(eventTemplates, PICK_DATE_REQUEST);
				
				break;
			}
			
			case 1: {
				showDateTimeDialog();
				break;
			}
			
			case 2: {
				showPickDurationDialog();
				break;
			}
		}
	}
	
	private void showPickDurationDialog() {
		final String[] items = getDurationItems();
        if(items == null ||items.length == 0) {
            return;
        }
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setItems(items, onDurationClickListener);
    	builder.show();
	}
	
	private String[] getDurationItems() {
        String[] items = null;
        // Templates 0 to 2 get 24 generated hour labels. Other templates get labels from a
        // resource array whose positions must line up with date_picker_duration_values, which the
        // click listener reads.
        final boolean isDurationInHours = templateId >= 0 && templateId <= 2 ;		
		if(!isDurationInHours) {
			items = getResources().getStringArray(R.array.date_picker_duration_labels);

		} else {
			items = new String[HOURS_IN_A_DAY];
			for(int i = 0; i < items.length; i++) {
				// For i = 0 this is "1 " plus the singular plural form; for i = 23 it is "24 "
				// plus the plural form.
				items[i] = (i + 1) + " " + getResources().getQuantityString(R.plurals.date_const_hour, (i + 1));
			}
		}
		return items;
	}
	
	// Called when the user picks a duration from the dialog
	private  DialogInterface.OnClickListener onDurationClickListener 
			 = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			final boolean isDurationInHours = templateId >= 0 && templateId <= 2 ;
			int dugration = 0;
			
			if(isDurationInHours) {
				// which is zero-based, so the first row (0) means 1 hour and the last (23) means
				// 24.
				dugration = which + 1;				
			} else {
				// templateId becomes 5, which is outside 0 to 2, so later duration dialogs also
				// use the labelled list.
				templateId = 5;
				final int[] values = getResources().getIntArray(R.array.date_picker_duration_values);
				dugration = values[which];
			}
			
			// End is first reset to start, so the duration counts from start and not from the old
			// end; for example, start 18:00 and 3 hours gives end 21:00.
			endDate.setTimeInMillis(startDate.getTimeInMillis());
			endDate.add(Calendar.HOUR_OF_DAY, dugration);
			
			((BaseAdapter)getAdapter()).notifyDataSetChanged();
			
		}
	}; 
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code leaves the current dates and template untouched.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
				case PICK_DATE_REQUEST:{
						if(data != null && data.getExtras() != null){
							startDate.setTimeInMillis(data.getLongExtra(EventDateActivity.START_DATE_EXTRA, 0));
							endDate.setTimeInMillis(data.getLongExtra(EventDateActivity.END_DATE_EXTRA, 0));
							templateId = data.getIntExtra("template_id_extra", 0);
							((BaseAdapter)getAdapter()).notifyDataSetChanged();
						}
						break;
					}
			}
		}
		
	}
	
	private void setDateDone() {
		// Milliseconds are zeroed so the comparison ignores them; an end equal to the start is
		// accepted.
		startDate.set(Calendar.MILLISECOND, 0);
		endDate.set(Calendar.MILLISECOND, 0);
		if(endDate.before(startDate)) {
			Toast.makeText(this, R.string.date_time_picker_end_date_error, Toast.LENGTH_SHORT).show();
		} else {
			Intent data = new Intent();
			data.putExtra(EventDateActivity.START_DATE_EXTRA, startDate.getTimeInMillis());
			data.putExtra(EventDateActivity.END_DATE_EXTRA, endDate.getTimeInMillis());
			data.putExtra("template_id_extra", templateId);
			setResult(RESULT_OK, data);
			finish();
			
		}
		
	}
	
	@Override
	protected int getListTitle() {
		return R.string.select_date_title;
	}

	private class DateTimeAdapter extends BaseAdapter{
		private final Context context;
		private String[] items;
		private String[] dateTemplates;
		
		public DateTimeAdapter(Context context) {
			super();
			this.context = context;
			
			// items supplies the row labels and the row count; dateTemplates supplies row 0's
			// text, indexed by templateId.
			dateTemplates = context.getResources().getStringArray(R.array.add_event_templates_date_time);
			items = context.getResources().getStringArray(R.array.add_event_date_time);
		}
		
		@Override
		public int getCount() {
			return items.length;
		}
	
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			if(item == null){
				item = LayoutInflater.from(context).inflate(R.layout.event_date_time_item, null);
			}
			// Uses a Holder from the view's tag when one is there; otherwise it finds both text
			// views again.
			Holder holder = (Holder) item.getTag();
			if(holder == null){
				holder = new Holder((TextView)item.findViewById(R.id.event_date_time_label), 
							   (TextView)item.findViewById(R.id.event_date_time_text));
			}
			
			holder.label.setText(items[position]);
			switch (position) {
				case 0:{
					// When templateId is the last template index, row 0 shows the formatted start
					// date instead of a template label; templateId must stay within dateTemplates'
					// range.
					if(dateTemplates.length-1 == templateId) {
						holder.text.setText(dateFmt.dateFormatDateOnly(startDate.getTimeInMillis()));
					} else {
						holder.text.setText(dateTemplates[templateId]);
					}
					holder.text.setVisibility(View.VISIBLE);					
					break;
				}
				case 1:{
					holder.text.setText(dateFmt.dateFormatTimeOnly(startDate.getTimeInMillis()));
					holder.text.setVisibility(View.VISIBLE);
					break;
				}
				case 2:{
					// Drawing this row also zeroes milliseconds on the shared calendars. An end
					// before the start is described as start to start.
					startDate.set(Calendar.MILLISECOND, 0);
					endDate.set(Calendar.MILLISECOND, 0);
					if(endDate.before(startDate)) {
						holder.text.setText(dateFmt.dateToDescription(startDate, startDate));
					} else {
						holder.text.setText(dateFmt.dateToDescription(startDate, endDate));
					}
					holder.text.setVisibility(View.VISIBLE);
					break;
				}
			}
				
			return item;
		}
		
		private class Holder{
			private final TextView label;
			private final TextView text;
			public Holder(TextView label, TextView text) {
				super();
				this.label = label;
				this.text = text;
			}				
			
		}
	}
	
	private void setDate(){
		if (timePicker != null) {
			// The old duration is kept so moving the start shifts the end by the same amount; a
			// negative gap becomes 0, which makes end equal start.
			long durationInMillis = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			if(durationInMillis < 0) {
				durationInMillis = 0; // in case the start date > end date
			}
			
			// Only hour and minute of the start change; its date part stays as it was.
			startDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
			startDate.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());

			// For example, start 10:00 and end 12:00, with 14:30 picked, give end 16:30.
			endDate.setTimeInMillis(startDate.getTimeInMillis() + durationInMillis);
			
			((BaseAdapter)getAdapter()).notifyDataSetChanged();
		}
	}
	
	private void showDateTimeDialog(){

		final View v = LayoutInflater.from(this).inflate(R.layout.event_time_picker, null);
		final Button doneButton = (Button) v.findViewById(R.id.post_datetime_set); 
	
		// Kept in a field so setDate can read the picker's hour and minute.
		timePicker = ((TimePicker) v.findViewById(R.id.post_datetime_time));
		timePicker.setIs24HourView(false);
		timePicker.setCurrentHour(startDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(startDate.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if(!isDateUpdating){
					// Each spin of the picker is applied right away, unless isDateUpdating is set.
					setDate();
				}
			}
		});
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dateTimeDialog = builder.create();
		dateTimeDialog.setView(v, 0, 0, 0, 0);
		
		
		// Closing the dialog in any way applies the picker's final values; focus is cleared before
		// setDate reads them.
		dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				timePicker.clearFocus();
				setDate();
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissal triggers the dismiss listener above, which does the final update.
				dateTimeDialog.dismiss();
			}
		});
		dateTimeDialog.show();
		
	}
}
