package com.quanolor.event;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolor.event.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app the way Android does, with Robolectric as the host: the backend stand-in, the manifest's
 * launcher activity, then every activity and service the app starts, until it goes quiet. Each screen reached
 * is printed (class and visible texts) and saved as target/screens/NN-Class.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final long QUIET_MS = 3000, TOTAL_MS = 60000;

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int screens, serviceStarts;
	private Application app;
	private ShadowApplication host;

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		Backend backend = Backend.start(Uri.parse(app.getString(R.string.host_url)).getPort());
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
			main.setComponent(new ComponentName(app, launcher.activityInfo.name));
			launch(main, -1);
			long quietSince = System.currentTimeMillis(), begin = quietSince;
			while (System.currentTimeMillis() - quietSince < QUIET_MS && System.currentTimeMillis() - begin < TOTAL_MS) {
				shadowOf(Looper.getMainLooper()).idle();
				if (step()) {
					quietSince = System.currentTimeMillis();
				} else {
					Thread.sleep(100);
				}
			}
			System.out.println("screens: " + screens + ", service starts: " + serviceStarts);
		} finally {
			backend.stop();
		}
	}

	/** One round of the host's work; true when something happened. */
	private boolean step() throws Exception {
		updateTask();
		Intent service = host.getNextStartedService();
		if (service != null) {
			startService(service);
			return true;
		}
		Intent started = host.getNextStartedActivity();
		if (started != null) {
			int requestCode = -1;
			IntentForResult forResult = host.peekNextStartedActivityForResult();
			if (forResult != null && forResult.intent.filterEquals(started)) {
				requestCode = host.getNextStartedActivityForResult().requestCode;
			}
			launch(started, requestCode);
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
			System.out.println("[host] not an app screen: " + intent);
			return;
		}
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type) {
					while (stack.size() - 1 > i) {
						stack.get(stack.size() - 1).get().finish();
						finish(stack.size() - 1);
					}
					stack.get(i).newIntent(intent);
					show(stack.get(i).get());
					return;
				}
			}
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			if (!top.get().isFinishing()) {
				top.pause().stop();
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		updateTask();
		controller.setup();
		requestCodes.add(requestCode);
		show(stack.get(stack.size() - 1).get());
	}

	private void finish(int index) throws Exception {
		ActivityController<? extends Activity> done = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		Activity activity = done.get();
		int resultCode = shadowOf(activity).getResultCode();
		Intent data = shadowOf(activity).getResultIntent();
		updateTask();
		done.pause().stop().destroy();
		if (index > 0 && index == stack.size()) {
			ActivityController<? extends Activity> caller = stack.get(index - 1);
			if (requestCode >= 0) {
				shadowOf(caller.get()).callOnActivityResult(requestCode, resultCode, data);
			}
			if (!caller.get().isFinishing()) {
				caller.restart().resume();
				show(caller.get());
			}
		}
	}

	/** The task the host keeps for the app: its bottom and top activities and their number. */
	private void updateTask() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		if (!stack.isEmpty()) {
			task.baseActivity = stack.get(0).getIntent().getComponent();
			task.topActivity = stack.get(stack.size() - 1).getIntent().getComponent();
		} else {
			task.baseActivity = task.topActivity = new ComponentName(app, "none");
		}
		task.numActivities = stack.size();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++serviceStarts);
	}

	private void show(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("[screen " + (++screens) + "] " + activity.getClass().getName() + texts);
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", screens, activity.getClass().getSimpleName())));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n    ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
