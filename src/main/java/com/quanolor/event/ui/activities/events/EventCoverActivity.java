/*
 * Shows a grid of fixed event cover images, frames the one whose drawable resource id the caller
 * passed in, and returns the tapped cover to the caller. Each grid item id is the drawable
 * resource id itself, so the click handler gets the resource id as its id argument. getCoverId
 * then maps that resource id to a numeric cover id. Both values go back in the result Intent
 * before the activity finishes.
 */
package com.quanolor.event.ui.activities.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.quanolor.event.utils.view.RemoteImageView;

public class EventCoverActivity extends TaskManagerActivity implements AdapterView.OnItemClickListener{

	/**
	 * Result key for the numeric cover id that getCoverId produces.
	 */
	public static final String COVER_ID_EXTRA    = "cover_id_extra";
	/**
	 * Key used both ways: the caller sends the currently chosen drawable resource id under it, and
	 * the result returns the newly tapped one.
	 */
	public static final String COVER_RES_ID_EXTRA    = "cover_res_id_extra";

	
	private GridView coverGrid;
	private ImageAdapter coverAdapter;
	/**
	 * Pixel edge length of every grid cell, used as both width and height when a cell view is
	 * first created.
	 */
	private int imageSize;

	/**
	 * Resource id of the cover to frame in blue; compared against each mThumbIds entry in getView.
	 */
	private int curCoverResId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_cover_activity);
		// Defaults to -1 when the extra is absent, so no cell gets the blue frame.
		curCoverResId = getIntent().getIntExtra(COVER_RES_ID_EXTRA, -1);
		coverGrid = (GridView)findViewById(R.id.event_cover_grid);
		coverAdapter = new ImageAdapter(this);
		coverGrid.setAdapter(coverAdapter);
		coverGrid.setOnItemClickListener(this);
		// getDimension returns pixels as a float; the cast truncates any fraction.
		imageSize = (int) getResources().getDimension(R.dimen.cover_grid_item_size);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Intent data = new Intent();
		// id is the drawable resource id because ImageAdapter.getItemId returns
		// mThumbIds[position]; tapping icon_event_cover_party_main, for example, sends cover id 2
		// and that drawable's resource id.
		data.putExtra(COVER_ID_EXTRA, getCoverId((int)id));
		data.putExtra(COVER_RES_ID_EXTRA, (int)id);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Fixed lookup from drawable resource id to cover id; a resource with no case returns 0.
	 */
	private int getCoverId(int  resourceId){
		int coverId = 0;
		switch (resourceId) {
			case R.drawable.icon_event_cover_coffee:coverId = 21;break;
			case R.drawable.icon_event_cover_coffee_main:coverId = 1;break;
			case R.drawable.icon_event_cover_concert_2:coverId = 12;break;
			case R.drawable.icon_event_cover_concert_3:coverId = 13;break;
			case R.drawable.icon_event_cover_concert_main:coverId = 8;break;
			case R.drawable.icon_event_cover_conference_main:coverId = 9;break;
			case R.drawable.icon_event_cover_drinks:coverId = 14;break;
			case R.drawable.icon_event_cover_drinks_2:coverId = 15;break;
			case R.drawable.icon_event_cover_drinks_3:coverId = 16;break;
			case R.drawable.icon_event_cover_drinks_4:coverId = 17;break;
			case R.drawable.icon_event_cover_drinks_5:coverId = 18;break;
			case R.drawable.icon_event_cover_drinks_main:coverId = 6;break;
			case R.drawable.icon_event_cover_eat:coverId = 24;break;
			case R.drawable.icon_event_cover_eat_main:coverId = 5;break;
			case R.drawable.icon_event_cover_exhibition_main:coverId = 4;break;
			case R.drawable.icon_event_cover_festival_main:coverId = 23;break;
			case R.drawable.icon_event_cover_meetup:coverId = 19;break;
			case R.drawable.icon_event_cover_meetup_main:coverId = 3;break;
			case R.drawable.icon_event_cover_party:coverId = 20;break;
			case R.drawable.icon_event_cover_party_main:coverId = 2;break;
			case R.drawable.icon_event_cover_sport_main:coverId = 22;break;
			case R.drawable.icon_event_cover_travel_main:coverId = 11;break;
			case R.drawable.icon_event_cover_watch_main:coverId = 10;break;
		}
		return coverId;
	}
	
	/**
	 * Backs the grid with the mThumbIds drawables and builds one RemoteImageView per cell.
	 */
	public  class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return mThumbIds.length;
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    /**
	     * Returning the resource id here is what lets onItemClick work without looking up the
	     * position.
	     */
	    public long getItemId(int position) {
	        return mThumbIds[position];
	    }

		/**
		 * Array order sets grid order; each entry needs a matching case in getCoverId, or
		 * selecting it yields cover id 0.
		 */
		private int[] mThumbIds = {
				R.drawable.icon_event_cover_coffee,
				R.drawable.icon_event_cover_coffee_main,
				R.drawable.icon_event_cover_concert_2,
				R.drawable.icon_event_cover_concert_3,
				R.drawable.icon_event_cover_concert_main,
				R.drawable.icon_event_cover_travel_main,
				R.drawable.icon_event_cover_conference_main,
				R.drawable.icon_event_cover_drinks,
				R.drawable.icon_event_cover_drinks_2,
				R.drawable.icon_event_cover_drinks_3,
				R.drawable.icon_event_cover_drinks_4,
				R.drawable.icon_event_cover_drinks_5,
				R.drawable.icon_event_cover_drinks_main,
				R.drawable.icon_event_cover_eat,
				R.drawable.icon_event_cover_eat_main,
				R.drawable.icon_event_cover_exhibition_main,
				R.drawable.icon_event_cover_festival_main,
				R.drawable.icon_event_cover_meetup,
				R.drawable.icon_event_cover_meetup_main,
				R.drawable.icon_event_cover_party,
				R.drawable.icon_event_cover_party_main,
				R.drawable.icon_event_cover_sport_main,
				R.drawable.icon_event_cover_watch_main
	    };
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        RemoteImageView iv;
	        // Size parameters are set only on new views; recycled views keep the size they were
	        // given.
	        if (convertView == null) {
	            iv = new RemoteImageView(EventCoverActivity.this);
	            RemoteImageView.setupSizeParams(iv, imageSize, imageSize);
	        } else {
	            iv = (RemoteImageView) convertView;
	        }
	        
	        iv.setImageResource(mThumbIds[position]);
	        // Reset on every bind, so a recycled view that was framed blue loses that frame when
	        // it shows another cover.
	        iv.setBackgroundResource(curCoverResId == mThumbIds[position] ? R.drawable.image_frame_blue 
	        		: R.drawable.image_frame);
	        return iv;
	    }
	}
	
	private class Holder{
		private final ImageView image;

		public Holder(ImageView image) {
			super();
			this.image = image;
		}

		
		
	}
}
