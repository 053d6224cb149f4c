/*
 * Stand-in for android.support.v4.app.MapFragmentPagerAdapter of the support library fork (the
 * fork can't be had): a support-v4 FragmentPagerAdapter whose pages are MapFragments.
 */
package android.support.v4.app;

public abstract class MapFragmentPagerAdapter extends FragmentPagerAdapter {

	public MapFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public abstract MapFragment getItem(int position);
}
