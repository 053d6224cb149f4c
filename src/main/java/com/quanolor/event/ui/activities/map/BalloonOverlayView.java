package com.quanolor.event.ui.activities.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.R;
import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	private LinearLayout layout;
	private TextView title;
	private TextView snippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// The negative left padding shifts the contents 8 pixels left. The bottom padding of 50
		// keeps space under the balloon.
		setPadding(-8, 0, 0, 50);

		// setup the container that will hold the contents of the balloon
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		setupView(context, layout);

		// add this container (which will hold the data ) to this layout
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	protected void setupView(Context context, final ViewGroup parent) {
		// here we'll want to set a layout resource that will contain the title
		// and the snippet.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a non-null parent attaches the layout to parent and returns parent, so
		// the lookups below search inside the balloon container.
		View v = layoutInflater.inflate(R.layout.popup_overlay, parent);
		// setup the contents to be within our own layout
		title = (TextView) v.findViewById(R.id.popup_item_title);
		snippet = (TextView) v.findViewById(R.id.popup_item_snippet);
	}

	/**
	 * sets the view data from a given overlay item
	 * 
	 * @param item
	 *            - overlay item containing the data we need to present.
	 */
	public void setData(Item item) {
		layout.setVisibility(VISIBLE);
		setBalloonData(item, layout);
	}

	protected void setBalloonData(Item item, ViewGroup parent) {
		// map the title and snippet to their resources
		if (item.getTitle() != null) {
			title.setVisibility(View.VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setText("");
			title.setVisibility(View.INVISIBLE);
		}
		if (item.getSnippet() != null) {
			snippet.setVisibility(View.VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setText("");
			snippet.setVisibility(View.INVISIBLE);
		}
	}
}
