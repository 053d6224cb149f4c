/*
 * Shows a three-page swipeable tour above a row of step indicators, and returns RESULT_OK to the
 * caller when the login button is tapped. Selecting a page lights the matching indicator through
 * its background drawable level, and tapping indicator i selects page i, so the two stay in sync.
 * Every page uses one layout whose background level is set to the page position.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.quanolor.event.R;
import com.quanolor.event.ui.controls.TourGallery;

public class TourActivity extends Activity {
	private ViewGroup stepContainer;
	private TourGallery gallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_activity);
		
		// RESULT_OK is what SplashActivity.onActivityResult checks to continue; leaving any other
		// way gives the default canceled result.
		findViewById(R.id.bt_tour_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		stepContainer = (ViewGroup) findViewById(R.id.step_container);
		gallery = (TourGallery) findViewById(R.id.tour_gallery);
		gallery.setAdapter(new TourAdapter(this));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				setSelectedStep(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Lights the first indicator before any selection callback arrives.
		setSelectedStep(0);
		intiListeners();
	}
	
	private void intiListeners() {
		// Indicators are matched to gallery pages by child index.
		for (int i = 0; i < stepContainer.getChildCount(); ++i) {
			stepContainer.getChildAt(i).setOnClickListener(new OnImageClick(i));
		}
	}
	
	private void setSelectedStep(int pos) {
		for (int i = 0; i < stepContainer.getChildCount(); ++i) {
			if (pos == i) {
				// Level 1 marks the selected step and level 0 marks the others.
				stepContainer.getChildAt(i).getBackground().setLevel(1);
			} else {
				stepContainer.getChildAt(i).getBackground().setLevel(0);
			}
		}
	}
	
	/**
	 * starts activity for result
	 * @param activity
	 */
	public static void startForResult(Activity activity) {
		Intent intent = new Intent(activity, TourActivity.class);
		// Request code 0 is the one SplashActivity.onActivityResult checks.
		activity.startActivityForResult(intent, 0);
	}
	
	/**
	 * No items are ever added; getCount is fixed at 3, and pages differ only by background level.
	 */
	private class TourAdapter extends ArrayAdapter<Integer> {
		public TourAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.tour_gallery_item, null);
			}
			// Recycled views are given their page's level again here, so reuse shows the right
			// image.
			convertView.getBackground().setLevel(position);
			return convertView;
		}		
	}
	
	private class OnImageClick implements View.OnClickListener {

		private int step;
		
		public OnImageClick(int step) {
			this.step = step;
		}
		
		@Override
		public void onClick(View v) {
			gallery.setSelection(step);
		}
		
	}
}
