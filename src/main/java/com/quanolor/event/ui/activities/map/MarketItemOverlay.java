/*
 * Holds the event markers shown on a map as a balloon overlay. addAll turns cursor rows into
 * EventOverlay items, each given the marker for its kind. populate then lets the base overlay read
 * those items through size and createItem. Tapping a marker switches it to its active drawable.
 * Tapping the map restores the previously focused marker. Tapping a balloon opens that event's
 * details and restores the normal marker. clear closes the popups, drops every item and resets
 * focus.
 */
package com.quanolor.event.ui.activities.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MarketItemOverlay extends BalloonItemizedOverlay<OverlayItem> {

	/**
	 * This offset turns a normal kind into its active marker id, for example 1005 + 100 = 1105.
	 */
	private static int ACTIVE = 100;
	private List<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
	/**
	 * Set from getLastFocusedIndex on each map tap; -1 means no item is focused.
	 */
	private int lastIndex = -1;
	
	public MarketItemOverlay(MapView mapView) {
		super(mapView);
		// Populates once while the list is still empty, so the base overlay starts with zero
		// items.
		populate();
	}

	public int size() {
		return overlayItemList.size();
	}

	@Override
	protected synchronized OverlayItem createItem(int i) {
		return overlayItemList.get(i);
	}

	public synchronized void clear() {
		for(OverlayItem item:overlayItemList) {
			// Closes each item's balloon before the item is dropped from the list.
			removePopup(item);
		}
		overlayItemList.clear();	
		// Clearing the focus to -1 stops unmarkLastMarker from reading an index in the now empty
		// list.
		setLastFocusedIndex(-1);
		populate();
	}
	
	@Override
	protected boolean onTap(int index) {
		// The cast holds because addAll is the only place that adds items, and it adds only
		// EventOverlay.
		EventOverlay item = (EventOverlay) overlayItemList.get(index);
		Drawable d = MarkerEventType.getMarkerType(item.kindId + ACTIVE);
		item.setMarker(boundCenterBottom(d));
		return super.onTap(index);
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		// Reads the focused index and restores that marker's normal drawable before the base class
		// handles the tap.
		unmarkLastMarker();
		return super.onTap(geoPoint, mapView);
	}
	
	private void unmarkLastMarker() {
		lastIndex  = getLastFocusedIndex();
		if (lastIndex >= 0) {		
			EventOverlay prevItem = (EventOverlay) overlayItemList.get(lastIndex);
			prevItem.setMarker(boundCenterBottom(MarkerEventType.getMarkerType(prevItem.kindId)));
		}
	}
	
	public synchronized void addAll(Cursor dataCursor, int columnIdIndex, int columnRemoteIdIndex, int columnKindIndex, int columnNameIndex,
			int columnAppUserIndex, int columnLatIndex, int columnLonIndex) {
		int kindId;
		float lat;
		float lon;
		GeoPoint point;
		// A null or empty cursor leaves the list unchanged and skips populate.
		if ((dataCursor != null) && (dataCursor.moveToFirst())) {
			do {
				// Rows missing either coordinate are skipped entirely.
				if (!dataCursor.isNull(columnLatIndex) && !dataCursor.isNull(columnLonIndex)) {
					long id = dataCursor.getLong(columnIdIndex);
					long remoteId = dataCursor.getLong(columnRemoteIdIndex);
					String nameEvent = dataCursor.getString(columnNameIndex);
					String eventOwner = dataCursor.getString(columnAppUserIndex);
					kindId = dataCursor.getInt(columnKindIndex);
					// unknown kinds fall back to the generic event kind
					kindId = kindId < 1000 || kindId > 1013 ? 1000 : kindId;
					lat = dataCursor.getFloat(columnLatIndex);
					lon = dataCursor.getFloat(columnLonIndex);
					// GeoPoint takes whole microdegrees. For example, a latitude of 52.5 becomes
					// 52500000, with the fraction cut off by the int cast.
					point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
					// The event name becomes the balloon title and the owner becomes its snippet.
					OverlayItem item = new EventOverlay(point, nameEvent, eventOwner, id, remoteId, kindId);
					item.setMarker(boundCenterBottom(MarkerEventType.getMarkerType(kindId)));
					overlayItemList.add(item);
				}
			} while (dataCursor.moveToNext());
			// Rows are appended to any items already present, so callers replacing the markers
			// call clear first. populate runs once after the loop so the base overlay picks up all
			// the new items.
			populate();
		}
	}

	public void removePopup(OverlayItem overlayItem) {
	    super.disableCurrentPopup(overlayItem);
	}
	
	@Override
	 protected boolean onBalloonTap(int index, OverlayItem item) {
		EventOverlay overlayEvent = (EventOverlay) item;
		long eventId = overlayEvent.eventId;
		// Only events with a positive local id open the details screen; for others the tap goes
		// straight to the base handler.
		if (eventId > 0) {
			Context context = mapView.getContext();
			EventDetailsListActivity.start(context, eventId, overlayEvent.remoteEventId);
			Drawable d = MarkerEventType.getMarkerType(overlayEvent.kindId);
			// Puts back the normal marker, since the marker was switched to active when it was
			// tapped.
			item.setMarker(boundCenterBottom(d));
			removePopup(null);
			mapView.postInvalidate();
		}
	 	return super.onBalloonTap(index, item);
	 }
	
	/**
	 * Keeps the local id, remote id and normalized kind that the tap handlers need to restore
	 * markers and open details.
	 */
	public static class EventOverlay extends OverlayItem {

		private long eventId;
		private long remoteEventId;
		private int kindId;

		public EventOverlay(GeoPoint point, String title, String snippet, long eventId, long remoteEventId, int kindId) {
			super(point, title, snippet);
			this.eventId = eventId;
			this.remoteEventId = remoteEventId;
			this.kindId = kindId;
		}

		public int getKindId() {
			return this.kindId;
		}
    }
}
