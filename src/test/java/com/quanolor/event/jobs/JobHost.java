package com.quanolor.event.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.backend.Backend;
import com.quanolor.event.ui.activities.menu.MenuEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowProcess;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The host side of the job tests, as AppStart does it: the backend stand-in, one task of activities (started
 * activities are opened in the order started, finished ones removed with their result handed back), started
 * services run with their intent parcelled, the running task kept for TaskUtils, a killed process ends every
 * screen, and the main looper idled until the app goes quiet. The package's robolectric.properties puts in the
 * two shadows below, which give back Android's own behaviour.
 */
public class JobHost extends ExternalResource {

	/** AsyncQueryHandler as Android has it (its worker thread), not Robolectric's one that answers at once. */
	@Implements(AsyncQueryHandler.class)
	public static class RealAsyncQueryHandler {
	}

	/**
	 * ResultReceiver as Android has it: a result sent to a receiver made with a Handler runs on that handler's
	 * thread, and a parcelled copy forwards to the original (Robolectric's one answers at once on the sender's
	 * thread, a worker of ThreadPoolService, and a copy drops the result).
	 */
	@Implements(ResultReceiver.class)
	public static class RealResultReceiver {
	}

	/** Facebook ids of seed users: the one the Facebook stand-in signs in (Anna, user 1) and a friend she follows. */
	public static final long ANNA = 100001, JONAS = 100002;

	private static final long QUIET_MS = 1500, MAX_MS = 30000;

	public final Application app = RuntimeEnvironment.getApplication();
	public Backend backend;
	private final ShadowApplication host = shadowOf(app);
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int serviceStarts;

	@Override
	protected void before() throws Exception {
		backend = startBackend(Uri.parse(app.getString(R.string.host_url)).getPort());
	}

	/** The port is the app's own: waits while another test run holds it. */
	private static Backend startBackend(int port) throws Exception {
		for (long begin = System.currentTimeMillis();; Thread.sleep(500)) {
			try {
				return Backend.start(port);
			} catch (BindException e) {
				if (System.currentTimeMillis() - begin > 600000) {
					throw e;
				}
			}
		}
	}

	@Override
	protected void after() {
		backend.stop();
	}

	/** The launcher screen, then whatever the app opens, until it goes quiet. */
	public Activity startApp() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		main.setComponent(new ComponentName(app, app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name));
		launch(main, -1);
		return settle();
	}

	/** A first start signed in with the Facebook button, the first-start Facebook sharing screen closed. */
	public Activity login() throws Exception {
		startApp();
		click(R.id.fake_button);
		return click(R.id.btn_done);
	}

	/** Ends every screen, as when the process ends; the stored data stays. */
	public void closeAll() throws Exception {
		while (!stack.isEmpty()) {
			top().finish();
			finish(stack.size() - 1);
		}
		settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public Activity click(int id) throws Exception {
		View v = top().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + top());
		}
		return click(v);
	}

	public Activity click(View v) throws Exception {
		v.performClick();
		return settle();
	}

	/** Taps into a text field and types. */
	public Activity type(int id, String text) throws Exception {
		TextView field = (TextView) top().findViewById(id);
		field.requestFocus();
		field.setText(text);
		return settle();
	}

	/** Swipes the side menu open and taps its row. */
	public Activity menu(MenuEnum item) throws Exception {
		int row = item.ordinal();
		((ViewPager) top().findViewById(R.id.menu_swipe_pager)).setCurrentItem(0);
		settle();
		ListView menu = (ListView) top().findViewById(R.id.menuListItems);
		menu.performItemClick(menu.getChildAt(row), row, menu.getItemIdAtPosition(row));
		return settle();
	}

	/** Opens the "+" create panel and taps its action: 0 post, 1 photo, 2 event. */
	public Activity create(int action) throws Exception {
		ViewGroup panel = (ViewGroup) top().findViewById(R.id.create_panel_view);
		click(panel.getChildAt(panel.getChildCount() - 1));
		// The panel's children: holder, background, three buttons, then their three labels.
		return click(panel.getChildAt(5 + action));
	}

	/** Pulls a list down with a finger and lets go. */
	public Activity pull(View list) throws Exception {
		long t = SystemClock.uptimeMillis();
		float[] ys = {5, 100, 200, 400, 400};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, action, 50, ys[i], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		return settle();
	}

	public Activity back() throws Exception {
		top().onBackPressed();
		return settle();
	}

	/** The visible text view showing this text on the top screen, or null. */
	public TextView text(String text) {
		return text(top().getWindow().getDecorView(), text);
	}

	private static TextView text(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = text(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The list row showing this text. */
	public View row(String text) {
		View row = text(text);
		if (row == null) {
			throw new AssertionError("no row '" + text + "' on " + top());
		}
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** The device's GPS fix. */
	public void locate(double lat, double lon) {
		host.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.simulateLocation(fix);
	}

	/** Calls the backend's API as the seed user with this Facebook id (another phone); returns "response". The body is text or bytes. */
	public Object api(long fbId, String method, String path, Object body) throws Exception {
		String base = app.getString(R.string.host_url) + "/api/";
		JSONObject login = (JSONObject) call("GET", base + "oauth/with_fb?fb_access_token=fb-token-" + fbId, null);
		return call(method, base + path + (path.contains("?") ? "&" : "?") + "access_token=" + login.getString("access_token"), body);
	}

	/** A post (or an event, when name is given) by that user, public, with these uploaded items, made through the API. */
	public JSONObject post(long fbId, String text, String name, long start, long... pics) throws Exception {
		JSONObject e = new JSONObject().put("guid", java.util.UUID.randomUUID().toString()).put("text", text)
				.put("raw_data", new JSONObject().put("public", true).put("emocode", 0));
		if (name != null) {
			e.put("is_event", true).put("name", name).put("kind", 1000).put("start_date", start).put("end_date", start + 7200000);
		} else {
			e.put("kind", 1);
		}
		JSONObject created = (JSONObject) api(fbId, "POST", "posts/create", "{\"events\":[" + e + "],\"pics\":" + new JSONArray(pics) + "}");
		return created.getJSONArray("posts").getJSONObject(0);
	}

	/** Anna's answer to the event on the backend (1 accepted), -1 when she has none. */
	public int myInvite(long eventId) throws Exception {
		JSONObject page = (JSONObject) api(JONAS, "GET", "posts/" + eventId, null);
		JSONArray invites = page.getJSONArray("posts").getJSONObject(0).getJSONArray("invites");
		for (int i = 0; i < invites.length(); i++) {
			if (invites.getJSONObject(i).getLong("user_id") == 1) {
				return invites.getJSONObject(i).getInt("state");
			}
		}
		return -1;
	}

	private static Object call(String method, String url, Object body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8"));
		}
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(in.next()).get("response");
	}

	/** Runs the host until nothing happens for a while; returns the top screen. */
	public Activity settle() throws Exception {
		long begin = System.currentTimeMillis(), quietSince = begin;
		while (System.currentTimeMillis() - quietSince < QUIET_MS && System.currentTimeMillis() - begin < MAX_MS) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean stepped = step();
			if (stepped || working()) {
				quietSince = System.currentTimeMillis();
			}
			if (!stepped) {
				Thread.sleep(50);
			}
		}
		return top();
	}

	/** True while a command, an AsyncTask or an IntentService of the app is running on its thread. */
	private static boolean working() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getName();
			if (t.getState() == Thread.State.RUNNABLE && (name.startsWith("[ThreadPoolService]")
					|| name.startsWith("AsyncTask") || name.startsWith("IntentService"))) {
				return true;
			}
		}
		return false;
	}

	/** One round of the host's work; true when something happened. */
	private boolean step() throws Exception {
		if (ShadowProcess.wasKilled(Process.myPid())) {
			ShadowProcess.clearKilledProcesses();
			stack.clear();
			requestCodes.clear();
			services.clear();
			return true;
		}
		updateTask();
		Intent service = host.getNextStartedService();
		if (service != null) {
			startService(service);
			return true;
		}
		Intent stopped = host.getNextStoppedService();
		if (stopped != null) {
			ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
			return true;
		}
		// Robolectric hands the started activities back newest first: they are opened oldest first.
		List<Intent> started = new ArrayList<Intent>();
		List<Integer> codes = new ArrayList<Integer>();
		for (Intent intent; (intent = host.getNextStartedActivity()) != null;) {
			IntentForResult forResult = host.peekNextStartedActivityForResult();
			boolean withResult = forResult != null && forResult.intent.filterEquals(intent);
			started.add(0, intent);
			codes.add(0, withResult ? host.getNextStartedActivityForResult().requestCode : -1);
		}
		for (int i = 0; i < started.size(); i++) {
			launch(started.get(i), codes.get(i));
		}
		if (!started.isEmpty()) {
			return true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				finish(i);
				return true;
			}
		}
		return false;
	}

	private void launch(Intent intent, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return;
		}
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type) {
					while (stack.size() - 1 > i) {
						top().finish();
						finish(stack.size() - 1, false);
					}
					// As on Android, the screen gets the new intent before it comes back.
					stack.get(i).restart().newIntent(intent).resume();
					shown(stack.get(i).get());
					return;
				}
			}
		}
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		requestCodes.add(requestCode);
		updateTask();
		controller.setup();
		shown(controller.get());
	}

	private void finish(int index) throws Exception {
		finish(index, true);
	}

	private void finish(int index, boolean resumeCaller) throws Exception {
		ActivityController<? extends Activity> done = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		Activity activity = done.get();
		updateTask();
		done.pause().stop().destroy();
		if (resumeCaller && index > 0 && index == stack.size()) {
			ActivityController<? extends Activity> caller = stack.get(index - 1);
			if (requestCode >= 0) {
				shadowOf(caller.get()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(),
						shadowOf(activity).getResultIntent());
			}
			// As on Android, the caller comes back even when its onActivityResult finished it.
			caller.restart().resume();
			if (!caller.get().isFinishing()) {
				shown(caller.get());
			}
		}
	}

	/** The task the host keeps for the app: bottom and top activities, their number, and which is the root. */
	private void updateTask() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		if (!stack.isEmpty()) {
			task.baseActivity = stack.get(0).getIntent().getComponent();
			task.topActivity = stack.get(stack.size() - 1).getIntent().getComponent();
		} else {
			task.baseActivity = task.topActivity = new ComponentName(app, "none");
		}
		task.numActivities = stack.size();
		// The root is the first screen of the task that is not finishing.
		boolean rootSeen = false;
		for (int i = 0; i < stack.size(); i++) {
			boolean root = !rootSeen && !stack.get(i).get().isFinishing();
			rootSeen |= root;
			shadowOf(stack.get(i).get()).setIsTaskRoot(root);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Called with each screen the host brings to the top. */
	protected void shown(Activity activity) throws Exception {
	}

	private void startService(Intent intent) throws Exception {
		// On the way to a service Android parcels the intent, and so the command in it.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		intent.setExtrasClassLoader(app.getClassLoader());
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++serviceStarts);
	}
}
