/*
 * Central application object for a driver app. onCreate starts crash reporting, a background
 * TrueTime sync, OneSignal, Parse and, when a key is stored, Flurry, and it keeps the
 * SessionManager and AppConfig that activities reach through getters. registerDevice ties the
 * device to push channels and the Parse installation, and saveInstallation writes the push token
 * onto both the installation and the driver row. Three start methods and stopLocationService drive
 * one LocationService, with trackingStarted and realTimeStarted recording which mode was last
 * started. Lifecycle callbacks keep a static foreground flag and run one-time setup, while
 * syncTaxistaData copies selected driver fields into the session and can sign the driver out.
 */
package com.quaderio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.instacart.library.truetime.TrueTime;
import com.mobapps.driver.flow.R;
import com.quaderio.services.LocationService;
import com.quaderio.services.NotificationOpenedHandler;
import com.quaderio.utils.AppConfig;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.SessionManager;
import com.onesignal.OneSignal;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import io.fabric.sdk.android.Fabric;

public class CustomApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

	/**
	 * Created in onCreate from the base context and shared by every method here through
	 * getSession.
	 */
	private SessionManager session;
	/**
	 * Set at the end of onCreate and used by onActivityCreated and onActivityResumed(). This works
	 * because the application's onCreate finishes before any activity is created.
	 */
	private AppConfig appHelper;

	/**
	 * trackingStarted marks plain tracking and realTimeStarted marks a race-bound run of the same
	 * LocationService. Each start method stops the service first when the other mode is flagged,
	 * and stopLocationService clears both flags.
	 */
	private boolean trackingStarted;
	private boolean realTimeStarted = false;
	/**
	 * Becomes true only inside initialize, after its logged-in check passes; nothing here sets it
	 * back to false.
	 */
	private boolean initialized = false;
	/**
	 * revocableSessionEnabled and helperStarted make the setup in onActivityCreated run once per
	 * process, on the first activity created.
	 */
	private boolean revocableSessionEnabled = false;

	/**
	 * Built lazily by getTaxista as a pointer to the driver row; values put on it are sent with
	 * saveInBackground.
	 */
	private ParseObject taxistaObject;
	private ParseObject pendingObject;

	private boolean helperStarted = false;
	/**
	 * Static, so isInBackground can be read without an instance; every lifecycle callback below
	 * writes it.
	 */
	private static boolean inForeground;
	// Activities between onActivityStarted and onActivityStopped.
	private static int startedActivities;

	/**
	 * Kept so that repeated calls to showGpsDialogIfNeeded do not stack dialogs while one is still
	 * showing.
	 */
	private AlertDialog gpsDialog;

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the age after which onActivityResumed() saves
	 * the installation or fetches the config again.
	 */
	private static final long REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000L;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Loads the secondary dex files before onCreate touches any class stored in them.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Crash reporting starts first so that failures in the rest of onCreate are reported.
		Fabric.with(this, new Crashlytics());

		// TrueTime.initialize does network I/O, so it runs off the main thread. On IOException the
		// trace is printed and TrueTime stays uninitialized.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TrueTime.build().initialize();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		registerActivityLifecycleCallbacks(this);

		session = new SessionManager(getBaseContext());

		// When a driver id is stored from an earlier login, it tags the crash reports.
		String userID = session.getDriverId();
		if(userID!=null && !userID.isEmpty()){
			Crashlytics.setUserIdentifier(userID);
		}

		// The handler receives the application, so notification taps are handled with access to
		// the session. OneSignal is set to show notifications even while the app is in front.
		NotificationOpenedHandler notificationOpenedHandler = new NotificationOpenedHandler(this);
		// One Signal Push Notification Settings
		OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.disableGmsMissingPrompt(true)
				.setNotificationOpenedHandler(notificationOpenedHandler)
				.init();

		// Parse is set up here, before any activity can call registerDevice or query the driver
		// row.
		initParse();

		// Flurry is started only when the session's Flurry key is non-empty; that value is passed as
		// the Flurry key.
		if (getSession().getFlurryKey() != null && !getSession().getFlurryKey().equalsIgnoreCase("")) {
			new FlurryAgent.Builder()
					.withLogEnabled(true)
					.withCaptureUncaughtExceptions(true)
					.withContinueSessionMillis(10000)
					.withLogLevel(Log.VERBOSE)
					.build(this, getSession().getFlurryKey());
		}

		appHelper = AppConfig.getInstance(getBaseContext());

	}

	/**
	 * Binds this device to push delivery, and always joins the FCM topic named after the package.
	 * With a Parse user, the installation is linked to that user and the device swaps the
	 * logged-out topic for the logged-in and city topics; without a user it does the reverse. The
	 * token arrives asynchronously and is written by saveInstallation, while the installation is
	 * also saved at the end, so it can be saved twice.
	 */
	public void registerDevice(){
		final String packageName = getApplicationContext().getPackageName();
		FirebaseMessaging.getInstance().subscribeToTopic(packageName);

		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();

		if (ParseUser.getCurrentUser()!=null) {
			installation.put("user", ParseUser.getCurrentUser());

			if (installation != null) {
				// The listener fires later; saveInstallation then sets the token and the device
				// info and saves again.
				FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						saveInstallation(installation, instanceIdResult.getToken());
					}
				});
			}

			FirebaseMessaging.getInstance().unsubscribeFromTopic(packageName+AppConstants.loggedOutTopic);

			FirebaseMessaging.getInstance().subscribeToTopic(packageName+AppConstants.loggedInTopic);
			com.parse.ParsePush.subscribeInBackground("taxistaAtivo");
			if (getSession().getCityId() != null) {
				// The topic is the package name, then channelTopic, then "_" and the city id; for
				// example, a city id c1 makes the name end in "_c1". The same city id is also
				// subscribed as a Parse push channel.
				FirebaseMessaging.getInstance().subscribeToTopic(packageName+AppConstants.channelTopic+"_"+ getSession().getCityId());
				ParsePush.subscribeInBackground(getSession().getCityId());
			}

			OneSignal.sendTag("user", ParseUser.getCurrentUser().getObjectId());
			OneSignal.sendTag("taxistaAtivo", "true");
		} else {

			if (installation != null) {
				FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						saveInstallation(installation, instanceIdResult.getToken());
					}
				});
			}

			// Mirror of the logged-in branch: the device returns to the logged-out topic and
			// leaves the logged-in and city topics.
			FirebaseMessaging.getInstance().subscribeToTopic(packageName+AppConstants.loggedOutTopic);
			FirebaseMessaging.getInstance().unsubscribeFromTopic(packageName+AppConstants.loggedInTopic);
			FirebaseMessaging.getInstance().unsubscribeFromTopic(packageName+AppConstants.channelTopic+"_"+ getSession().getCityId());
		}

		// These tags are sent on both branches. The same first server-config entry is also sent as
		// centralID by the login screen.
		OneSignal.sendTag(AppConstants.centralTagKey, AppConstants.getServerConfig()[0]);
		OneSignal.sendTag("pacote", getBaseContext().getPackageName());


		installation.put("GCMSenderId", getString(R.string.gcm_id));

		// Only the single error code checked below gets handling; other failures are ignored and
		// nothing retries.
		installation.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					// on this error code the local Parse cache is cleared
					if (e.getCode() == AppConstants.requestCode) {
						clearParseCache(getApplicationContext());
						getSession().markInstalled(true);
					}
				}
			}
		});

		// The timestamp is written right away, not in the save callback, so onActivityResumed()
		// waits a full day even if this save failed.
		getSession().setLastSaveInstallation((new Date()).getTime());
	}

	/**
	 * Puts the API level, manufacturer and model on the installation, then links the installation
	 * to the driver row named by the session's driver id. When a token arrived, it is stored on
	 * both objects. Both are saved in the background without callbacks, so errors are not
	 * reported, and a JSON failure only skips the device info.
	 */
	public void saveInstallation(final ParseInstallation installation, final String currentToken) {
		try {
			JSONObject jsonInstallation = new JSONObject();
			jsonInstallation.put("android_version", Build.VERSION.SDK_INT);
			jsonInstallation.put("manufacturer", Build.MANUFACTURER);
			jsonInstallation.put("model", Build.MODEL);
			installation.put("deviceInfo", jsonInstallation);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A fresh pointer, separate from the cached object that getTaxista returns.
		ParseObject taxistaObject = ParseObject.createWithoutData(AppConstants.taxistaLabel, getSession().getDriverId());
		taxistaObject.put(AppConstants.installation, installation);
		if (currentToken != null) {
			installation.setDeviceToken(currentToken);
			taxistaObject.put(AppConstants.deviceToken, currentToken);
		}
		taxistaObject.saveInBackground();
		installation.saveInBackground();
	}

	public void initParse() {
		// Index 1 of the server config is the application id and index 2 is the server address.
		// The local datastore is enabled for the whole process.
		Parse.initialize(new Parse.Configuration.Builder(getBaseContext())
				.applicationId(
						AppConstants.getServerConfig()[1])
				.server(AppConstants.getServerConfig()[2])
				.clientKey("")
				.enableLocalDataStore() // Enable Local Datastore
				.build()
		);
	}

	public SessionManager getSession() {
		return session;
	}

	/**
	 * Checks the GPS provider, and any exception from that check counts as GPS off. When GPS is
	 * off and no earlier dialog is showing, a non-cancelable dialog appears whose button opens the
	 * location settings screen. The method returns true on every path; isGpsEnabled returns the
	 * provider state itself.
	 */
	public boolean showGpsDialogIfNeeded(final Context context) {
		LocationManager locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
		boolean gpsOn = false;
		try {
			gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}
		if(!gpsOn){
			if (gpsDialog != null && gpsDialog.isShowing()) {
				return true;
			}

			// The context must be an activity, because the dialog is shown in its window.
			AlertDialog.Builder altBox = new AlertDialog.Builder(context);
			altBox.setCancelable(false);
			altBox.setMessage(getResources().getString(R.string.gps_network_not_enabled));
			// Set a positive/yes button and create a listener
			altBox.setPositiveButton(getResources().getString(R.string.ativar_gps), new DialogInterface.OnClickListener() {
				// When button is clicked
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(intent);
				}
			});

			// show() returns the dialog, which is kept so the next call can see it is still
			// showing.
			gpsDialog = altBox.show();
		}
		return true;
	}

	public boolean isGpsEnabled(){
		// get Location Manager and check for GPS
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return true;
		else
			return false;
	}


	/**
	 * Shows a long toast when offline and returns the same result as isNetworkAvailable, so
	 * callers can simply stop on false.
	 */
	public boolean ensureOnline(){
		boolean res = isNetworkAvailable();
		if (!res) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.is_online), Toast.LENGTH_LONG).show();
		}

		return res;
	}

	/***
	 * Check if there is any connectivity
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// A network that is still connecting counts as available. With no active network the info
		// is null, so the result is false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	/**
	 * Starts plain tracking, first stopping a race run if one is flagged. From Android O the
	 * service is started as a foreground service, which must then call startForeground shortly
	 * after it starts.
	 */
	public void startLocationService() {
		if (realTimeStarted) {
			stopLocationService();
		}
		Intent intent = new Intent(getBaseContext(), LocationService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		}else{
			startService(intent);
		}
		trackingStarted = true;
	}

	/**
	 * Starts tracking for one race, with the race id and a realTime flag passed as extras. A plain
	 * tracking run is stopped first. If realTimeStarted is already set, the new intent is simply
	 * delivered to the running service.
	 */
	public void startRealTimeService(String raceId) {
		if (trackingStarted) {
			stopLocationService();
		}
		Intent intent = new Intent(getBaseContext(), LocationService.class);
		intent.putExtra(AppConstants.currentRaceId, raceId);
		intent.putExtra("realTime", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		}else{
			startService(intent);
		}
		realTimeStarted = true;
	}

	/**
	 * Works like startRealTimeService but marks the run as offline and uses the offlineRace
	 * constant as its race id. It also sets realTimeStarted, so a later startLocationService stops
	 * it.
	 */
	public void startOfflineRaceService() {
		if (trackingStarted) {
			stopLocationService();
		}
		Intent intent = new Intent(getBaseContext(), LocationService.class);
		intent.putExtra("raceOffline", true);
		intent.putExtra(AppConstants.currentRaceId, AppConstants.offlineRace);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		}else{
			startService(intent);
		}
		realTimeStarted = true;
	}

	/**
	 * Scans the running services for one whose package matches this app and whose class is
	 * LocationService. The flags above are not consulted, so the result reflects what the system
	 * reports.
	 */
	public boolean isLocationServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getPackageName().equalsIgnoreCase(
					getPackageName())) {
				if (LocationService.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * All three start paths use the same service class, so this stops whichever mode is running
	 * and clears both flags.
	 */
	public void stopLocationService() {
		stopService(new Intent(getBaseContext(), LocationService.class));
		realTimeStarted = false;
		trackingStarted = false;
	}

	/**
	 * Busy, in race, D and E mark the driver as not free; any other status marks the driver free.
	 * The session is updated only after the save succeeds.
	 */
	public void updateTaxistaStatus( final ParseObject status) {

		// Ids are compared ignoring case, and the status object itself is stored as the
		// driver-status pointer.
		if (status.getObjectId().equalsIgnoreCase(DriverStatuses.IN_RACE_ID)
				|| status.getObjectId().equalsIgnoreCase(DriverStatuses.STATUS_ID_D)
				|| status.getObjectId().equalsIgnoreCase(DriverStatuses.STATUS_ID_E)) {
			getTaxista().put(AppConstants.free, false);
		} else if (status.getObjectId().equalsIgnoreCase(DriverStatuses.BUSY_ID)) {
			getTaxista().put(AppConstants.free, false);
		} else {
			getTaxista().put(AppConstants.free, true);
		}
		getTaxista().put(AppConstants.driverStatus, status);
		// Session state follows the server: the status id and the online flag change only after
		// the save returns without error, and setOnlineState reads back the free value that was
		// just put.
		getTaxista().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					getSession().setStatusDriverId(status.getObjectId());
					setOnlineState(getTaxista().getBoolean(AppConstants.free));
				}
			}
		});

	}

	public void setOnlineState(boolean onlineState) {
		getSession().setStatusDriver(onlineState);
	}

	/**
	 * While a race offer is on screen the driver is not free for other offers; the driver row's
	 * free value is set back when the offer ends without being accepted.
	 */
	public void setSearchingRaces(boolean searching) {
		// Stores the argument directly as free and saves without a callback; unlike
		// updateTaxistaStatus, the session is left unchanged.
		getTaxista().put(AppConstants.free, searching);
		getTaxista().saveInBackground();
	}

	/**
	 * The offer is shown, so the race-push logs (the offer was marked as shown when it arrived)
	 * are sent to the backend.
	 */
	public void onRaceOfferOpened() {
		AppUtils.sendPendingRacePushes(getSession());
	}

	/**
	 * The driver cancelled the race: the race is no longer in progress, the chat listener stops
	 * and the driver is available again.
	 */
	public void onRaceCancelled() {
		// The session flag is cleared first. updateTaxistaStatus then saves the available status
		// and updates the session once the save succeeds.
		getSession().setInRace(false);
		stopService(new Intent(getBaseContext(), ServiceListenerChat.class));
		updateTaxistaStatus(DriverStatuses.getAvailableStatus());
	}

	/**
	 * The pointer is built on first use from the session's driver id at that moment and reused
	 * afterwards. Calling loadTaxista rebuilds it, for example after the driver id changes.
	 */
	public ParseObject getTaxista() {
		if(taxistaObject==null){
			loadTaxista();
		}
		return taxistaObject;
	}

	public void loadTaxista(){
		taxistaObject = ParseObject.createWithoutData("Taxista", getSession().getDriverId());
	}

	public AppConfig getAppHelper() {
		return this.appHelper;
	}

	/**
	 * Fetches only the listed fields of the driver row and copies them into the session in the
	 * callback; a failed or empty result changes nothing. registerDevice runs right after the
	 * query is sent, not after its result, so it uses the city id already in the session.
	 */
	public void syncTaxistaData(final Context context) {
		ParseQuery query = ParseQuery.getQuery(AppConstants.taxistaLabel);
		List keys = Arrays.asList(AppConstants.cityName, AppConstants.blocked, AppConstants.credits,
				AppConstants.billingSystem, AppConstants.active, AppConstants.trash,
				AppConstants.payInAppEnabled, AppConstants.bankAccounts, AppConstants.paggcertoSplitterId);
		query.selectKeys(keys);

		query.getInBackground(this.getSession().getDriverId(), new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject taxistaObject, ParseException e) {
				if (e == null && taxistaObject != null) {
					if(taxistaObject.has(AppConstants.billingSystem)) {
						ParseObject dcObject = taxistaObject.getParseObject(AppConstants.billingSystem);
						getSession().setBillingSystemAction(dcObject.getObjectId());

						if (getSession().hasBillingSystemFlag()) {
							// Credits are copied into the retry count only when the session's billing
							// system flag is set.
							CustomApplication.this.getSession().setRetryCount(taxistaObject.getInt(AppConstants.credits));
						}

					}
					if (taxistaObject.has(AppConstants.cityName)) {
						ParseObject settings = taxistaObject.getParseObject(AppConstants.cityName);
						if (settings != null) {
							getSession().setCityId(settings.getObjectId());
						}
					}
					// The blocked check and the active/trash check are independent, so a row that
					// is both blocked and inactive reaches both handlers.
					if(taxistaObject.has(AppConstants.blocked) && taxistaObject.getBoolean(AppConstants.blocked)){
						blockAccount(context);
					}
					// getBoolean gives false for a missing key, so a row with no active value is
					// treated as inactive.
					if(!taxistaObject.getBoolean(AppConstants.active)){
						deactivateAccount(context);
					} else if(taxistaObject.has(AppConstants.trash) && taxistaObject.getBoolean(AppConstants.trash)){
						deactivateAccount(context);
					}
					// Reset first, so the flag ends up true only when bankAccounts is a present
					// array and payInAppEnabled is true. For example, accounts present with
					// payInAppEnabled false gives false.
					getSession().setPayAccountCreated(false);
					if(taxistaObject.has(AppConstants.bankAccounts)){
						if(taxistaObject.getJSONArray(AppConstants.bankAccounts)!=null){
							getSession().setPayAccountCreated(taxistaObject.getBoolean(AppConstants.payInAppEnabled));
						}
					}

					if (taxistaObject.has(AppConstants.paggcertoSplitterId)) {
						getSession().setSplitterId(taxistaObject.getString(AppConstants.paggcertoSplitterId));
					}
				}
			}
		});
		registerDevice();
	}

	/**
	 * Tracking is stopped, the Parse user is logged out and the session is cleared before the
	 * dialog appears, so the driver is already signed out even if the dialog is never confirmed.
	 * Ok reopens MainActivity in a new task without history.
	 */
	private void blockAccount(Context context) {
		stopLocationService();
		ParseUser.logOut();
		session.clearSession();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Conta bloqueada");
		builder.setMessage(getString(R.string.usuario_bloqueado));
		builder.setCancelable(false);
		final Context con = context;
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(con, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						con.startActivity(intent);
					}
				});

		builder.show();
	}

	/**
	 * Same sequence as blockAccount, shown with the deactivation texts.
	 */
	private void deactivateAccount(Context context) {
		stopLocationService();
		ParseUser.logOut();
		session.clearSession();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.alert_desativado));
		builder.setMessage(getString(R.string.alert_msg_desativado));
		builder.setCancelable(false);
		final Context con = context;
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(con, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						con.startActivity(intent);
					}
				});

		builder.show();
	}

	// Deletes the files of the local Parse directory
	public static void clearParseCache(Context context) {
		// Only plain files directly inside the directory are deleted; subdirectories and their
		// contents stay.
		File fdDir = context.getDir("Parse", Context.MODE_PRIVATE);
		boolean success =  fdDir.exists();

		File[] files = fdDir.listFiles();

		if (success && fdDir.length() > 0) {
			for(File f: files){
				if(f.isFile()){
					f.delete();
				}
			}
		}
	}


	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// inForeground follows the most recent callback from any activity, but a stop or destroy
		// leaves it set while another activity is still started.
		inForeground = true;
		if (!revocableSessionEnabled) {
			revocableSessionEnabled = true;
			ParseUser.enableRevocableSessionInBackground();
		}
		if (!helperStarted) {
			helperStarted = true;
			appHelper.loadConfig();
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// A destroy leaves the flag true only while some activity is still started.
		inForeground = startedActivities > 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The count rises on start and falls on stop. For example, A starts (1), B starts (2) and
		// A stops (1), so the app is still in the foreground; when B stops (0) the flag becomes
		// false.
		startedActivities++;
		inForeground = true;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		inForeground = --startedActivities > 0;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		inForeground = true;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// A pause sets the flag to false even while another activity is started; the next resume
		// or start sets it back.
		inForeground = false;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	/**
	 * Runs on every resume of a screen with a Parse user. The device registration and the app
	 * settings are saved again once their last save is older than a day.
	 */
	public void onActivityResumed() {
		// Example: with the last save at T and now at T + 86,400,001 ms, the difference exceeds
		// the interval, so registerDevice runs if the driver is logged in. A null timestamp means
		// no earlier save is recorded, and nothing runs here.
		long now = new Date().getTime();
		Long lastSaveInstallation = getSession().getLastSaveInstallation();
		if (lastSaveInstallation != null && now - lastSaveInstallation > REFRESH_INTERVAL_MS
				&& getSession().isLoggedIn()) {
			registerDevice();
		}
		Long lastUpdateConfigApp = getSession().getLastUpdateConfigApp();
		if (lastUpdateConfigApp != null && now - lastUpdateConfigApp > REFRESH_INTERVAL_MS) {
			// Unlike the installation refresh, the config refresh does not depend on login.
			appHelper.fetchConfigFromServer();
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Runs once, for a logged-in driver. A user who has just signed up is not logged in the
	 * session (the driver is not active yet), so nothing runs and the documents screen stays
	 * reachable. The driver row itself is synced by the radar screen.
	 */
	public void initialize(Activity activity) {
		if (!getSession().isLoggedIn()) {
			return;
		}
		initialized = true;
		// The GPS prompt uses the activity as its dialog context.
		showGpsDialogIfNeeded(activity);
	}

	/**
	 * True when the most recent callback left the flag false, for example after a pause or after
	 * the last started activity stopped.
	 */
	public static boolean isInBackground() {
		return !inForeground;
	}
}
