/*
 * Stand-in for android.support.v4.app.MapFragment of the support library fork that let fragments
 * hold a Google Maps v1 MapView (the fork can't be had). The MapView stand-in needs no map host, so
 * this is a plain support-v4 Fragment kept under the fork's name.
 */
package android.support.v4.app;

public class MapFragment extends Fragment {
}
