/*
 * Maps an event kind id to the drawable for its map marker, loaded through the application
 * context. Ids 1000 to 1013 give the normal markers. Ids 1100 to 1113 give the active versions,
 * which callers reach by adding 100 to a normal kind. Any other id gets the generic event marker.
 * Each call loads the drawable again from resources.
 */
package com.quanolor.event.ui.activities.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;

public class MarkerEventType {
	
	 /**
	  * Works without an activity, but it relies on EventsApplication having created its
	  * application instance.
	  */
	 public static Drawable getMarkerType(int kindId) {
		 Drawable d;
		 // The application context lets overlays call this with only a kind id, without holding an
		 // activity.
		 Context context = EventsApplication.getApplication().getApplicationContext();
		 switch (kindId) {
		 case 1000:
			 d = context.getResources().getDrawable(R.drawable.event_ic_event_map);
	         break;
		 case 1001:
			 d = context.getResources().getDrawable(R.drawable.event_ic_concert100); 
	         break;
		 case 1002:
			 d = context.getResources().getDrawable(R.drawable.event_ic_meetup_map); 
	         break;
		 case 1003:
			 d = context.getResources().getDrawable(R.drawable.event_ic_party_map); 
	         break;
		 case 1004:
			 d = context.getResources().getDrawable(R.drawable.event_ic_sports_map); 
	         break;
		 case 1005:
			 d = context.getResources().getDrawable(R.drawable.event_ic_exhibition_map); 
	         break;
		 case 1006:
			 d = context.getResources().getDrawable(R.drawable.event_ic_conference_map); 
	         break;
		 case 1007:
			 d = context.getResources().getDrawable(R.drawable.event_ic_festival_map); 
	         break;
		 // Kind 1008 has no drawable of its own and shows the same generic marker as 1000; 1108
		 // below does the same for the active set.
		 case 1008:
			 d = context.getResources().getDrawable(R.drawable.event_ic_event_map); 
	         break;
		 case 1009:
			 d = context.getResources().getDrawable(R.drawable.event_ic_drinks_map); 
	         break;
		 case 1010:
			 d = context.getResources().getDrawable(R.drawable.event_ic_eat_map); 
	         break;
		 case 1011:
			 d = context.getResources().getDrawable(R.drawable.event_ic_play_map); 
	         break;
		 case 1012:
			 d = context.getResources().getDrawable(R.drawable.event_ic_watch_map); 
	         break;
		 case 1013:
			 d = context.getResources().getDrawable(R.drawable.event_ic_coffee_map); 
	         break;
	//    ---------------  active ---------------------------
		 case 1100:
			 d = context.getResources().getDrawable(R.drawable.event_ic_event_map_active);
	         break;
		 case 1101:
			 d = context.getResources().getDrawable(R.drawable.event_ic_concert100_active); 
	         break;
		 case 1102:
			 d = context.getResources().getDrawable(R.drawable.event_ic_meetup_map_active); 
	         break;
		 case 1103:
			 d = context.getResources().getDrawable(R.drawable.event_ic_party_map_active); 
	         break;
		 case 1104:
			 d = context.getResources().getDrawable(R.drawable.event_ic_sports_map_active); 
	         break;
		 case 1105:
			 d = context.getResources().getDrawable(R.drawable.event_ic_exhibition_map_active); 
	         break;
		 case 1106:
			 d = context.getResources().getDrawable(R.drawable.event_ic_conference_map_active); 
	         break;
		 case 1107:
			 d = context.getResources().getDrawable(R.drawable.event_ic_festival_map_active); 
	         break;
		 case 1108:
			 d = context.getResources().getDrawable(R.drawable.event_ic_event_map_active); 
	         break;
		 case 1109:
			 d = context.getResources().getDrawable(R.drawable.event_ic_drinks_map_active); 
	         break;
		 case 1110:
			 d = context.getResources().getDrawable(R.drawable.event_ic_eat_map_active); 
	         break;
		 case 1111:
			 d = context.getResources().getDrawable(R.drawable.event_ic_play_map_active); 
	         break;
		 case 1112:
			 d = context.getResources().getDrawable(R.drawable.event_ic_watch_map_active); 
	         break;
		 case 1113:
			 d = context.getResources().getDrawable(R.drawable.event_ic_coffee_map_active); 
	         break;
		 // Any id outside the two ranges lands here, such as 0, 999 or 1114. An active lookup for
		 // an unlisted kind therefore returns the normal generic marker, not an active one.
		 default:
			 d = context.getResources().getDrawable(R.drawable.event_ic_event_map); 
	         break;
		 }
		 return d;
		}
}
