package com.quanolor.event.ui.activities.posters;

import android.support.v4.app.Fragment;

import com.quanolor.event.ui.activities.BaseActivity;

/**
 * The posters catalogue: the host of PostersListFragment, which wires the menu button itself.
 */
public class PostersListActivity extends BaseActivity {

    @Override
    protected Fragment createPageFragment() {
        return new PostersListFragment();
    }

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }
}
