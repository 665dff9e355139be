/*
 * Foreground service that tracks the driver's position through Google Play location services.
 * onStartCommand connects the client once per instance, and outside a race it also starts a timer
 * that re-uploads the last known position. onConnected picks the update interval from the race
 * state in the session. Each fix passes validity and accuracy filters in onLocationChanged. It is
 * then saved to the session, broadcast, uploaded unless the race is offline, and during a race
 * written as a track point. Bound screens reach the instance through LocationBinder to stop
 * tracking or to build trip data from TrackingRace.
 */
package com.quaderio.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.db.dao.TrackDao;
import com.quaderio.db.tracking.TrackPoint;
import com.quaderio.db.tracking.TrackingRace;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.race.MapRaceActivity;
import com.quaderio.ui.taximeter.TaximetroActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.PathSimplifier;
import com.quaderio.utils.RideStatuses;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service is its own connection callback and location listener, so the client built in
 * connectGoogleApi reports back to onConnected, onConnectionFailed and onLocationChanged on this
 * instance.
 */
public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "LocationService";
    /**
     * Makes repeated start requests on a live instance skip setup, so there is no second connect
     * and no second timer; cleared in onDestroy.
     */
    private boolean started = false;

    private CustomApplication customApplication;

    private TrackDao trackDao;

    private GoogleApiClient googleApiClient;

    //Tracking
    private TrackingRace tripTracker;

    // binder
    private IBinder binder = new LocationBinder();

    /**
     * Main-looper handler used to show the failure toast from onConnectionFailed.
     */
    private Handler handler;

    /**
     * Timer and task exist only when the service started outside a race; stopTracking cancels
     * both.
     */
    private Timer locationTimer;
    private UpdateLocationTask updateTask;

    /**
     * Latest fix that passed both filters in onLocationChanged; read by saveTrackPoint and
     * getCurrentLatLng.
     */
    private Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        handler = new Handler(Looper.getMainLooper());
        // Must be assigned before startForegroundNotification, which reads the session to choose
        // the notification target.
        customApplication = (CustomApplication) getApplication();
        trackDao = AppRoomDatabase.getInstance(getBaseContext()).trackDao();

        startForegroundNotification();
    }

    /**
     * We return the LocationBinder, which has access to the service
     */
    @Override
    public IBinder onBind(final Intent intent) {
        Log.d(TAG, "Bind service");
        return this.binder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        Log.d(TAG, "Unbind service");
        super.unbindService(conn);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d(TAG, "OnStartCommand");
        if (!started) {
            started = true;
            connectGoogleApi();

            // Race state is read once here: a race that begins later does not stop the timer, and
            // one that ends later does not start it.
            if (!customApplication.getSession().isInRace()) {
                Log.d(TAG, " Start DEFAULT location service");
                // The periodic upload runs only outside a race. The first run is after 10000 ms,
                // then every getPollIntervalMs(). Timer rejects a period that is not
                // positive.
                updateTask = new UpdateLocationTask();
                locationTimer = new Timer();
                locationTimer.schedule(updateTask, 10000L, customApplication.getAppHelper().getPollIntervalMs());
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance has started false, so setup runs again.
        return START_STICKY;
    }

    private void connectGoogleApi() {
        // Without Play services no client is built, so no fixes arrive and stopTracking's null
        // check skips the disconnect.
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // A freshly built client is neither connected nor connecting, so connect() runs; the
            // outcome arrives in onConnected or onConnectionFailed.
            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else {
            Log.e(TAG, "unable to connect to google play services.");
        }
    }

    // disconnect the client and cancel the timer.
    public void stopTracking() {
        // Disconnecting ends the update request made in onConnected; the null and isConnected
        // checks let this run more than once, as happens via onConnectionFailed followed by
        // onDestroy.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        if (locationTimer != null) {
            Log.d(TAG, "cancel timer");
            if (updateTask != null) {
                Log.d(TAG, "cancel task update");
                updateTask.cancel();
            }
            locationTimer.cancel();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

        //Constructing our location request
        final LocationRequest locationRequest = LocationRequest.create();

        // The interval is fixed at connect time, so a race starting afterwards keeps the idle
        // interval until the client connects again.
        if (customApplication.getSession().isInRace() || customApplication.getSession().isRaceOffline()) {
            locationRequest.setInterval(customApplication.getAppHelper().getRequestIntervalMs());
            locationRequest.setFastestInterval(customApplication.getAppHelper().getRequestIntervalMs());
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setInterval(customApplication.getAppHelper().getIdleIntervalMs());
            // Outside a race, fixes are accepted no more often than every 60000 ms, whatever
            // getIdleIntervalMs returns.
            locationRequest.setFastestInterval(60000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        // Registers this service as listener, so fixes are delivered to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
        // Toast must be shown on the main looper, hence the post through handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.location_service_connection_failed_message), Toast.LENGTH_LONG).show();
            }
        });

        // stop tracking and service
        stopTracking();
        // stopSelf leads to onDestroy, which calls stopTracking again and repeats the cleanup.
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "GoogleApiClient connection has been suspend");
    }

    // send position to server.
    private void sendLocationToServer(final LatLng latLong) {
        Log.d(TAG, "sendLocationToServer location=" + latLong);
        if (AppUtils.isNetworkAvailable(getBaseContext())) {
            try {
                customApplication.getTaxista().put("last_update_active", AppUtils.getCurrentDate());
                customApplication.getTaxista().put("localizacao", new ParseGeoPoint(latLong.latitude, latLong.longitude));
                customApplication.getTaxista().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Crashlytics.logException(e);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        started = false;
        stopTracking();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged");

        // Invalid fixes are dropped before the accuracy check and before lastLocation changes.
        if (!PathSimplifier.isValidLocation(location)) {
            Log.d(TAG, "Ignore onLocationChanged - location is invalid.");
            return;
        }

        boolean isTracking = customApplication.getSession().isInRace() || customApplication.getSession().isRaceOffline();

        // stricter accuracy limit while a race or the taximeter is active
        if (!((isTracking && location.getAccuracy() >= 700) || location.getAccuracy() >= 1000)) {
            lastLocation = location;

            final LatLng newLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // Session copy is the fallback getCurrentLatLng uses while lastLocation is still null.
            customApplication.getSession().saveLocation(newLocation);

            Intent intent = new Intent();
            intent.setAction(AppConstants.locationChanged);
            intent.putExtra(AppConstants.newLocation, lastLocation);
            // Listening screens get the full Location object under AppConstants.newLocation.
            sendBroadcast(intent);

            // An offline race keeps positions local, so the server update is skipped.
            if (!customApplication.getSession().isRaceOffline())
                sendLocationToServer(newLocation);

            if (isTracking) {
                final String statusId = customApplication.getSession().getRaceStatus();
                // A null status is not cached yet. The fetch stores it in the session and then
                // saves the point, so later fixes take the direct path.
                if (statusId == null) {
                    fetchRaceStatusAndTrack();
                } else {
                    saveTrackPoint(statusId);
                }
            }
        } else
            Log.d(TAG, "Ignore onLocationChanged - Poor accuracy");

    }

    /**
     * Build the data to the request.
     */
    public HashMap<String, Object> buildTripData(boolean isToSaveTripSummary, Activity activity) {
        tripTracker = TrackingRace.build(activity);

        if (tripTracker == null) return null;

        double littlePathsDistance = tripTracker.getDistanceOne();
        HashMap<String, Object> request = new HashMap<>();
        request.put(AppConstants.distanceTravel, littlePathsDistance);

        if (isToSaveTripSummary) {
            String jsonLittleTracks = tripTracker.getJson();
            if (jsonLittleTracks != null)
                request.put("track", jsonLittleTracks);
        }

        long now = AppUtils.getCurrentDate().getTime();
        // Elapsed time: now minus start time. For example, 600000 - 120000 gives 480000.
        long travelTime = (now - tripTracker.getStartTime());

        request.put(AppConstants.timeTravel, travelTime);

        return request;
    }

    public HashMap<String, Object> buildTripSummary(Activity activity, boolean isCancelRide) {
        long travelTime;

        // Unlike buildTripData, this uses getDistanceTwo, always attaches the track when present,
        // and measures time from the end time unless the ride is cancelled. Example: with now
        // 900000, start 100000 and end 700000, the time is 800000 for a cancel and 200000
        // otherwise.
        tripTracker = TrackingRace.build(activity);
        if (tripTracker == null) return null;
        double totalPathDistance = tripTracker.getDistanceTwo();
        HashMap<String, Object> postRace = new HashMap<>();
        postRace.put(AppConstants.distanceTravel, totalPathDistance);

        String jsonLittleTracks = tripTracker.getJson();
        if (jsonLittleTracks != null) {
            postRace.put("track", jsonLittleTracks);
        }

        long now = AppUtils.getCurrentDate().getTime();
        if (isCancelRide) {
            travelTime = (now - tripTracker.getStartTime());
        } else {
            travelTime = (now - tripTracker.getEndTime());
        }
        postRace.put(AppConstants.timeTravel, travelTime);

        return postRace;
    }

    // call on method in service.
    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    private void startForegroundNotification() {
        Intent notificationIntent;
        // Tap target follows the session: the race map, else the offline race screen, else the
        // radar.
        if (customApplication.getSession().isInRace())
            notificationIntent = new Intent(this, MapRaceActivity.class);
        else if (customApplication.getSession().isRaceOffline())
            notificationIntent = new Intent(this, TaximetroActivity.class);
        else
            notificationIntent = new Intent(this, RadarActivity.class);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with this
        // intent's.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(), createNotificationChannel())
                .setTicker(getResources().getString(R.string.titulo_app_executando))
                .setContentTitle(getString(R.string.titulo_app_executando))
                .setContentText(getString(R.string.msg_app_executando))
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory("service");
        }

        if (AppUtils.useCarIcon())
            mBuilder.setSmallIcon(R.drawable.car_ic_notification);
        else
            mBuilder.setSmallIcon(R.drawable.ic_notification);

        // During a race the title changes and no off action is added; otherwise the action
        // broadcasts to CloseAppReceiver.
        if (customApplication.getSession().isInRace()) {
            mBuilder.setContentTitle(getString(R.string.corrida_andamento));
        } else {
            final Intent turnIntent = new Intent(this, CloseAppReceiver.class);
            final PendingIntent turnOff = PendingIntent.getBroadcast(getApplicationContext(), 0, turnIntent, 0);
            mBuilder.addAction(R.drawable.turn_off, getResources().getString(R.string.desligar_app), turnOff);
        }

        final Notification notification = mBuilder.build();
        // Built once in onCreate with id 101, so the title and tap target do not follow later
        // changes in race state.
        startForeground(101, notification);
    }

    /**
     * Returns the same id on every version; a channel object is only created on API 26 and later,
     * where channels exist.
     */
    private String createNotificationChannel() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final String channelId = "EXAMPLEAPPS_com.example.driver";
        final String channelName = "location_service";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
            return channelId;
        } else {
            return channelId;
        }
    }

    /**
     * Prefers the last filtered fix. Otherwise it returns the session location only when both
     * coordinates are non-zero, so a point with latitude or longitude exactly 0 yields null and
     * the timer task sends nothing.
     */
    private LatLng getCurrentLatLng() {
        if (lastLocation == null) {
            if (customApplication.getSession().getLocation().latitude != 0 && customApplication.getSession().getLocation().longitude != 0) {
                return customApplication.getSession().getLocation();
            }
        } else {
            return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        return null;
    }

    private void saveTrackPoint(final String statusId) {
        // Nothing is recorded while waiting for the passenger; this test reads the status stored
        // in the session.
        if (customApplication.getSession().getRaceStatus().equalsIgnoreCase(RideStatuses.WAITING_PASSENGER_ID))
            return;

        Log.d(TAG, "track");
        // Checked again because the fetch callback reaches here later, using whatever lastLocation
        // holds by then.
        if (!PathSimplifier.isValidLocation(lastLocation)) {
            Log.d(TAG, "track - invalid location");
            return;
        }

        final TrackPoint trackPoint = new TrackPoint();
        trackPoint.latitude = lastLocation.getLatitude();
        trackPoint.longitude = lastLocation.getLongitude();
        trackPoint.createdAt = AppUtils.getCurrentDate().getTime();

        // In-progress status puts the point on track2; every other status puts it on track1.
        if (statusId.equalsIgnoreCase(RideStatuses.IN_PROGRESS_ID))
            trackPoint.trackId = AppConstants.track2;
        else
            trackPoint.trackId = AppConstants.track1;

        trackDao.insert(trackPoint);
    }

    private void fetchRaceStatusAndTrack() {
        Log.d(TAG, "fetchCurrentRaceStatusAndTrack");

        // Fetches only the status pointer of the race id saved in the session. On success the
        // status id is cached and the point saved; a missing status leaves the cache null, so the
        // next fix fetches again.
        final ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.raceClassName);
        final ArrayList<String> keys = new ArrayList<>();
        keys.add("status");
        query.selectKeys(keys);
        query.getInBackground(customApplication.getSession().getLastRaceId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                Log.d(TAG, "done object=" + object + " e=" + e);
                if (e == null && object != null) {
                    final ParseObject status = object.getParseObject("status");
                    if (status != null) {
                        customApplication.getSession().setRaceStatus(status.getObjectId());
                        saveTrackPoint(status.getObjectId());
                    }
                } else if (e != null) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Runs on the Timer's background thread and re-sends the latest known position with a fresh
     * last_update_active, even when no new fix arrived.
     */
    private class UpdateLocationTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "UpdateLocationTimerTask");
            final LatLng currentLatLng = getCurrentLatLng();
            if (currentLatLng != null)
                sendLocationToServer(currentLatLng);
        }
    }
}
