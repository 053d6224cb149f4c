/*
 * Stand-in for android.support.v4.app.MapFragmentActivity of the support library fork (a
 * FragmentActivity that was also a Google Maps v1 MapActivity; the fork can't be had). The MapView
 * stand-in needs no MapActivity, so this is a plain support-v4 FragmentActivity under the fork's name.
 */
package android.support.v4.app;

public class MapFragmentActivity extends FragmentActivity {
}
