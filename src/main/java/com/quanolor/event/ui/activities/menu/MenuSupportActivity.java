package com.quanolor.event.ui.activities.menu;

/**
 * Implemented by the screens that host the side menu (BaseActivity, BaseMapActivity). MenuView and
 * MenuListener reach their activity through it.
 */
public interface MenuSupportActivity {

	MenuEnum getCurrentMenuItem();

	void openMenu();

	void closeMenu();

	void onMenuSelected(MenuEnum menuItem);

	void showUpdatesIndicator();

	void hideUpdatesIndicator();
}
