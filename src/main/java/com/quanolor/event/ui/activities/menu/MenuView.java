/*
 * Builds the side menu list from MenuEnum and shows counters on some rows, plus a bubble popup for
 * new friends and posts. The owner must call onActivityCreated before onResume, because the
 * adapter and the popup are created there. onResume registers two content observers and refreshes
 * the counters; onPause unregisters them. A refresh reads the new friends count directly, then
 * starts UpdateMenuStatistics with this view as listener. setMenuCounters reads the remaining
 * counts, redraws the rows and updates the activity's indicator.
 */
package com.quanolor.event.ui.activities.menu;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BubblePopup;
import com.quanolor.event.ui.activities.MyStreamActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu view.
 */
public class MenuView extends LinearLayout implements BubblePopup.BubbleDelegate,
        UpdateMenuStatistics.UpdateStatisticListener {

    protected static final GlomperLogger log = GlomperLogger.getLogger();

    private Activity activity;
    /**
     * Sized to the seven labels; initListMenu fills it, and the adapter shares this same list.
     */
    private List<ItemMenu> list = new ArrayList<ItemMenu>(MenuEnum.itemsForMenu.length);
    private MenuAdapter menuAdapter;

    /**
     * The two today counts and the posts count are read in setMenuCounters; the friends count is
     * read in updateMenuCounters.
     */
    private int todatEventsCount;
    private int todatFavEventsCount;
    private int friendsCountNew;
    private int postsCountNew;
    private BubblePopup bubblePopup;
    /** Set by the posts observer; setMenuCounters then decides on the bubble with the new counts. */
    private boolean popupAfterCounters;

    public MenuView(LayoutInflater inflater) {
        super(inflater.getContext());
        // The layout is inflated into this LinearLayout itself, so the menu list lives inside this
        // view.
        inflater.inflate(R.layout.menu_list, this);
    }

    public void onActivityCreated(Activity activity) {
        this.activity = activity;
    	// The popup needs the activity, so it is created here rather than in the constructor;
    	// closePopup checks it for null.
    	bubblePopup = new BubblePopup(getActivity(), this);
        // initialize listener for the menu list
        final ListView listMenu = (ListView) findViewById(R.id.menuListItems);
        listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // The row position equals the MenuEnum ordinal, so it can be passed straight to
                // values().
                setSelected(position);
                ((MenuSupportActivity) getActivity()).onMenuSelected(MenuEnum.values()[position]);
            }
        });

        menuAdapter = new MenuAdapter(getActivity(), R.layout.menu_list, list);
        listMenu.setAdapter(menuAdapter);
        // Rows are added after setAdapter; the adapter sees them because it wraps this same list.
        initListMenu();
    }

    public Activity getActivity() {
        return activity;
    }

    private View getView() {
        return this;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void updateMenuCounters() {
        if (getActivity() != null) {
            // The friends count is updated at once, before the statistics task runs.
            friendsCountNew = Storage.getNewFriendsMeCount(getActivity().getApplicationContext());
            new UpdateMenuStatistics(getActivity(), this).execute();
        }
	}

	/**
	 * The bubble opens only when there are new friends or posts and the stored notification time
	 * is later than the last notification time. For example, with 2 new posts and a notification
	 * time of 500 against a last time of 400, it shows. If the counts are positive but the time is
	 * not later, the bubble is left as it is. If both counts are zero, it is closed.
	 */
	private void showPopup() {
        if (getActivity() != null) {
        	if (friendsCountNew > 0 || postsCountNew > 0 ) {
				if (Storage.getNotificationTime(getActivity()) > Storage.getLastNotificationTime(getActivity())) {
					bubblePopup.showPopup(getActivity(), getView(), friendsCountNew, postsCountNew);
				}
			} else {
                bubblePopup.closePopup();
			}
        }
    }

	@Override
	public void setMenuCounters() {
        if (getActivity() != null) {
        	todatEventsCount = Storage.getTodayEventsCount(EventsApplication.getApplication());
        	todatFavEventsCount = Storage.getTodayFavEventsCount(EventsApplication.getApplication());
            postsCountNew = Storage.getNewPostsCount(getActivity().getApplicationContext());
            // While the stream screen is showing, posts count as seen, so both the field and the
            // stored count are zeroed.
            if (activity instanceof MyStreamActivity) {
            	postsCountNew = 0;
            	Storage.resetNewPostsCount(activity);
            }
            menuAdapter.notifyDataSetChanged();
			// The indicator shows whenever either the posts count or the friends count is nonzero.
			if (postsCountNew == 0 && friendsCountNew == 0) {
				((MenuSupportActivity) getActivity()).hideUpdatesIndicator();
			} else {
				((MenuSupportActivity) getActivity()).showUpdatesIndicator();
			}
			// The flag is cleared before use, so one posts change leads to at most one bubble
			// decision.
			if (popupAfterCounters) {
				popupAfterCounters = false;
				showPopup();
			}
        }
	}

	private void setSelected(int position) {
        // Skips the redraw when the same row is clicked again.
        if (menuAdapter.selectedPosition != position) {
            menuAdapter.setSelected(position);
            menuAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * Both observers post their onChange calls to this handler, so they run on the thread that
	 * created the view.
	 */
	private final Handler handler = new Handler();
    
    public void onResume() {
        // Passing false means only notifications for exactly these URIs trigger the observers, not
        // their descendants.
        activity.getContentResolver().registerContentObserver(GlomperStore.contentUri("stream/view"), false, updatesCountObserver);
        activity.getContentResolver().registerContentObserver(FriendsUtil.URI_NOTIFY, false, statisticsObserver);
        // Highlights the entry for the activity now in front.
        setSelectedItem(((MenuSupportActivity)getActivity()).getCurrentMenuItem());
        updateMenuCounters();
    	showPopup();
    }

    public void onPause() {
        // Cleared so that a posts refresh finishing after the pause does not open the bubble.
        popupAfterCounters = false;
        activity.getContentResolver().unregisterContentObserver(updatesCountObserver);
        activity.getContentResolver().unregisterContentObserver(statisticsObserver);
    }
	
	public void setSelectedItem(MenuEnum selectedMenuItem) {
    	if (selectedMenuItem != null) {
    		// NONE has ordinal 7, which matches no row, so selecting it leaves no row highlighted;
    		// a null selection is ignored.
    		menuAdapter.setSelected(selectedMenuItem.ordinal());
            menuAdapter.notifyDataSetChanged();
    	}
	}

    /**
     * initialize the list of menu items.
     */
    private void initListMenu() {
        // Each label index also picks the icon at the same position in iconsForMenu.
        for (int i = 0; i < MenuEnum.itemsForMenu.length; i++) {
            ItemMenu item = new ItemMenu();
            item.setMenuItemName(getContext().getResources().getString(MenuEnum.itemsForMenu[i]));
            item.setIcon(getResources().getDrawable(MenuEnum.iconsForMenu[i]));
            list.add(item);
        }
    }

    public void closePopup() {
        if (bubblePopup != null) {
            bubblePopup.closePopup();
        }
    }

    @Override
    public void openMenu() {
        ((MenuSupportActivity)getActivity()).openMenu();
    }

    /**
     * Reads the outer view's counters directly, so a notifyDataSetChanged after they change
     * redraws the numbers.
     */
    private class MenuAdapter extends ArrayAdapter<ItemMenu> {

        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;

        public MenuAdapter(Context context, int resource, List<ItemMenu> objects) {
            super(context, resource, objects);
        }

        void setSelected(int position) {
            this.selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when there is no recycled one; its child views are
            // cached in a ViewHolder tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.menu_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.item_text);
                holder.text.setTextAppearance(getContext(), R.style.menuNormalText);
                holder.icon = (ImageView) convertView.findViewById(R.id.image_view);
                holder.count = (TextView) convertView.findViewById(R.id.item_count);
                holder.updates = (TextView) convertView.findViewById(R.id.item_updates);
                holder.todayLabel = (TextView) convertView.findViewById(R.id.item_count_today);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(getItem(position).getMenuItemName());
            holder.icon.setImageDrawable(getItem(position).getIcon());
            // A recycled view may still show the previous row's counters, so all extras are hidden
            // first and shown again only where they apply.
            holder.count.setVisibility(View.GONE);
            holder.todayLabel.setVisibility(View.GONE);
            holder.updates.setVisibility(View.GONE);

            if (MenuEnum.USER_NAME.ordinal() == position) {
            	// The user row shows the stored user name in place of its menu label.
            	holder.text.setText(Storage.getUserName(getActivity()));
            } else if (MenuEnum.CONTACTS.ordinal() == position) {
            	if (friendsCountNew > 0) {
            		holder.updates.setVisibility(View.VISIBLE);
                	// For example, 3 new friends are shown as "+3".
                	holder.updates.setText("+" + String.valueOf(friendsCountNew));
            	}
            } else if (MenuEnum.ACTIVITY_FEED.ordinal() == position) {
				if (postsCountNew > 0) {
					holder.updates.setVisibility(View.VISIBLE);
					holder.updates.setText("+" + String.valueOf(postsCountNew));
				}
            } else if (MenuEnum.EVENTS_CALENDAR.ordinal() == position) {
            	// The today count and its label are shown whenever the count is nonzero.
            	if (todatEventsCount != 0) {
                	holder.count.setText(String.valueOf(todatEventsCount));
                	holder.count.setVisibility(View.VISIBLE);
                	holder.todayLabel.setVisibility(View.VISIBLE);
				}
			} else if (MenuEnum.FAV_EVENTS.ordinal() == position) {
				if (todatFavEventsCount != 0) {
					holder.count.setText(String.valueOf(todatFavEventsCount));
					holder.count.setVisibility(View.VISIBLE);
					holder.todayLabel.setVisibility(View.VISIBLE);
				}
			}
            if (selectedPosition == position) {
                // The selected icon overrides the icon set above, and it is indexed by the same
                // position.
                holder.icon.setImageResource(MenuEnum.clickIconsForMenu[position]);
                holder.text.setTextColor(getContext().getResources().getColor(R.color.menu_text_active));
                convertView.setBackgroundResource(R.drawable.menu_item_selection);
            } else {
                holder.icon.setImageResource(MenuEnum.iconsForMenu[position]);
                holder.text.setTextColor(getContext().getResources().getColor(R.color.menu_text_normal));
                // A color of 0 is fully transparent, which clears any selection background left on
                // a recycled view.
                convertView.setBackgroundColor(0);
            }
            return convertView;
        }

        private class ViewHolder {
            protected TextView text;
            protected ImageView icon;
            protected TextView count;
            protected TextView todayLabel;
            protected TextView updates;
        }
    }
    
    /**
     * Both observers refresh the counters; the friends observer decides on the bubble at once, the
     * posts observer once setMenuCounters has the new post count.
     */
    private final ContentObserver updatesCountObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean changed) {
            log.d("Storage: MenuView: updatesCountObserver: onChange()");
            // Set before the refresh so the bubble decision waits until setMenuCounters has the
            // new posts count.
            popupAfterCounters = true;
		    updateMenuCounters();
        }
    };
    
    private final ContentObserver statisticsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean changed) {
            log.d("Storage: MenuView: statisticsObserver: onChange()");
		    updateMenuCounters();
        	// This runs right away, with the friends count just read and the posts count from the
        	// previous refresh.
        	showPopup();
        }
    };
}
