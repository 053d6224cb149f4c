package com.quanolor.event.ui.activities.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quanolor.event.R;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.AnimUtils;

import java.util.Calendar;

/**
 * Create Event: Initial step - date picker
 * @class EventDatePickerActivity
 * @package com.quanolor.event.ui.activities.events
 */
public class EventDatePickerActivity extends AbstractListActivity implements OnClickListener {

    /**
     * Minimum horizontal travel, in MotionEvent coordinate units, for a touch to count as a swipe
     * between the date and time pages.
     */
    private final int MOVE_MIN_DISTANCE = 30;

    /**
     * Preselected item index
     */
    private int selectedPosition;
    /**
     * Earliest time the next animation may start
     */
    protected long minTimeAnimationStart;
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
     * Container for the date and time views
     */
    private ViewFlipper eventDateTimeFlipper;
    /**
     * Date picker widget
     */
    private DatePicker datePicker;
    /**
     * Time picker widget
     */
    private TimePicker timePicker;
    /**
     * Time label
     */
    private TextView timeText;
    /**
     * Arrow for the time label
     */
    private View timeArrow;
    /**
     * Arrow for the date time label
     */
    private View dateArrow;
    /**
     * Date label
     */
    private ImageButton dateButton;
    /**
     * Label which allow switch between data and time
     */
    private TextView timeButton;
    /**
     * Index of the currently shown flipper page
     */
    private int currentImageIndex;
    /**
     * Show animation between date and time picker
     */
    private final Animation inFromRightAnimation = AnimUtils.inFromRightAnimation();
    /**
     * Show animation between date and time picker
     */
    private final Animation inFromLeftAnimation = AnimUtils.inFromLeftAnimation();
    /**
     * Hide animation between date and time picker
     */
    private final Animation outToLeftAnimation = AnimUtils.outToLeftAnimation();
    /**
     * Hide animation between date and time picker
     */
    private final Animation outToRightAnimation = AnimUtils.outToRightAnimation();
    /**
     * Prevent broadcast of the updates call by date picker directly
     */
    private boolean isDateUpdating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.dateFmt = new DateToDescription(this);
        //Init start date
        this.startDate = Calendar.getInstance();
        //Init end date
        this.endDate = Calendar.getInstance();

        //By default start date is now (get data from intent)
        if(null != getIntent() && null != getIntent().getExtras()) {
            // This runs only when the intent has extras, and a missing key then yields 0, the
            // epoch, instead of the current time set just above.
            this.startDate.setTimeInMillis(getIntent().getLongExtra("start_date_extra", 0));
            this.endDate.setTimeInMillis(getIntent().getLongExtra("end_date_extra", 0));
        }

        // The title button acts as Done, and this activity is its click listener, so onClick
        // always tries to return the result.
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
     * Open date and time picker dialog
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //Save new index
        this.selectedPosition = position;

        //Refresh position
        BaseAdapter adapter = (BaseAdapter)this.getAdapter();
        // Redrawn before the dialog opens so the tapped row is highlighted while picking.
        adapter.notifyDataSetChanged();

        // Row 0 edits the start date and row 1 the end date. Other rows open nothing but still
        // become the selected position.
        switch(position) {
            //Set a date at start time
            case 0:
                this.showDateTimeDialog(startDate);
                break;
                //Set date at end time
            case 1:
                this.showDateTimeDialog(endDate);
                break;
            default: break;
        }
    }

    /**
     * Set the date with given or preset calendar depending of selected index
     */
    private void setDate() {

        // Both pickers exist only after a dialog has been shown, so calls before that do nothing.
        if(null == datePicker || null == timePicker) {
            return;
        }

        //Init updated date
        Calendar date = Calendar.getInstance();

        final int year = datePicker.getYear();
        final int month = datePicker.getMonth();
        final int day = datePicker.getDayOfMonth();
        final int hour = this.timePicker.getCurrentHour();
        final int minutes = this.timePicker.getCurrentMinute();

        // Seconds and milliseconds are not set here, so they keep the values of the moment this
        // runs. setDateDone later clears only the milliseconds.
        date.set(year, month, day, hour, minutes);

        // Writes into whichever date the last tapped row chose, so selectedPosition must not
        // change while the dialog is open.
        switch(this.selectedPosition) {
            //Set a date at start time
            case 0:
                // A copy replaces the field, and the adapter reads the new value on the refresh
                // below.
                this.startDate = (Calendar)date.clone();
                break;
            //Set date at end time
            case 1:
                this.endDate = (Calendar)date.clone();
                break;
            default: break;
        }

        //Refresh position
        BaseAdapter adapter = (BaseAdapter)this.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * OnClick event in the create title
     */
    private void setDateDone() {

        //Drop milliseconds
        this.startDate.set(Calendar.MILLISECOND, 0);
        this.endDate.set(Calendar.MILLISECOND, 0);

        //End time cannot be behind start time
        if(this.endDate.before(this.startDate)) {

            // before() is strict, so an end equal to the start is accepted. On error the activity
            // stays open and no result is set.
            Toast.makeText(this, R.string.date_time_picker_end_date_error, Toast.LENGTH_SHORT).show();
        }
        else {

            //Send result back and close the activity
            Intent returnIntent = new Intent();

            //Send start and end date
            returnIntent.putExtra("start_date_extra", this.startDate.getTimeInMillis());
            // The same keys the caller sent in are used, so the caller can read them back
            // directly.
            returnIntent.putExtra("end_date_extra", this.endDate.getTimeInMillis());

            //Set result
            setResult(Activity.RESULT_OK, returnIntent);

            finish();
        }
    }

    /**
     * Run animation
     */
    private void dateTimeSlideLeft() {

        //Ignore new animations while the previous one is running
        if(System.currentTimeMillis() > this.minTimeAnimationStart) {

            // Moves only forward, and only when a page exists after the current one. With fewer
            // than two pages nothing happens.
            if(eventDateTimeFlipper.getChildCount() > 1 && this.currentImageIndex < this.eventDateTimeFlipper.getChildCount() - 1) {

                // Labels switch to time mode before the flip, so the time button's tag reads false
                // while the time page is shown.
                this.checkedImages(R.id.post_datetime_time_img, true);

                currentImageIndex++;
                eventDateTimeFlipper.setInAnimation(this.inFromRightAnimation);
                eventDateTimeFlipper.setOutAnimation(this.outToLeftAnimation);
                // After this flip new slides are blocked for the sum of both durations. With two
                // 300 ms animations that is 600 ms from now.
                eventDateTimeFlipper.showNext();

                //Calculate new limit
                this.minTimeAnimationStart = System.currentTimeMillis() + this.inFromRightAnimation.getDuration() + this.outToLeftAnimation.getDuration();
            }
        }
    }

    /**
     * Run animation
     */
    private void dateTimeSlideRight() {

        //Ignore new animations while the previous one is running
        if(System.currentTimeMillis() > this.minTimeAnimationStart) {

            // Mirror of the forward slide: moves only back, and only from a page after the first.
            if(eventDateTimeFlipper.getChildCount() > 1 && this.currentImageIndex > 0) {

                this.checkedImages(R.id.post_datetime_date_img, true);

                currentImageIndex--;
                eventDateTimeFlipper.setInAnimation(this.inFromLeftAnimation);
                eventDateTimeFlipper.setOutAnimation(this.outToRightAnimation);
                eventDateTimeFlipper.showPrevious();

                //Calculate new limit
                this.minTimeAnimationStart = System.currentTimeMillis() + this.inFromLeftAnimation.getDuration() + this.outToRightAnimation.getDuration();
            }
        }
    }

    /**
     * Switch labels between date and time mode
     * @param containerId
     * @param value
     */
    private void checkedImages(int containerId, boolean value) {

        switch(containerId) {
            case R.id.post_datetime_date_img:

                //Remove time text
                timeText.setVisibility(View.GONE);
                //Switch text
                timeButton.setText(R.string.date_time_picker_time);
                // The tag tells both buttons which page is active: true while the date page shows,
                // false while the time page shows. It stays null until the first flip.
                timeButton.setTag(Boolean.valueOf(true));
                //Switch icon
                timeArrow.setVisibility(View.VISIBLE);
                dateArrow.setVisibility(View.GONE);
                break;
            case R.id.post_datetime_time_img:

                //Switch text
                timeButton.setText(R.string.date_time_picker_date);
                timeButton.setTag(Boolean.valueOf(false));

                //Displays time text
                timeText.setVisibility(View.VISIBLE);
                //Switch icon
                timeArrow.setVisibility(View.GONE);
                dateArrow.setVisibility(View.VISIBLE);
                break;
            default: break;

        }
    }

    /**
     * Show date time dialog
     * @param currentCalendar
     */
    private void showDateTimeDialog(Calendar currentCalendar) {

        // A new layout is inflated for every dialog, so every view field below is rebound each
        // time and refers to the latest dialog only.
        final View v = LayoutInflater.from(this).inflate(R.layout.post_time_selector, null);

        //Get containers
        timeText = (TextView)v.findViewById(R.id.post_datetime_time_txt);
        timeArrow = v.findViewById(R.id.post_time_arrow);
        dateArrow = v.findViewById(R.id.post_date_arrow);

        //Set pickers
        final Button doneButton = ((Button)v.findViewById(R.id.post_datetime_set));
        datePicker = (DatePicker)v.findViewById(R.id.post_datetime_date);

        this.timePicker = (TimePicker)v.findViewById(R.id.post_datetime_time);

        // Month is zero-based here as in Calendar, so the value passes straight through.
        datePicker.init(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {

            /**
             * Set date right now
             */
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {

                // Each change writes straight into the selected date while isDateUpdating is
                // false.
                if(!isDateUpdating) {
                    setDate();
                }
            }
        });

        // Display is 12-hour only, but setCurrentHour still takes 0-23, so HOUR_OF_DAY is passed
        // unchanged.
        timePicker.setIs24HourView(false);
        timePicker.setCurrentHour(currentCalendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(currentCalendar.get(Calendar.MINUTE));

        // The listener is attached after the initial hour and minute are set, so preloading them
        // does not call setDate.
        timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {

            /**
             * Set date right now
             */
            public void onTimeChanged(TimePicker view, int hourOfDay,
                    int minute) {

                if(!isDateUpdating) {
                    setDate();
                }
            }
        });

        this.dateButton = (ImageButton)v.findViewById(R.id.post_datetime_date_img);
        this.dateButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // Reads the time button's tag. Only in time mode (false) does tapping the date
                // icon slide back; null or true does nothing.
                Boolean isDate = (Boolean)timeButton.getTag();
                if(null != isDate && !isDate.booleanValue()) {

                    dateTimeSlideRight();
                }
            }
        });

        this.timeButton = (TextView)v.findViewById(R.id.post_datetime_time_img);
        this.timeButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // A null tag, as before any flip, counts as date mode, so the first tap slides
                // forward to the time page.
                Boolean isDate = (Boolean)v.getTag();
                if(null != isDate && !isDate.booleanValue()) {

                    dateTimeSlideRight();
                }
                else {

                    dateTimeSlideLeft();
                }
            }
        });

        this.eventDateTimeFlipper = (ViewFlipper)v.findViewById(R.id.post_datetime_flipper);

        //Touch handler
        v.setOnTouchListener(new View.OnTouchListener() {

            private float downX = 0, downY = 0;

            public boolean onTouch(View v, MotionEvent event) {

                //Ignore touch events before any data is available
                if(eventDateTimeFlipper.getChildCount() != 0) {

                    // Returning true below consumes every touch, which keeps ACTION_UP arriving
                    // after ACTION_DOWN.
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                        {
                            downX = event.getX();
                            downY = event.getY();
                            break;
                        }
                        case MotionEvent.ACTION_UP : {

                            float upX = event.getX();
                            float upY = event.getY();

                            // Positive deltaX means the finger moved left. For example, down at
                            // 200 and up at 150 gives 50, which is above 30, so the next page
                            // slides in.
                            float deltaX = downX - upX;
                            // Equal horizontal and vertical travel still counts as a sideways
                            // swipe.
                            float deltaY = downY - upY;

                            //If the swipe if aside not up/down
                            if (!(Math.abs(deltaX) < Math.abs(deltaY))){

                                // swipe left
                                if (currentImageIndex != eventDateTimeFlipper.getChildCount() - 1 && deltaX > MOVE_MIN_DISTANCE){

                                    dateTimeSlideLeft();
                                }
                                // swipe right
                                if (currentImageIndex != 0 && (-deltaX) > MOVE_MIN_DISTANCE){

                                    dateTimeSlideRight();
                                }
                            }
                            break;
                        }
                    }
                }
                return true;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // No title or buttons are set. The inflated view is the whole content, and its own Done
        // button closes the dialog.
        final AlertDialog dateTimeDialog = builder.create();

        //Remove top offset
        dateTimeDialog.setView(v, 0, 0, 0, 0);

        //Sync dialog closing with end time check up
        dateTimeDialog.setOnDismissListener(new OnDismissListener() {

            /**
             * Sync date dialog
             */
            public void onDismiss(DialogInterface dialog) {

                //Move to default page
                minTimeAnimationStart = 0;
                // Dismiss runs for Done, back and outside taps alike, so every close saves the
                // shown values. Page state resets because the next dialog inflates a fresh flipper
                // on its first page, and clearing the limit lets its first swipe run at once.
                currentImageIndex = 0;

                //Hide focus
                datePicker.clearFocus();
                // Clearing focus lets a picker commit text typed into its field before the values
                // are read below.
                timePicker.clearFocus();

                //Save and set back
                setDate();
            }
        });

        //Set click event
        doneButton.setOnClickListener(new OnClickListener() {

            /**
             * On DONE button click
             */
            public void onClick(View v) {

                //Close dialog
                dateTimeDialog.dismiss();
            }
        });

        //Show
        dateTimeDialog.show();
    }

    /**
     * Adapter for the date time start/end list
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
            this.items = context.getResources().getStringArray(R.array.add_event_picker_date_time);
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

                view = LayoutInflater.from(this.context).inflate(R.layout.event_date_time_picker_item, null);
            }

            Holder timeHolder = (Holder)view.getTag();
            if(null == timeHolder) {

                timeHolder = new Holder((TextView)view.findViewById(R.id.event_date_time_label), (TextView)view.findViewById(R.id.event_date_time_text));
            }

            //Set item label
            timeHolder.label.setText(this.items[position]);

            //Set time text
            Calendar calendar = position == 0 ? startDate : endDate;
            // Row 0 shows the start date and every other row shows the end date.
            final SpannableStringBuilder time = new SpannableStringBuilder(dateFmt.dateFormatForPickTime(calendar.getTimeInMillis()));
            // The first three characters keep the view's own color, and the rest is drawn opaque
            // black (ARGB 0xff000000). The formatted text must be at least three characters long
            // or setSpan throws.
            time.setSpan(new ForegroundColorSpan(0xff000000), 3, time.length(), 0);
            timeHolder.text.setText(time, BufferType.SPANNABLE);

            //Highlight selected item
            if(EventDatePickerActivity.this.selectedPosition == position) {

                // Row 0 gets the upper background and other rows the lower one. Resource 0 removes
                // any background left on a recycled view.
                view.setBackgroundResource(position == 0 ? R.drawable.time_picker_selected_up_background : R.drawable.time_picker_selected_down_background);
            }
            else {

                view.setBackgroundResource(0);
            }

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

            public Holder(TextView label, TextView text) {
                this.label = label;
                this.text = text;
            }
        }
    }
}
