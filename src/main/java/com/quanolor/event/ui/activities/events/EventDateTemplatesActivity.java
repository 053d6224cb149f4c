package com.quanolor.event.ui.activities.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.format.DateToDescription;

import java.util.Calendar;
import java.util.Locale;

/**
 * Show list of the available date time templates
 * @class EventDateTemplatesActivity
 * @package com.quanolor.event.ui.activities.events
 */
public class EventDateTemplatesActivity extends AbstractListActivity implements OnClickListener {

    /**
     * Input arguments which is send back
     */
    public static final String TEMPLATE_ID_EXTRA = "template_id_extra";
    /**
     * Pick up special date request
     */
    public static final int PICK_DATE_REQUEST = 1;
    /**
     * Preselected item index
     */
    private int selectedPosition;
    /**
     * Date formatter
     */
    private DateToDescription  dateFmt;
    /**
     * Start date
     */
    Calendar startDate;
    /**
     * End date
     */
    Calendar endDate;
    /**
     * On friday date
     */
    Calendar fridayDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.dateFmt = new DateToDescription(this);
        //Init start date
        this.startDate = Calendar.getInstance();
        //Init end date
        this.endDate = Calendar.getInstance();

        //Set friday date
        this.fridayDate = Calendar.getInstance();
        // Moves to Friday of the current week as Calendar's locale settings define it, keeping
        // today's time of day. The result can lie before or after today.
        this.fridayDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);

        //By default start date is now (get data from intent)
        if(null != getIntent() && null != getIntent().getExtras()) {

            this.startDate.setTimeInMillis(getIntent().getLongExtra("start_date_extra", 0));
            // Only runs when extras exist, and missing keys yield 0, the epoch. The previous
            // template index is read too so its row is marked; it defaults to 0.
            this.endDate.setTimeInMillis(getIntent().getLongExtra("end_date_extra", 0));

            //Save old event template
            this.selectedPosition = getIntent().getIntExtra(TEMPLATE_ID_EXTRA, 0);
        }

        this.titleButton.setVisibility(View.VISIBLE);
        this.titleButton.setOnClickListener(this);

        this.setProgress(false);
        this.hideSearchBox();
    }

    /**
     * OnClick handler
     * Send result
     */
    public void onClick(View v) {
        setDateDone();
    }

    @Override
    protected ListAdapter createAdapter() {
        return new DateTimeAdapter(this);
    }

    /**
     * Show title header
     */
    @Override
    protected int getListTitle() {
        return R.string.select_date_title;
    }

    /**
     * Apply the selected date template
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //Save new index
        this.selectedPosition = position;

        //Refresh position
        BaseAdapter adapter = (BaseAdapter)this.getAdapter();
        adapter.notifyDataSetChanged();

        // Row order must match R.array.add_event_templates_date_time. Dates built from getInstance
        // keep the current seconds and milliseconds, because setDateDone does not clear them.
        switch(position) {
            //Start now, end now in two hours
            case 0:

                this.startDate = Calendar.getInstance();
                this.endDate = Calendar.getInstance();
                //Increase two hours
                int hour = this.endDate.get(Calendar.HOUR_OF_DAY);
                int minute = this.endDate.get(Calendar.MINUTE);

                // For example, 21:15 becomes 23:15, while 22:30 gives 24 and is clamped to 23:59
                // so the end stays on today.
                hour += 2;

                //Same day - 23:59
                if(hour > 23) {

                    hour = 23;
                    minute = 59;
                }

                this.endDate.set(Calendar.HOUR_OF_DAY, hour);
                this.endDate.set(Calendar.MINUTE, minute);

                //Finish date template selection
                this.setDateDone();
                break;
            //Tommorow whole day
            case 1:

                //Set to tomorrow 00:00
                this.startDate = Calendar.getInstance();
                // add() carries over into months and years, so 31 January becomes 1 February.
                this.startDate.add(Calendar.DAY_OF_MONTH, 1);
                this.startDate.set(Calendar.HOUR_OF_DAY, 0);
                this.startDate.set(Calendar.MINUTE, 0);

                //Set to tomorrow 23:59
                this.endDate = Calendar.getInstance();
                this.endDate.add(Calendar.DAY_OF_MONTH, 1);
                this.endDate.set(Calendar.HOUR_OF_DAY, 23);
                this.endDate.set(Calendar.MINUTE, 59);

                //Finish date template selection
                this.setDateDone();
                break;
            //On friday of the current week
            case 2:

                //Set on friday at 00:00
                this.startDate.setTimeInMillis(this.fridayDate.getTimeInMillis());
                // The existing calendars are overwritten in place from fridayDate's millis, so
                // fridayDate itself is unchanged and still labels row 2.
                this.startDate.set(Calendar.HOUR_OF_DAY, 0);
                this.startDate.set(Calendar.MINUTE, 0);

                //Set on friday on 23:59
                this.endDate.setTimeInMillis(this.fridayDate.getTimeInMillis());
                this.endDate.set(Calendar.HOUR_OF_DAY, 23);
                this.endDate.set(Calendar.MINUTE, 59);

                this.setDateDone();
                break;
            //Weekend
            case 3:

                //Set to saturday 00:00
                this.startDate = Calendar.getInstance();
                // Saturday of the current Calendar week, which depends on the locale's first day
                // of the week.
                this.startDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                this.startDate.set(Calendar.HOUR_OF_DAY, 0);
                this.startDate.set(Calendar.MINUTE, 0);

                //Set to sunday 23:59
                this.endDate = (Calendar)this.startDate.clone();
                // Adding to DAY_OF_YEAR also crosses month and year ends, giving the following
                // Sunday.
                this.endDate.add(Calendar.DAY_OF_YEAR, 1);
                this.endDate.set(Calendar.HOUR_OF_DAY, 23);
                this.endDate.set(Calendar.MINUTE, 59);

                //Finish date template selection
                this.setDateDone();
                break;
            //Next week
            case 4:

                Calendar nextWeek = Calendar.getInstance(Locale.getDefault());
                //Start from next week
                nextWeek.add(Calendar.WEEK_OF_YEAR, 1);
                //Set to localized first week-day 00:00
                nextWeek.set(Calendar.DAY_OF_WEEK, nextWeek.getFirstDayOfWeek());
                // getFirstDayOfWeek depends on the locale: Monday in many European locales, Sunday
                // in the US.
                nextWeek.set(Calendar.HOUR_OF_DAY, 0);
                nextWeek.set(Calendar.MINUTE, 0);

                this.startDate = (Calendar)nextWeek.clone();

                //Increase one week - 1 day. 7 - 1
                nextWeek.add(Calendar.DAY_OF_YEAR, nextWeek.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
                // The Gregorian DAY_OF_WEEK maximum is 7, so 6 days are added and a Monday start
                // ends on Sunday at 23:59.
                nextWeek.set(Calendar.HOUR_OF_DAY, 23);
                nextWeek.set(Calendar.MINUTE, 59);

                this.endDate = nextWeek;

                //Finish date template selection
                this.setDateDone();
                break;
            //Set date
            case 5:

                // Opens the picker on the dates held now. The result arrives in onActivityResult,
                // and this list stays open until then.
                Intent retIntent = new Intent(this, EventDatePickerActivity.class);
                retIntent.putExtra("start_date_extra", this.startDate.getTimeInMillis());
                retIntent.putExtra("end_date_extra", this.endDate.getTimeInMillis());

                startActivityForResult(retIntent, PICK_DATE_REQUEST);
                break;
            default: break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves this list open and the dates unchanged.
        if(resultCode == RESULT_OK) {

            switch(requestCode) {
                case PICK_DATE_REQUEST:

                    if(null != data && null != data.getExtras()) {

                        // Missing keys would give 0. The picker sends both keys whenever it
                        // returns OK.
                        this.startDate.setTimeInMillis(data.getLongExtra("start_date_extra", 0));
                        this.endDate.setTimeInMillis(data.getLongExtra("end_date_extra", 0));

                        //Finish date template selection
                        this.setDateDone();
                    }
                    break;

                default: break;
            }
        }
    }

    /**
     * OnClick event in the create title
     */
    private void setDateDone() {

        //Send result back and close the activity
        Intent returnIntent = new Intent();

        //Send start and end date
        returnIntent.putExtra("start_date_extra", this.startDate.getTimeInMillis());
        returnIntent.putExtra("end_date_extra", this.endDate.getTimeInMillis());
        // The row index is returned so the next launch can pass it back in and mark that row.
        returnIntent.putExtra(TEMPLATE_ID_EXTRA, this.selectedPosition);

        //Set result
        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Adapter for the date time templates list
     * @class DateTimeAdapter
     * @package com.quanolor.event.ui.activities.events
     */
    private class DateTimeAdapter extends BaseAdapter {

        private final Context context;
        private String[] items;

        /**
         * Init adapter
         * @param context
         */
        public DateTimeAdapter(Context context) {

            this.context = context;

            //Get datas
            this.items = context.getResources().getStringArray(R.array.add_event_templates_date_time);
        }

        /**
         * @return Number of items
         */
        public int getCount() {
            return this.items.length;
        }

        /**
         * @return null
         */
        public Object getItem(int position) {
            return null;
        }

        /**
         * @return 0
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            //Create a new view
            if(null == view) {

                view = LayoutInflater.from(this.context).inflate(R.layout.event_date_time_template_item, null);
            }

            Holder timeHolder = (Holder)view.getTag();
            if(null == timeHolder) {

                timeHolder = new Holder((TextView)view.findViewById(R.id.event_date_time_label), (TextView)view.findViewById(R.id.event_date_time_text), view.findViewById(R.id.event_date_time_icon));
            }

            //Set item label
            timeHolder.label.setText(this.items[position]);

            //Choose date prefix
            switch(position) {
                //Now
                case 0:
                    //Hide text label
                    timeHolder.text.setVisibility(View.GONE);

                    break;
                //Tommorow
                case 1:
                    //Hide text label
                    timeHolder.text.setVisibility(View.GONE);

                    break;
                //On Friday
                case 2:

                    // Only row 2 shows a second line, with the Friday date inserted into a format
                    // string from resources.
                    final String fridayText = String.format(EventDateTemplatesActivity.this.getResources().getString(R.string.event_date_friday_date_format), dateFmt.dateFormatDateOnlySmall(fridayDate.getTimeInMillis()));
                    timeHolder.text.setText(fridayText);
                    //Show text label
                    timeHolder.text.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    //Hide text label
                    timeHolder.text.setVisibility(View.GONE);

                    break;
                //Next week
                case 4:
                    //Hide text label
                    timeHolder.text.setVisibility(View.GONE);

                    break;
                //Date picker
                case 5:
                    //Hide text label
                    timeHolder.text.setVisibility(View.GONE);

                    break;
                default: break;
            }

            //Mark selected item
            timeHolder.icon.setVisibility(EventDateTemplatesActivity.this.selectedPosition == position ? View.VISIBLE : View.GONE);

            return view;
        }

        /**
         * Date/time holder
         * @class Holder
         * @package com.quanolor.event.ui.activities.events
         */
        private class Holder {

            private final TextView label;
            private final TextView text;
            /**
             * Check up icon
             */
            private final View icon;

            public Holder(TextView label, TextView text, View icon) {

                this.label = label;
                this.text = text;
                this.icon = icon;
            }
        }
    }
}
