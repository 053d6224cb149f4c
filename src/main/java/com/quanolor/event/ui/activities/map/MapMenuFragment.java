/*
 * Hosts a MenuView as this fragment's view and forwards lifecycle and popup requests to it.
 * onCreateView builds the view, and onActivityCreated then hands it the activity. The view needs
 * that activity before onResume can register its observers. The public methods check for a null
 * view, so calling them before onCreateView does nothing to the menu.
 */
package com.quanolor.event.ui.activities.map;

import android.os.Bundle;
import android.support.v4.app.MapFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.menu.MenuView;

public class MapMenuFragment extends MapFragment {

	private MenuView view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new MenuView(inflater);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The menu needs the activity to build its adapter and bubble popup, and the activity is
		// only available once this callback runs.
		view.onActivityCreated(getActivity());
	}

	public void closePopup() {
        if (getActivity() != null) {
        	// Resets the stored last notification time before closing the bubble, so that time now
        	// reflects the dismissal.
        	Storage.resetLastNotificationTime(getActivity());
        }
		if (view != null) {
			view.closePopup();
		}
	}

	public void updateMenuCounters() {
		if (view != null) {
			view.updateMenuCounters();
		}
	}

	public void resetUpdates() {
		if (view == null) {
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        if (view != null) {
            view.onResume();
        }
    }

    @Override
    public void onPause() {
		if (view != null) {
			// The view unregisters its content observers before the fragment itself pauses.
			view.onPause();
		}
        super.onPause();
    }
}
