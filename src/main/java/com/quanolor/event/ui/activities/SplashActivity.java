/*
 * Decides at launch whether the user must log in, must have data reloaded, or can go straight to a
 * main screen, and shows a progress bar while network commands run. A stored token equal to the
 * "ACCESS_TOKEN" placeholder sends the user to login. A RESULT_OK with request code 0 then
 * triggers a Facebook token exchange on a background task, followed by a full reload. Each reload
 * hands one shared LoadResultreceiver to several commands. The receiver counts down completions
 * and, at zero, re-enters onRequestComplete(true), which either starts another batch, shows an
 * error, or starts background services and opens the configured start screen.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.SchedulerService;
import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.location.LocationFinder;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.user.GetFollows;
import com.quanolor.event.network.commands.users.GetUserInfoCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;
import com.quanolor.event.ui.activities.streams.StreamFilterUtils;
import com.quanolor.event.utils.ProgressResultReciever;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements LocationListener{
	private enum Operation {
		BUILD_SUBSCRIPTION,
		LOAD_EVENTS
	}
	
	/**
	 * Intent extra key read in onCreate; when true, the activity finishes after starting services
	 * instead of opening a main screen.
	 */
	private final static String SHARE_ACTION_EXTRA = "share_action_extra";
	
	private static final GlomperLogger log = GlomperLogger.getLogger();
	
	/**
	 * Passed with DIST_TO_UPDATE to LocationFinder.getLastKnownLocation in every onResume.
	 */
	private static long TIME_TO_UPDATE = 216000;
	private static int DIST_TO_UPDATE = 50;
	
	/**
	 * tryToLoadInfo lets the subscription-building branch of onRequestComplete2 run only once per
	 * instance; isBuildingSubscription is set by initLoadBar and stops changeGlomperBackground
	 * from replacing the build text.
	 */
	private boolean tryToLoadInfo = true, shareAction, isBuildingSubscription;
	
	private ProgressBar loadBar;
	/**
	 * Receiver of the batch currently running; it is replaced by each new batch, and
	 * updateProgress reads its count to decide when to fill the bar.
	 */
	private LoadResultreceiver resultReciver;
	
	/**
	 * Bar steps reserved per request. Progress callbacks of one kind are capped at one fewer, so
	 * the completion tick fills the slot.
	 */
	private final int MAX_UPDATE_COUNT = 10;
	/**
	 * These counters are never reset, so a later batch gets no intermediate ticks for a kind that
	 * already reached its cap.
	 */
	private int userInfoUpdateCount = 0, allEventsUpdateCount = 0, subscriptionUpdateCount = 0;
	
	/**
	 * Makes changeGlomperBackground run at most once per activity instance.
	 */
	private boolean needChangeImage = true;
	
	private LocationFinder locationFinder;
	
	private Location location;

	/**
	 * Static, so the hook is registered once per process even when the activity is created again.
	 */
	private static boolean shutdownHookAdded;

	/**
	 * Runs at runtime shutdown, cancels the scheduled refresh and the poster service, using the
	 * application context captured when it was registered.
	 */
	private static void addStopServicesHook(final Context context) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				log.d("SplashActivity: ShutdownHook: stopServices");
				SchedulerService.start(context, SchedulerService.ACTION_CANCEL_REFRESH, null);
				UpdatePostresService.cancel(context);
			}
		});
	}

	/**
	 * starts the activity
	 * @param context
	 */
	public static void start(Context context) {
		start(context, false);
	}
	
	/**
	 * starts the activity
	 * @param context
	 */
	public static void start(Context context, boolean shareAction) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra(SHARE_ACTION_EXTRA, shareAction);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// a changed database version forces a new login and a rebuilt subscription
		int dbVersion = Storage.getDbVersion(getApplicationContext());
		if (dbVersion != 108) {
			// Storing the placeholder as the token makes the token check below route the user to
			// login.
			Storage.saveTokenInPreference("ACCESS_TOKEN", EventsApplication.getApplication());
			Storage.resetSubsState(getApplicationContext());
			Storage.saveDbVersion(getApplicationContext(), 108);
		}
		
		if (!shutdownHookAdded) {
			shutdownHookAdded = true;
			addStopServicesHook(getApplicationContext());
		}
		
		// The activity is both the context and the listener; the finder is resumed in every
		// onResume but paused only in onDestroy.
		locationFinder = new LocationFinder(this, this);
		
		setContentView(R.layout.splash_activity);
		loadBar = (ProgressBar) findViewById(R.id.load_bar);
		
		Intent intent = getIntent();
		// With no intent, the flag defaults to false.
		shareAction = intent != null ? intent.getBooleanExtra(SHARE_ACTION_EXTRA, false) : false;
		 
		
		String token = Storage.getTokenFromPreference(getApplicationContext());
		if ("ACCESS_TOKEN".equals(token)) {
			log.d("SplashActivity: need to login");
			LoginActivity.startLogin(this);
		} else {
			FacebookHelper.tryToUpdateFacebookToken(this);
			// With false, loadSubscription loads nothing and goes straight to
			// onRequestComplete(false).
			loadSubscription(false);
			Storage.resetNotificationTime(getApplicationContext());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		locationFinder.onResume();
		// May be null; it is also replaced by onLocationChanged, and the nearby-events request is
		// added only when it is non-null.
		location = locationFinder.getLastKnownLocation(DIST_TO_UPDATE, TIME_TO_UPDATE);
	}
	
	@Override
	protected void onDestroy() {
		locationFinder.onPause();
		super.onDestroy();
	}
	
	
	/**
	 * Synchronized with onLocationChanged, so location cannot change between the receiver count
	 * and the events request, which both test it.
	 */
	private synchronized void loadSubscription(boolean extendedResponce) {
		LoadResultreceiver resultreceiver = null;
		if (!extendedResponce) {
			onRequestComplete(false);
			return;
		} else {
			// Clears the subscription state and every stored row before refetching.
			Storage.resetSubsState(EventsApplication.getApplication());
			getContentResolver().delete(GlomperStore.DELETE_ALL, null, null);
			
			resultReciver = new LoadResultreceiver();
			// The count must equal the number of commands given resultReciver: user info,
			// subscription, and events only with a location. With a location the count is 3 and
			// initLoadBar sets a bar max of 33.
			if (extendedResponce && location != null) {
				resultReciver.setCount(3);
			} else resultReciver.setCount(2);
			initLoadBar(resultReciver.getCount(), Operation.LOAD_EVENTS);
			
			// GetFollows gets its own receiver; only after it answers does GetUserInfoCommand
			// start with the shared receiver, so follows load before user info.
			new GetFollows(Storage.getUserLongId(this), true, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					new GetUserInfoCommand(-1, false, resultReciver).start(SplashActivity.this);
				}
			}).start(this);
			
			// extendedResponce is always true on this path, so the shared receiver is passed.
			new GetSubscriptionCommand(true, 20, extendedResponce ? resultReciver : resultreceiver).start(this);
			
			if (extendedResponce && location != null) {
				String filter = StreamFilterUtils.getEventsFilter(location.getLatitude(), location.getLongitude(), 
					8046);
				new GetAllEventsCommand(UpdatePostresService.FILTER_JUST_EVENTS_STREAM_ID, filter, 
						20, 0L, true, resultReciver)
						.start(getApplicationContext());
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the code TourActivity.startForResult uses; any other result code
		// closes the splash.
		if (requestCode == 0 && resultCode != Activity.RESULT_OK) {
			finish();
		} else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			onFacebookCompleteAsync();
		}
	}
	
	private void onFacebookCompleteAsync() {
		// The HTTP exchange runs off the main thread; onPostExecute runs on the UI thread, where
		// the reload or the dialog starts.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return onFacebookComplete();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					loadSubscription(true);
				} else {
					showErrorDialog();
				}
			}
			
		}.execute();
	}

	/**
	 * Returns true only when the JSON holds response.access_token. The token and the user_id are
	 * saved only after both are read, so a missing user_id throws JSONException and saves nothing.
	 * Network and JSON errors are printed and yield false.
	 */
	private boolean onFacebookComplete() {
		boolean isFbOk = false;
		String token = Storage.getFBAccessToken(getApplicationContext());
		HttpClient httpClient = new DefaultHttpClient();
		String target = String.format("%s/api/oauth/with_fb?app_id=%s&fb_access_token=%s", 
				getString(R.string.host_url), getString(R.string.access_key), token);
		try {
			HttpResponse resp = httpClient.execute(new HttpGet(target));
			String json = EntityUtils.toString(resp.getEntity());
			JSONObject job = new JSONObject(json);
			if (!job.isNull("response")) {
			    job = job.getJSONObject("response");
			    if (!job.isNull("access_token")) {
			        String tok = job.getString("access_token");
                    long user_id = job.getLong("user_id");
                    Storage.saveTokenInPreference(tok, getApplicationContext());
                    Storage.saveUserIdInPreference(String.valueOf(user_id), getApplicationContext());
			        isFbOk = true;
			    }
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return isFbOk;
	}

	/**
	 * On the false path, which comes straight from onCreate, follows are refreshed in the
	 * background with no receiver before the shared decision step.
	 */
	private void onRequestComplete(boolean extendedResponce) {
		if (!extendedResponce) {
			new GetFollows(Storage.getUserLongId(getApplicationContext()), true, null).start(getApplicationContext());
			onRequestComplete2(extendedResponce);
		} else {
			onRequestComplete2(extendedResponce);
		}
		
	}
	
	private void onRequestComplete2(boolean extendedResponce) {
		// No stored user name: the requests are sent again without receivers and an error dialog
		// is shown, whose OK button finishes the activity.
		if (TextUtils.isEmpty(Storage.getUserName(getApplicationContext()))) {
			Storage.resetSubsState(EventsApplication.getApplication());
			new GetUserInfoCommand(-1, false, null).start(this);
			new GetSubscriptionCommand(true, 20, null).start(this);
			if (location != null) {
				String filter = StreamFilterUtils.getEventsFilter(location.getLatitude(), location.getLongitude(), 
						8046);
				new GetAllEventsCommand(UpdatePostresService.FILTER_JUST_EVENTS_STREAM_ID, filter, 
						20, 0L, true, null).start(getApplicationContext());	
			}
			showErrorDialog();
		} else if ("0".equals(Storage.getSubsMyState(getApplicationContext())) && tryToLoadInfo) {
			long id = Storage.getUserFbId(getApplicationContext());
			tryToLoadInfo = false;
			
			resultReciver = new LoadResultreceiver();
			if (id != 0) {
				resultReciver.setCount(1);
			} else resultReciver.setCount(2);
			
			initLoadBar(resultReciver.getCount(), Operation.BUILD_SUBSCRIPTION);
		
			if (id == 0) {
				new GetUserInfoCommand(-1, false, resultReciver).start(this);
			}
			
			new GetSubscriptionCommand(true, 20, resultReciver)
					.start(this);
		} else {
			// Only after a batch completes does this start GetSubscriptionCommand with false and
			// no receiver.
			if (extendedResponce) {
				log.d("SplashActivity: GetSubscriptionCommand: startLoadOld");
				new GetSubscriptionCommand(false, 20, null).start(this);
			}
			
			UpdatePostresService.start(getApplicationContext());
			SchedulerService.start(getApplicationContext(), SchedulerService.ACTION_SCHEDULE_REFRESH, null);
			log.d("SplashActivity.onRequestComplete(): startServices");
			
			// Services are started above even for the share flow, which then finishes without
			// opening a screen.
			if (shareAction) {
				finish();
			} else {
				// The stored id indexes StartScreen.values(); any screen other than the two listed
				// opens MyStreamActivity.
				switch (SettingsActivity.StartScreen.values()[Storage.getStartActivityId(this)]) {
				case EVENTS_CALENDAR:
					CalendarListActivity.runActivity(this, 0);
					finish();
					break;
				case FRIENDS_EVENTS:
					TypedListActivity.runActivityByType(this, true, -1);
					finish();
					break;
				default:
					MyStreamActivity.start(this);
					finish();
					// The Facebook settings screen opens on top of the stream while the stored
					// flag reports it as not shown.
					if (!Storage.isFbSettingsShown(getApplicationContext())) {
						FacebookSettingsActivity.startWithMsg(this);
					}
					break;
				}
			}
		}
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		// Synchronized with loadSubscription so a batch sees one consistent location.
		this.location = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	
	private class LoadResultreceiver extends ProgressResultReciever {

		/**
		 * Volatile, with 2 as the default; setCount overwrites it before any request starts.
		 */
		volatile int count = 2;
		
		public LoadResultreceiver() {
			super(new Handler());
		}
		
		public void setCount(int count) {
			this.count = count;
		}
		
		public int getCount() {
			return count;
		}

		@Override
		protected void onResult(int resultCode, Bundle resultData) {
			// Each finished request decrements the count once. At zero, control re-enters
			// onRequestComplete(true), which may start a new batch with a new receiver.
			--count;
			// 4096 marks a finished request
			updateProgress(ServiceCommand.RESULT_OK);
			if (count == 0) {
				onRequestComplete(true);
			}
		}

		@Override
		protected void onProgressChanged(int resultCode) {
			// 10001: user info, 10002: events, 10003: subscription
			switch (resultCode) {
			case GetUserInfoCommand.USER_INFO_UPDATE_PROGRESS:
				// Caps each kind at MAX_UPDATE_COUNT - 1 = 9 ticks, leaving 1 of its 10 steps for
				// the completion tick.
				if (userInfoUpdateCount < MAX_UPDATE_COUNT - 1) {
					++userInfoUpdateCount;
					updateProgress(resultCode);
				}
				break;
			case GetAllEventsCommand.ALL_EVENTS_UPDATE_PROGRESS:
				if (allEventsUpdateCount < MAX_UPDATE_COUNT - 1) {
					++allEventsUpdateCount;
					updateProgress(resultCode);
				}
				break;
			case GetSubscriptionCommand.SUBSCRIPTION_UPDATE_PROGRESS:
				if (subscriptionUpdateCount < MAX_UPDATE_COUNT - 1) {
					++subscriptionUpdateCount;
					updateProgress(resultCode);
				}
				break;
			}
		}
		
		/**
		 * Each call advances the bar by one step, and the final completion jumps to max. Example:
		 * with max 33 and a start of 3, the background changes once progress reaches 16.
		 */
		private void updateProgress(int progressCode) {
			loadBar.setProgress(loadBar.getProgress() + 1);
			// Reads the activity's current receiver, which is this one while its batch runs.
			if (progressCode == ServiceCommand.RESULT_OK && resultReciver.getCount() == 0) {
				loadBar.setProgress(loadBar.getMax());
			}
			
			Log.d("UPDATE_PROGRESS", progressCode + ", Progress = " + loadBar.getProgress() + "->max = " + loadBar.getMax());
			if (loadBar.getProgress() >= (loadBar.getMax() / 2) && needChangeImage) {
				changeGlomperBackground();
				needChangeImage = false;
			}
		}
	}

	private void initLoadBar(int reciverCount, Operation op) {
		Log.d("UPDATE_PROGRESS", op.toString());
		isBuildingSubscription = Operation.BUILD_SUBSCRIPTION == op;
		if (isBuildingSubscription) {
			((TextView)findViewById(R.id.load_description)).setText(R.string.splash_activity_bilding_lifestream);
			((TextView)findViewById(R.id.load_description_msg)).setText(R.string.splash_activity_bilding_lifestream_msg);
		}
		
		// init always equals reciverCount. Example: a count of 2 gives max 20 and init 2, so the
		// bar max is 22 with 2 steps already filled.
		int max = reciverCount * MAX_UPDATE_COUNT;
		int init = max / MAX_UPDATE_COUNT;
		
		loadBar.setMax(max + init);
		loadBar.setProgress(init);
	}
	
	private void changeGlomperBackground() {
		final Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_activity_fadein);
		final Animation animationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_activity_fadeout);
		final View glomperView = findViewById(R.id.glomper_view);
		// After fading out, the background is swapped and faded in; the load text changes unless a
		// subscription is being built.
		animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}			 
			public void onAnimationEnd(Animation animation) {
				glomperView.startAnimation(animationFadeIn);
				findViewById(R.id.glomper_view).setBackgroundResource(R.drawable.glomper_couple_seconds);
				if (!isBuildingSubscription) {
					((TextView)findViewById(R.id.load_description)).setText(R.string.splash_activity_load_events);
					((TextView)findViewById(R.id.load_description_msg)).setText(R.string.splash_activity_load_events_msg);
				}
		    }
		});
		glomperView.startAnimation(animationFadeOut);
	}
	
	private void showErrorDialog() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(R.string.load_page_error_title);
        myAlertDialog.setMessage(R.string.load_page_error_msg);
        // Not cancelable, so only the OK button dismisses it, and that finishes the activity.
        myAlertDialog.setCancelable(false);
        myAlertDialog.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    	finish();
                    }
        });
        myAlertDialog.show();
	}
}
