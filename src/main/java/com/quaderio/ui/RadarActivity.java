/*
 * Shows the driver's home map with an availability switch, rotating ads, a heatmap of call points
 * and a last-race shortcut, and first sends the driver to a race, taximeter or programmed race
 * screen when the stored session says one is pending. onCreate registers the broadcast receivers,
 * wires the views and, on a first creation, restores the switch. Each switch change runs
 * updateAvailabilitySchedule, the permission check and setAvailability, which saves the driver
 * record to Parse and then recolors the screen. checkPermissions is the common re-check point: the
 * API client connection, location settings results, provider changes and the map callback all go
 * back through it. Map setup needs both the map from onMapReady and the fine location grant, so it
 * is retried from several of these paths, while the driver-log methods keep an online-time total
 * in the session and upload it once its day has passed.
 */
package com.quaderio.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.Gradient;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.data.LogDriver;
import com.quaderio.data.LogRacePush;
import com.quaderio.services.BubbleService;
import com.quaderio.ui.account.CadastroBancoActivity;
import com.quaderio.ui.historic.SingleRaceHistoric;
import com.quaderio.ui.race.FinalizarCorrida;
import com.quaderio.ui.race.MapRaceActivity;
import com.quaderio.ui.taximeter.TaximetroActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity principal onde fica o mapa e a opção de mudar o status da disponibilidade do taxista.
 */

public class RadarActivity extends MasterActivity implements OnMapReadyCallback{

    /**
     * Null until onMapReady; setupMap, moveCamera, the my-location listener and the heatmap code
     * all check it before use.
     */
    private GoogleMap map;
    private SwitchCompat statusSwitch;

    private TextView availableText;

    private ImageView adImage;
    private View statusBar, waitingBox, taximetroButton;

    private SupportMapFragment mapFragment;
    /**
     * updateDialog is kept so checkAppUpdate can dismiss the old one before showing another;
     * autoStartDialog is kept so showAutoStartDialog does not stack a second copy over one still
     * showing.
     */
    private AlertDialog updateDialog = null, autoStartDialog;

    /**
     * The last-race fields are filled by saveLastRace and read by the last race dialog, and
     * lastRaceId stays null until a finished race has been loaded. adLink and currentAdId hold the
     * link and object id of the ad on screen.
     */
    private String lastRaceId, lastRaceAddress, lastRaceDateTime, lastRacePrice, adLink, currentAdId;

    private SimpleDateFormat dateFormat;
    private NumberFormat currencyFormat;

    private CardView locationErrorCard;
    private LinearLayout stopView;

    private GoogleApiClient apiClient;
    private FusedLocationProviderClient locationClient;
    /**
     * locationRequestCode tags the permission request sent by checkPermissions so
     * onRequestPermissionsResult can pick out its answer.
     */
    private final int locationRequestCode = 100, locationSettingsRequestCode = 101;

    /**
     * Last value read from the session by checkAppUpdate: "off" shows nothing, "reminder" adds a
     * dismiss button, and any other non-null value shows a dialog with only the update button.
     */
    private String updateStatus;

    private final static String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.GET_ACCOUNTS};

    /**
     * Created only when the random banner option is on; stopAdTimer cancels it on pause and on
     * destroy.
     */
    private Timer adTimer;
    private String logTag = "RadarActivity";

    private FirebaseAnalytics analytics;
    /**
     * Built by loadHeatPoints from the cloud function's result and kept across recreation by
     * onSaveInstanceState.
     */
    private ArrayList<LatLng> heatPoints;
    /**
     * Stays null until the ad query returns at least one object; adsLoading stops a second query
     * from starting once the first has been sent.
     */
    private ArrayList<ParseObject> ads;
    private boolean adsLoading = false;
    private ProvidersChangedReceiver providersReceiver;

    /**
     * Default night window used when none is stored: 19:00 today to 05:00 the next day, as built
     * in updateAvailabilitySchedule.
     */
    private int startHour = 19, endHour = 5, hourDifference = (endHour - startHour) % 24;

    /**
     * Handles the four actions added to the filter in onCreate: the bank-account prompt, a forced
     * update check, a mock location warning and a new location that recenters the map.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action != null){
                if(action.equals(AppConstants.payAppConfig)){
                    // Opens the bank registration screen only when all three stored checks hold.
                    // The called flag is stored before the screen starts.
                    if(app.getSession().canCreatePayAppAccount() && !app.getSession().isPayAccountCreated() && !app.getSession().isCalledBankAccount()){
                        app.getSession().setCalledBankAccount(true);

                        Intent bankIntent = new Intent(RadarActivity.this, CadastroBancoActivity.class);
                        bankIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(bankIntent);

                        app.getAppHelper().disableNotifyOnLoad();
                    }
                }else if(action.equals(AppConstants.forceUpdate)){
                    // Runs the same check as onResume, so a new update setting takes effect while
                    // the screen stays open.
                    checkAppUpdate();
                }else if(action.equals(AppConstants.mockLocation)){
                    // The broadcast alone shows nothing; the alert appears only when the session
                    // flag says mock location is on.
                    if(app.getSession().isMockLocation()){
                        AppUtils.showAlert(RadarActivity.this, getString(R.string.error_mock_title), getString(R.string.error_mock_body), "OK");
                    }
                }else if(action.equalsIgnoreCase(AppConstants.locationChanged) && intent.hasExtra(AppConstants.locationExtra)){
                    // This action is matched ignoring case and only when the extra is present; a
                    // null location leaves the camera where it is.
                    Location location = intent.getParcelableExtra(AppConstants.locationExtra);

                    if(location != null){
                        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                }
            }
        }
    };

    /**
     * Routing comes first: an in-progress race, an offline taximeter ride or a second programmed
     * race each start their own screen and finish this one before any receiver or view is set up.
     * Otherwise it registers the receivers, clears stale race flags, wires views and listeners,
     * and on a first creation loads ads and restores the switch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithActivity(R.layout.radar_activity, this);

        AppUtils.logEvent("open_activity", this);

        analytics = FirebaseAnalytics.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.payAppConfig);
        intentFilter.addAction(AppConstants.forceUpdate);
        intentFilter.addAction(AppConstants.mockLocation);
        intentFilter.addAction(AppConstants.locationChanged);

        Fabric.with(this, new Crashlytics());

        // A stored race in progress takes priority over everything else. A finished race goes to
        // the finishing screen with the race id; any other status, including null, reopens the
        // race map in meeting-request mode.
        if(getApp().getSession().isInRace()){
            // The status is read from the settings entry keyed by the race id, the same entry
            // loadLastRace writes for a race in progress.
            String raceId = getApp().getSession().getLastRaceId();
            String status = getApp().getSession().getSetting(raceId);

            Intent raceIntent;
            if(status != null && status.equalsIgnoreCase(RideStatuses.FINISHED_ID)){
                raceIntent = new Intent(this, FinalizarCorrida.class);
                raceIntent.putExtra(AppConstants.raceIdValue, raceId);
            }else{
                raceIntent = new Intent(this, MapRaceActivity.class);
                raceIntent.putExtra(AppConstants.meetingRequest, true);
            }

            raceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(raceIntent);

            // finish and return keep the rest of onCreate from running, so the receivers below are
            // never registered on this path; the try blocks in onDestroy cover that.
            finish();
            return;
        }

        //Taxímetro
        if(getApp().getSession().isRaceOffline()){
            Intent taxImetroIntent = new Intent(this, TaximetroActivity.class);
            taxImetroIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(taxImetroIntent);

            finish();
            return;
        }

        // A second programmed race is promoted to the current race: its id becomes the last race
        // id and the flag is cleared before the race map opens, so the next start does not route
        // here again.
        if(getApp().getSession().isSecondProgramedRace()){
            app.getSession().setInRace(true);
            app.getSession().setLastRaceId(getApp().getSession().getProgramedRaceId());
            app.getSession().setSecondProgramedRace(false);

            Intent requestIntent = new Intent(this, MapRaceActivity.class);
            requestIntent.putExtra(AppConstants.meetingRequest, true);
            startActivity(requestIntent);

            finish();
            return;
        }

        // The flag keeps the screen on only while this activity's window is visible.
        if(app.getSession().isRadarAlwaysOn()){
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The same receiver also listens through LocalBroadcastManager, but only for the
        // bank-account action, so that action is handled whether it is sent locally or
        // system-wide.
        registerReceiver(statusReceiver, intentFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(AppConstants.payAppConfig));

        // Remote config is loaded once; later creations skip it while the helper reports it as
        // loaded.
        if(!app.getAppHelper().isLoaded()){
            app.getAppHelper().loadConfig();
        }

        if(!app.getSession().isInRace()){
            app.getSession().clearMessages();
            app.getSession().clearChatId();
        }

        // Clears race flags for a plain radar start; every branch that needed them has already
        // returned above.
        app.getSession().setSecondProgramedRace(false);
        app.getSession().setAcceptingRace(false);
        app.getSession().setInRace(false);
        app.getSession().setRaceOffline(false);

        statusSwitch = findViewById(R.id.switchStatus);

        availableText = findViewById(R.id.textAvaliable);
        statusBar = findViewById(R.id.statusBar);
        waitingBox = findViewById(R.id.boxWaiting);

        locationErrorCard = findViewById(R.id.locationErrorCardView);
        stopView = findViewById(R.id.stop_view);

        taximetroButton = findViewById(R.id.openTaximetro);

        FloatingActionButton lastRaceFab = findViewById(R.id.openLastRace);

        // Connecting leads to onConnected, which runs checkPermissions.
        connectApiClient();

        providersReceiver = new ProvidersChangedReceiver();
        // Each location provider change re-runs checkPermissions, which shows or hides the
        // location error card.
        registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        locationErrorCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the error card asks Play services for the location settings check;
                // nothing happens until the API client exists.
                if(apiClient != null){
                    requestLocationSettings(apiClient, RadarActivity.this);
                }

            }
        });

        adImage = findViewById(R.id.adsMap);
        adImage.setOnClickListener(adClickListener);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // The map arrives later in onMapReady; setupMap cannot do anything before then.
        mapFragment.getMapAsync(this);

        lastRaceFab.setOnClickListener(lastRaceClickListener);

        taximetroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent("open_taximeter", RadarActivity.this);
                AppUtils.logSelectContent(analytics, R.id.openTaximetro, "bt_open_taximetro");

                Intent taximetroIntent = new Intent(RadarActivity.this, TaximetroActivity.class);
                startActivity(taximetroIntent);
            }
        });

        // "H" is the 0–23 hour field, so a race at 00:30 on 5 March prints as "05 Mar 0:30". The
        // month name follows the device's default locale.
        dateFormat = new SimpleDateFormat("dd MMM H:mm");
        // Brazilian Portuguese currency format, so a race total of 23.5 prints as R$ 23,50.
        currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt" , "BR"));

        //Botão do último corrida
        lastRaceFab.setOnClickListener(lastRaceClickListener);

        //Listener no botão de status
        statusSwitch.setOnCheckedChangeListener(statusCheckedListener);

        // Runs only on a first creation. After recreation the ads come back through
        // onRestoreInstanceState and the switch keeps its restored state.
        if(savedInstanceState == null){

            loadAds();

            checkInstallation();

            getApp().syncTaxistaData(this);
            AppUtils.scheduleRaceLogAlarm(this);
            syncPendingData();

            if(checkPermissions()){
                // Opening after a finished race or after login forces the switch on; otherwise it
                // takes the stored status. Changing the switch from its unchecked start fires
                // statusCheckedListener, which saves the status to Parse.
                if(getIntent() != null && getIntent().hasExtra(AppConstants.finishedRaceAction) || getIntent().hasExtra(AppConstants.afterLoginAction)){
                    statusSwitch.setChecked(true);
                }else{
                    statusSwitch.setChecked(app.getSession().isStatusDriver());
                }
            }
        }

        // Runs on every creation, unlike the block above. If permissions are missing, the request
        // goes out and loadLastRace runs later from the grant result.
        if(checkPermissions()){
            loadLastRace();
        }

    }

    /**
     * Builds the client once and reuses it. If it is already connected, onConnected will not fire
     * again, so the permission check runs directly.
     */
    protected synchronized void connectApiClient() {

        if(apiClient == null){
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .addApi(LocationServices.API).build();
        }

        if (!apiClient.isConnected()) {
            apiClient.connect();
        }else{
            checkPermissions();
        }
    }

    /**
     * onConnected starts the permission check, which also refreshes the location error views;
     * suspension and failure are only logged.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Log.d("ApiClient", "Conectado");

            checkPermissions();
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.d("ApiClient", "Conexão suspensa");
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.d("ApiClient", "Falha ao conectar");
        }
    };

    /**
     * Checks the device settings against a high-accuracy location request and acts on the result
     * code. When they already match, the permission check runs; when the user can fix them, the
     * system dialog opens with request code 1000; when they cannot be changed, nothing happens.
     */
    public void requestLocationSettings(GoogleApiClient client, final Activity activity){
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(client, builder.build()).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(@NonNull Result result) {
                final LocationSettingsResult locationSettingsResult = (LocationSettingsResult) result;
                final Status status = locationSettingsResult.getStatus();

                final int statusCode = status.getStatusCode();

                switch (statusCode){

                    case LocationSettingsStatusCodes.SUCCESS:

                        checkPermissions();

                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        try{
                            // A failure to send the resolution intent is ignored, leaving the
                            // error card on screen for another tap.
                            status.startResolutionForResult(activity, 1000);
                        }catch(IntentSender.SendIntentException ignored){
                        }

                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                    default:
                        break;
                }

            }
        });
    }

    @Override
    protected void onResume() {

        // Runs before super.onResume, so the update check and the bubble start happen on every
        // return to this screen.
        checkAppUpdate();
        startBubble();

        super.onResume();

    }

    private void stopAdTimer(){
        if(adTimer != null){
            // purge removes the cancelled task from the timer's queue.
            adTimer.cancel();
            adTimer.purge();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request sent by checkPermissions is handled here.
        if(requestCode == locationRequestCode){

            // Every permission starts at 0, the value of PackageManager.PERMISSION_GRANTED, and
            // only the ones actually requested are overwritten. checkPermissions asks only for
            // missing ones, so an entry absent from the answer was already granted. Example: with
            // location already granted, only GET_ACCOUNTS is requested; if it comes back granted,
            // all three read 0 and the success branch runs.
            Map<String, Integer> mapPermissoes = new HashMap<>();
            mapPermissoes.put(android.Manifest.permission.GET_ACCOUNTS, 0);
            mapPermissoes.put(android.Manifest.permission.ACCESS_FINE_LOCATION, 0);
            mapPermissoes.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, 0);

            // An empty result means the request was interrupted; nothing changes and nothing is
            // shown.
            if(grantResults.length > 0){

                for (int counter = 0; counter < permissions.length; counter++) {
                    mapPermissoes.put(permissions[counter], grantResults[counter]);
                }

                if(mapPermissoes.get(android.Manifest.permission.GET_ACCOUNTS) == 0
                        && mapPermissoes.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0
                        && mapPermissoes.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == 0){

                    // Turning the switch on fires statusCheckedListener, which checks permissions
                    // again and sets the driver available.
                    statusSwitch.setChecked(true);
                    loadLastRace();
                    setupMap();

                }else{
                    // When the system will still show a rationale for any of the three, the driver
                    // can retry through a dialog; otherwise only the toast appears.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.GET_ACCOUNTS) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)){

                        showConfirmDialog(getString(R.string.dialog_gps_permission_denied), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        checkPermissions();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Toast.makeText(getBaseContext(), getString(R.string.permission_denied_toast), Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        });

                    }else{
                        Toast.makeText(getBaseContext(), getString(R.string.permission_denied_toast), Toast.LENGTH_LONG).show();
                    }
                }
            }



        }
    }

    /**
     * Queries Parse for up to five active ads whose coverage is the session city id, the literal
     * "all" or no value, and whose segment contains "condutores". On a non-empty result the list
     * is kept and one ad shows at once. With the random banner option, a timer shows another every
     * 15 seconds, posted to the UI thread because Timer tasks run on their own thread. An error or
     * empty result leaves ads null.
     */
    private void loadAds() {
        if(ads == null && !adsLoading){
            adsLoading = true;

            String cityID = app.getSession().getCityId();

            String[] city = {cityID, "all", null};

            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.advertisingClass);
            query.whereEqualTo(AppConstants.activeFlag, true);
            query.whereContainedIn(AppConstants.coverage, Arrays.asList(city));
            query.whereContains("segmento", "condutores");
            query.setLimit(5);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if(e == null){
                        if(objects != null && objects.size() > 0){

                            ads = new ArrayList<>(objects);

                            showAd(ads);

                            if(app.getAppHelper().isRandomBannerEnabled()){
                                adTimer = new Timer();
                                adTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showAd(ads);
                                            }
                                        });
                                    }
                                }, 15000L, 15000L);
                            }
                        }
                    }
                }
            });
        }else{
            // Reached when the list is already held or a query has already been sent.
            showAd(ads);
        }
    }

    /**
     * Picks a random ad and, if it is the one already shown while others exist, draws again.
     * Example: with ads A and B and A on screen, drawing A recurses until B comes up; with a
     * single ad it is shown again. An empty list does nothing, and an ad without a file updates
     * the link but leaves the image as it is.
     */
    private void showAd(List<ParseObject> objects){

        if(objects.size() > 0){

            Random rand = new Random();
            final ParseObject object = objects.get(rand.nextInt(objects.size()));

            if(currentAdId != null && object.getObjectId().equalsIgnoreCase(currentAdId) && objects.size() > 1){
                showAd(objects);
            }else{
                adLink = object.getString(AppConstants.link);
                currentAdId = object.getObjectId();

                final ParseFile file = object.getParseFile(AppConstants.file);

                if(file != null){
                    adImage.setVisibility(View.VISIBLE);

                    // The first load reads only from Picasso's cache; on a cache miss onError
                    // loads the same URL again with the network allowed.
                    Picasso.with(getBaseContext())
                            .load(file.getUrl())
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(adImage, new Callback() {
                                @Override
                                public void onError() {
                                    Picasso.with(getBaseContext())
                                            .load(file.getUrl())
                                            .into(adImage);
                                }

                                @Override
                                public void onSuccess() {

                                }
                            });
                }

            }
        }

    }

    private View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AppUtils.logSelectContent(analytics, R.id.adsMap, "ad_view");

            // With a null or empty link, the tap is only logged.
            if(adLink != null && !adLink.isEmpty()){

                Intent adIntent = new Intent();
                adIntent.setAction(Intent.ACTION_VIEW);
                adIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                adIntent.setData(Uri.parse(adLink));

                // Opened as a browsable VIEW intent, so the link's scheme decides which app
                // handles it.
                startActivity(adIntent);

            }
        }
    };

    /**
     * Returns true only when fine location and get-accounts are both granted; otherwise it
     * requests the missing ones and the answer arrives in onRequestPermissionsResult. Coarse
     * location is requested along with fine whenever fine is missing. Before that it may show the
     * auto-start dialog and sets the location error views from the current location mode.
     */
    public boolean checkPermissions(){

        showAutoStartDialog();

        hideLocationErrorViews(isLocationEnabled());

        int getAccountsPermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
        int finePermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int systemAlertPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW);

        List<String> ungrantedPermissions = new ArrayList<>();

        if(finePermissionCheck != PackageManager.PERMISSION_GRANTED){
            ungrantedPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            ungrantedPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (getAccountsPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            ungrantedPermissions.add(Manifest.permission.GET_ACCOUNTS);
        }

        if(!ungrantedPermissions.isEmpty()){
            ActivityCompat.requestPermissions(this, ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]),
                    locationRequestCode);
            return false;
        }

        return true;
    }

    /**
     * Shown only on devices whose manufacturer matches the name in the check, and only until the
     * session flag is set. The flag is saved after the settings screen starts, so if the launch
     * fails or the driver cancels, the dialog returns on the next checkPermissions. A dialog
     * already showing is not replaced.
     */
    private void showAutoStartDialog(){

        if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && !getApp().getSession().isAutoStartXiaomi()){
            if (autoStartDialog == null || autoStartDialog != null && !autoStartDialog.isShowing()){

                autoStartDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.xiaomi_auto_start_title))
                        .setMessage(getString(R.string.xiaomi_auto_start_body))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();

                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                                    startActivity(intent);

                                    getApp().getSession().setAutoStartXiaomi(true);

                                } catch (ActivityNotFoundException e){
                                    Log.e(logTag, "Failed to launch AutoStart Screen ", e);
                                } catch (Exception e) {
                                    Log.e(logTag, "Failed to launch AutoStart Screen ", e);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.bt_cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(RadarActivity.this, getString(R.string.xiaomi_auto_init_refused), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        }).create();

                autoStartDialog.show();
            }
        }
    }

    /**
     * true, meaning location is enabled, hides the error card and the stop view; false shows both.
     */
    private void hideLocationErrorViews(boolean value){

        if(value){
            locationErrorCard.setVisibility(View.GONE);
            stopView.setVisibility(View.GONE);
        }else{
            locationErrorCard.setVisibility(View.VISIBLE);
            stopView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String confirmationText, DialogInterface.OnClickListener listener){
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(confirmationText)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancelar", listener)
                .create();
        alertDialog.show();
    }

    /**
     * A stored installation record makes the app show a closing alert instead of continuing
     * normally.
     */
    public void checkInstallation() {

        if(app.getSession().hasInstallationRecord()){
            AppUtils.showClosingAlert(this, "Instalação não é válida", "Parece que você está usando o aplicativo em outro celular. Só é permitido usar o aplicativo em um único celular. Caso você queira definir novamente esse celular como o principal, você precisará desinstalar e instalar o aplicativo novamente");
        }

    }

    /**
     * Each toggle logs, refreshes the night schedule and disables the switch until setAvailability
     * finishes. Going on needs the permissions; without them the switch is put back off and the
     * driver is set unavailable. Without network the switch is reverted and re-enabled at once,
     * and nothing is sent.
     */
    private CompoundButton.OnCheckedChangeListener statusCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {

            AppUtils.logEvent("switch_button_" + String.valueOf(isChecked), RadarActivity.this);
            AppUtils.logSelectContent(analytics, R.id.switchStatus, "switch_button");

            updateAvailabilitySchedule();

            statusSwitch.setEnabled(false);

            if (AppUtils.isNetworkAvailable(getBaseContext())) {

                if (isChecked) {
                    // Verifica permissão

                    if(checkPermissions()){
                        updateDriverLog(isChecked);
                        setAvailability(isChecked);

                        startBubble();
                    }else{
                        // Because this runs inside the switch's own listener, the platform does
                        // not broadcast the nested change, so this listener is not entered again.
                        button.setChecked(false);

                        setAvailability(false);

                        stopBubble();
                    }
                } else {
                    updateDriverLog(isChecked);
                    setAvailability(false);

                    stopBubble();
                }

            } else {
                // As above, this revert happens inside the listener and does not re-enter it.
                button.setChecked(!isChecked);

                stopBubble();

                statusSwitch.setEnabled(true);

                AppUtils.showMessage(RadarActivity.this, getString(R.string.status_sem_internet), ContextCompat.getColor(getBaseContext(), R.color.black), ContextCompat.getColor(getBaseContext(), R.color.white));
            }

        }
    };

    /**
     * Keeps the session driver log. Going online first tries to upload a past day's total, then
     * stamps the mark with the current time. Going offline adds the time since the mark to the
     * total, then tries the upload. The log is saved to the session at the end of both paths,
     * except when the computed span is negative.
     */
    public void updateDriverLog(boolean isChecked){

        LogDriver driverLog = getApp().getSession().getLogDriver();

        if(driverLog == null){
            // A new log starts with its day set to now, so isSameDay stays true until the date
            // changes.
            driverLog = new LogDriver(LogDriver.class, AppConstants.driverLogTag);
            driverLog.setData(String.valueOf(new Date().getTime()));
        }

        String date = driverLog.getMark();

        if(isChecked){
            saveDriverLog(driverLog);
            driverLog.setMark(String.valueOf(new Date().getTime()));
        }else{
            if (date != null) {
                long total = new Date().getTime() - Long.parseLong(date);

                // When the log's day has passed, the span is cut off at today's hour 0 with the
                // current minutes and seconds kept, because only the current hours are subtracted
                // from the calendar. Example: mark at 22:00 yesterday and offline at 02:15 today
                // give a calendar of 00:15 today and a span of 2 h 15 min.
                if(!isSameDay(driverLog)){
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.HOUR, -new Date().getHours());
                    total = calendar.getTimeInMillis() - Long.parseLong(date);
                }

                long totalHours = 0;
                if(driverLog.getTotal() != null){
                    totalHours = Long.parseLong(driverLog.getTotal());
                }

                // A negative span, such as a mark later than the cut-off time, is logged to
                // Crashlytics and the method returns without saving.
                if(total < 0){
                    Crashlytics.log(String.valueOf(total) + " - " + String.valueOf(totalHours) + " - " + String.valueOf(new Date().getTime()));
                    return;
                }

                driverLog.setTotal(String.valueOf(totalHours + total));

                saveDriverLog(driverLog);
            }
        }

        getApp().getSession().saveLogDriver(driverLog);

    }

    /**
     * Uploads only when the log's day is not today and a total exists. After a successful save,
     * the total and the race counts restart at 0 and the log's day becomes today. If the save
     * fails, they all stay as they were, so a later call tries again.
     */
    private void saveDriverLog(final LogDriver driverLog) {
        if(!isSameDay(driverLog)){
            if(driverLog != null && driverLog.getTotal() != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(AppConstants.races, driverLog.getRaces());
                    jsonObject.put(AppConstants.acceptedRaces, driverLog.getRacesAccepted());

                    ParseObject driverobject = ParseObject.create(AppConstants.driverLogTag);
                    // The record is limited to the current user, and it is dated by the log's day
                    // rather than by the upload time.
                    driverobject.setACL(new ParseACL(ParseUser.getCurrentUser()));
                    driverobject.put(AppConstants.totalDayTime, Long.parseLong(driverLog.getTotal()));
                    driverobject.put(AppConstants.raceCount, jsonObject);
                    driverobject.put(AppConstants.taxistaField, app.getTaxista());
                    driverobject.put(AppConstants.date, new Date(Long.parseLong(driverLog.getData())));
                    driverobject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e == null){
                                driverLog.setTotal("0");
                                driverLog.races = 0;
                                driverLog.racesAccepted = 0;
                                driverLog.setData(String.valueOf(new Date().getTime()));
                                getApp().getSession().saveLogDriver(driverLog);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares calendar days in the default time zone by formatting both instants as dd/MM/yyyy,
     * so 23:59 and 00:01 of the next day differ. The log's day must be a numeric millisecond
     * string, as every log built here is.
     */
    private boolean isSameDay(LogDriver driverLog){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String dateStart = sdf.format(new Date(Long.parseLong(driverLog.getData())));
        String dateEnd = sdf.format(new Date());

        return dateStart.equalsIgnoreCase(dateEnd);
    }

    /**
     * Reads this driver's newest race. A race still in progress (accepted, waiting for the passenger
     * or in progress) is stored and reopened, and this screen closes. A finished race is pinned
     * locally and shown in the last race dialog.
     */
    private void loadLastRace() {
        //Descobre a última corrida do taxista
        ParseQuery<ParseObject> lastRace = ParseQuery.getQuery(AppConstants.raceClassName);
        // The driver is matched by a pointer built from the session driver id, and only the newest
        // race by creation time comes back.
        lastRace.whereEqualTo(AppConstants.taxistaField2, ParseObject.createWithoutData(AppConstants.taxistaLabel, app.getSession().getDriverId()));
        lastRace.setLimit(1);
        lastRace.orderByDescending("createdAt");
        lastRace.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                if(e == null){
                    if(objects.size() > 0){
                        final ParseObject race = objects.get(0);

                        final ParseObject status = race.getParseObject(AppConstants.status);

                        if(status != null){
                            final String id = status.getObjectId();

                            if(id != null){
                                if(id.equalsIgnoreCase(RideStatuses.ACCEPTED_ID) || id.equalsIgnoreCase(RideStatuses.WAITING_PASSENGER_ID) || id.equalsIgnoreCase(RideStatuses.IN_PROGRESS_ID)){
                                    // The status is also stored under the race id, the entry
                                    // onCreate reads to choose between the finishing screen and
                                    // the race map.
                                    getApp().getSession().setLastRaceId(race.getObjectId());
                                    getApp().getSession().putSetting(race.getObjectId(), id);

                                    Intent raceIntent = new Intent(RadarActivity.this, MapRaceActivity.class);

                                    startActivity(raceIntent);
                                    finish();
                                }else if(id.equalsIgnoreCase(RideStatuses.FINISHED_ID)){
                                    // Pinned under the newLastRace label; saveLastRace runs in the
                                    // callback whether or not the pin succeeded.
                                    race.pinInBackground(AppConstants.newLastRace, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            app.getSession().setHasNewLastRace(false);
                                            saveLastRace(race);
                                        }
                                    });
                                }
                            }
                        }
                    }

                }

                // Runs for every query outcome, errors included.
                if(getApp().getAppHelper().isTaximeterAvailable()){
                    taximetroButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds a top-aligned, full-width dialog without a title on each tap. Without a loaded last
     * race it shows the empty view; otherwise it fills the address, date and price from the fields
     * saveLastRace set and lets the driver open the race history screen with that id.
     */
    private FloatingActionButton.OnClickListener lastRaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.logEvent("open_last_race", RadarActivity.this);

            View lastRaceView = View.inflate(RadarActivity.this, R.layout.dialog_last_race, null);

            final Dialog dialog = new Dialog(RadarActivity.this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(lastRaceView);
            dialog.getWindow().getAttributes().gravity = Gravity.TOP;
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            TextView lastRaceAddress = dialog.findViewById(R.id.lastRaceAdress);
            TextView dateTimeLastRace = dialog.findViewById(R.id.dateTimeLastRace);
            TextView priceLastRace = dialog.findViewById(R.id.priceLastRace);

            dialog.findViewById(R.id.close_last_race).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            if(lastRaceId == null || lastRaceId.equals("")){
                dialog.findViewById(R.id.viewLastRace).setVisibility(View.GONE);
                dialog.findViewById(R.id.lastRaceEmpty).setVisibility(View.VISIBLE);
            }else{
                dialog.findViewById(R.id.viewLastRace).setVisibility(View.VISIBLE);
                lastRaceAddress.setText(RadarActivity.this.lastRaceAddress);
                dateTimeLastRace.setText(RadarActivity.this.lastRaceDateTime);
                priceLastRace.setText(RadarActivity.this.lastRacePrice);

                dialog.findViewById(R.id.openLastace).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.logSelectContent(analytics, R.id.openLastace, "last_race_view");

                        Intent lastRaceIntent = new Intent(RadarActivity.this, SingleRaceHistoric.class);
                        lastRaceIntent.putExtra(AppConstants.raceIdValue, lastRaceId);
                        RadarActivity.this.startActivity(lastRaceIntent);
                    }
                });
            }

            // A transparent window background leaves only the inflated layout visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();
        }
    };


    /**
     * Copies display values out of a finished race. The price keeps its previous value when the
     * race has no total. The id is set last, and the dialog uses it to choose between the empty
     * and filled views.
     */
    private void saveLastRace(ParseObject lastRace){

        lastRaceAddress = lastRace.getString(AppConstants.origin);
        lastRaceDateTime = dateFormat.format(lastRace.getCreatedAt());

        if(lastRace.getNumber(AppConstants.total) != null){
            lastRacePrice = currencyFormat.format(lastRace.getNumber(AppConstants.total).doubleValue());
        }

        lastRace.pinInBackground();
        lastRaceId = lastRace.getObjectId();
    }

    /**
     * Decides whether now falls inside the night window and stores the result as night mode. A
     * stored window is reused; without one, a default from startHour today to endHour tomorrow is
     * built and stored. Inside the window it is kept; outside it is cleared to -1 so the next call
     * builds a fresh default. Example: with no stored window, 23:00 falls in 19:00–05:00, night
     * mode turns on and the window stays; 18:00 turns it off and clears the window.
     */
    private void updateAvailabilitySchedule() {
        getApp().getSession().isNightMode();

        Date now = new Date();

        Calendar calendarInit = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();

        Long[] initEndTime = getApp().getSession().getNightModeWindow();

        // -1 in either slot means no window is stored.
        if(initEndTime[0] != -1 && initEndTime[1] != -1){

            Date date = new Date();

            date.setTime(initEndTime[0]);
            calendarInit.setTime(date);

            date.setTime(initEndTime[1]);
            calendarEnd.setTime(date);
        }else{

            calendarInit.set(Calendar.HOUR_OF_DAY, startHour);
            calendarInit.set(Calendar.MINUTE, 0);
            calendarInit.set(Calendar.SECOND, 0);

            calendarEnd.set(Calendar.HOUR_OF_DAY, endHour);
            calendarEnd.set(Calendar.MINUTE, 0);
            calendarEnd.set(Calendar.SECOND, 0);
            calendarEnd.add(Calendar.DATE, 1);

            initEndTime[0] = calendarInit.getTimeInMillis();
            initEndTime[1] = calendarEnd.getTimeInMillis();

            getApp().getSession().saveNightModeWindow(initEndTime);
        }

        boolean available = false;

        if(now.after(calendarInit.getTime()) && now.before(calendarEnd.getTime())){

            // setupMap runs on both branches and restyles the map.
            setupMap();

            available = true;
        }else{

            setupMap();

            initEndTime[0] = -1L;
            initEndTime[1] = -1L;

            getApp().getSession().saveNightModeWindow(initEndTime);
        }

        getApp().getSession().setNightMode(available);
    }

    /**
     * Muda o status (disponível ou não disponível) do taxista e muda as cores do aplicativo conforme o status.
     *
     * @param available Se <i>true</i>, o status do taxista muda para online (disponível). Se <i>false</i>, o status do taxista muda para offline (indisponível).
     */

    // Altera status no Parse

    public void setAvailability(boolean available) {

        // The waiting box stays up until the save callback hides it.
        showLoadingBox(available);

        // Carrega objetos do tipo DriverStatus
        ParseObject status;
        if (available) {
            status = DriverStatuses.getAvailableStatus();

        } else {
            status = DriverStatuses.getBusyStatus();
        }
        // The driver record from the app is changed in place: the free flag and the status pointer
        // are both set before a single background save.
        final ParseObject driverRecord = app.getTaxista();
        // Altera status de disponibilidade no banco Parse
        driverRecord.put(AppConstants.free, available);
        // Altera o status atual do taxista (Disponível, indisponível,
        // ocupado)
        driverRecord.put(AppConstants.driverStatus, status);

        // Copied to a final local so the save callback can store its id.
        final ParseObject finalStatus = status;

        driverRecord.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On success, the record is fetched only if its data is not already available, and
                // the free flag read back decides the colors, the location service and the online
                // state. The status id is stored on both branches.
                if (e == null) {

                    // Faz um GET na disponibilidade do taxista
                    try {
                        // Guarda o taxista em uma variável
                        ParseObject driver = driverRecord.fetchIfNeeded();
                        // Se o status dele estiver marcado como disponivel
                        if (driver.getBoolean(AppConstants.free)) {
                            setFree();
                            app.getSession().setStatusDriverId(finalStatus.getObjectId());
                            app.setOnlineState(true);
                        } else {
                            setOccupied();
                            app.getSession().setStatusDriverId(finalStatus.getObjectId());
                            app.setOnlineState(false);
                        }
                        updateStatusBar();
                    } catch (ParseException e1) {
                        // A fetch failure is only printed; the colors stay as they were, but the
                        // switch and waiting box are still restored below.
                        e1.printStackTrace();
                    }

                } else {
                    // Mensagem de problema ao mudar status com banco Parse
                    AppUtils.showMessage(RadarActivity.this, getString(R.string.problema_alterar_status), ContextCompat.getColor(getBaseContext(), R.color.holo_red_dark), ContextCompat.getColor(getBaseContext(), R.color.black));
                }
                // Reached after success, after a save failure and after a fetch failure, so the
                // switch is enabled again and the waiting box hidden on each.
                statusSwitch.setEnabled(true);
                hideLoadingBox();

            }
        });

    }

    /**
     * On KitKat and later only high-accuracy mode counts; battery-saving mode, device-only mode or
     * a missing setting return false. Older versions count any allowed provider.
     */
    private Boolean isLocationEnabled(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            try {
                int locationMode = android.provider.Settings.Secure.getInt(this.getBaseContext().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
                if (locationMode == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
                    return false;
                }else if (locationMode != android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    return false;
                }else {
                    return true;
                }
            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        }else{
            String locationProviders = android.provider.Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

        return false;
    }

    /**
     * Zooms to 15 and returns false, so the map also runs its default my-location behavior.
     */
    private GoogleMap.OnMyLocationButtonClickListener myLocationButtonListener = new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {
            if(map != null){
                map.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
            }
            return false;
        }
    };

    /**
     * The toast check reads the stored status before the new one is stored; setAvailability then
     * updates the system bar color from the stored status.
     */
    public void setOccupied() {
        statusBar.setBackgroundColor(getResources().getColor(R.color.status_indisponivel)); // Cor de fundo da barra indisponível
        availableText.setText(getString(R.string.status_ocupado)); // Muda o status escrito
        availableText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.texto_avaliable_disabled)); // Muda a cor do status

        // Location updates stop while the driver is unavailable.
        app.stopLocationService();
        if (app.getSession().isStatusDriver()) {
            AppUtils.showMessage(this, getString(R.string.status_msg_ocupado), ContextCompat.getColor(getBaseContext(), R.color.status_indisponivel), ContextCompat.getColor(getBaseContext(), R.color.white));
        }
    }

    /**
     * Configura todas as cores e mensagens para o status "disponível".
     */

    public void setFree() {

        statusBar.setBackgroundColor(getResources().getColor(R.color.status_bar_enabled)); // Cor de fundo da barra disponível
        availableText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.texto_avaliable_enabled));
        availableText.setText(getString(R.string.status_livre)); // Muda o status escrito

        // The location service starts only if it is not already running, so going free twice does
        // not start it again.
        if (!app.isLocationServiceRunning()) {
            app.startLocationService();
        }

        if (!app.getSession().isStatusDriver()) {
            AppUtils.showMessage(this, getString(R.string.status_msg_livre), ContextCompat.getColor(getBaseContext(), R.color.secondary_color), ContextCompat.getColor(getBaseContext(), R.color.primary_color));
        }
    }

    /**
     * Atualiza a cor da barra de status para a cor correspondente do status (disponível ou indisponível).
     */

    private void updateStatusBar() {
        // Colors the system status bar from the stored driver status; before Lollipop there is no
        // status bar color to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (app.getSession().isStatusDriver()) {
                window.setStatusBarColor(ContextCompat.getColor(getBaseContext(), R.color.status_bar_enabled));
            } else {
                window.setStatusBarColor(ContextCompat.getColor(getBaseContext(), R.color.black));
            }
        }
    }

    /**
     * Confere se a versão instalada do aplicativo é anterior à versão atual configurada. Se for, dá a opção de atualizar e, conforme a configuração, a de lembrar depois.
     */

    private void checkAppUpdate() {

        // Skipped while the activity is finishing, when a dialog could not be shown.
        if (!isFinishing()) {

            int verAtual = 0, verLocal = 0;
            // A missing remote version stays 0, which no installed version is below, so the dialog
            // does not appear and the stored status is reset to "off". Example: remote "42" with
            // installed 40 shows the dialog; installed 42 stores "off".
            if (app.getSession().getVersionCode() != null) {
                verAtual = Integer.parseInt(app.getSession().getVersionCode());
            }
            updateStatus = getApp().getSession().getForceUpdate();

            // A dialog from an earlier call is dismissed first, so repeated calls from onResume
            // and the broadcast do not stack.
            if (updateDialog != null) {
                updateDialog.dismiss();
            }

            // Verifica a versão do app neste aparelho
            PackageInfo pi = null;
            try {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (pi != null) {
                verLocal = pi.versionCode;
            }

            if (pi != null && verLocal < verAtual) {

                final String appPackageName = pi.packageName;

                if (updateStatus != null) {
                    if (!updateStatus.equalsIgnoreCase("off")) {
                        updateDialog = new AlertDialog.Builder(this).create();
                        updateDialog.setTitle(getString(R.string.titulo_atualizar));
                        updateDialog.setMessage(getString(R.string.body_update));
                        // Not cancelable, so back presses and outside taps do not close it; only
                        // the "reminder" status adds a button that does.
                        updateDialog.setCancelable(false);
                        updateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.atualiza_agora),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The store app is tried first through its own URI
                                            // scheme; if no app handles it, the store's web page
                                            // opens instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }

                                });
                        if (updateStatus.equals("reminder")) {
                            updateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.lembrar_depois),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                        updateDialog.show();
                    }

                }
            } else {
                // An up-to-date install, or one whose package info could not be read, resets the
                // stored status to "off".
                app.getSession().setForceUpdate("off");
            }
        }
    }

    /**
     * Mostra a tela "aguarde enquanto ficamos online/offline".
     *
     * @param status <i>true</i> mostra a mensagem "Aguarde ficando online...". <i>false</i> mostra a mensagem "Aguarde ficando offline...".
     */

    private void showLoadingBox(boolean status) {
        if (status) {
            ((TextView) waitingBox.findViewById(R.id.textStatus))
                    .setText(getString(R.string.aguarde_ficando_online));
        } else {
            ((TextView) waitingBox.findViewById(R.id.textStatus))
                    .setText(getString(R.string.aguarde_ficando_offline));
        }
        waitingBox.setVisibility(View.VISIBLE);
    }

    /**
     * Tira a mensagem "aguarde ficando online/offline" da tela.
     */

    private void hideLoadingBox() {
        waitingBox.setVisibility(View.GONE);
    }

    /**
     * Define a função do botão de voltar do celular do taxista. Se pressionar, pergunta se quer fechar o aplicativo. Se clicar sim, fica indisponível e fecha a activity. Se clicar não, nada muda.
     */

    @Override
    public void onBackPressed() {

        AlertDialog sairDialog = new AlertDialog.Builder(this).create();
        sairDialog.setTitle(getResources().getString(R.string.title_close_app));
        sairDialog.setMessage(getResources().getString(R.string.msg_close_app));
        sairDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Turning the switch off here does fire statusCheckedListener when it was
                        // on, so setAvailability(false) can run from both places;
                        // super.onBackPressed then closes the activity without waiting for the
                        // save.
                        statusSwitch.setChecked(false);
                        setAvailability(false);

                        RadarActivity.super.onBackPressed();
                    }
                });
        sairDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Não",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        sairDialog.show();

    }

    private void stopBubble(){
        stopService(new Intent(this, BubbleService.class));
    }

    /**
     * Starts the floating bubble service only when the session enables it. On Android 6.0 and
     * later it also needs the draw-over-apps permission and is skipped silently without it.
     */
    private void startBubble(){
        if(app.getSession().isBubbleButtonEnabled()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(Settings.canDrawOverlays(this)){
                    startService(new Intent(this, BubbleService.class));
                }
            }else{
                startService(new Intent(this, BubbleService.class));
            }
        }
    }

    @Override
    protected void onDestroy() {

        // The try blocks matter because onCreate can return before either receiver is registered,
        // and unregistering one that was never registered throws; that exception is swallowed
        // here.
        if (statusReceiver != null) {

            try {
                unregisterReceiver(statusReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
                statusReceiver = null;
            } catch (Exception ignored) {

            }

        }

        if(providersReceiver != null){
            try {
                unregisterReceiver(providersReceiver);
                providersReceiver = null;
            }catch (Exception ignored){

            }
        }

        // The timer and the bubble are stopped whether or not onCreate ran to the end.
        stopAdTimer();
        stopBubble();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {

        // The ad rotation timer stops while the screen is paused.
        stopAdTimer();

        super.onPause();
    }

    /**
     * Sends queued race pushes only when the session holds at least one.
     */
    private void syncPendingData(){
        List<LogRacePush> idRidePending = app.getSession().getAllRacePushes();

        if(idRidePending != null && idRidePending.size() > 0){
            AppUtils.sendPendingRacePushes(app.getSession());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map is stored first so setupMap can use it now or later, after a permission grant.
        map = googleMap;

        if(checkPermissions()){
            setupMap();
        }

    }

    /**
     * Can run more than once: on map ready, after the permission grant, and on every schedule
     * check. Without the location permission it does nothing, as on map ready.
     */
    public void setupMap(){

        if(map != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

            locationClient = LocationServices.getFusedLocationProviderClient(this);
            LatLng startLatLng = app.getSession().getLocation();

            // The style follows the stored night-mode flag.
            if(getApp().getSession().isNightMode()){
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.night_style_maps));
            }else{
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_maps));
            }

            map.setMyLocationEnabled(true);

            map.setOnMyLocationButtonClickListener(myLocationButtonListener);
            // The map cannot zoom out below level 13.
            map.setMinZoomPreference(13.0f);

            moveMyLocationButton();

            loadHeatPoints();

            // A stored location with 0 latitude or 0 longitude counts as unset. The last known
            // location from the fused client then recenters the map if it arrives.
            if(startLatLng != null && startLatLng.latitude != 0 && startLatLng.longitude != 0){
                moveCamera(startLatLng);
            }

            centerOnCurrentLocation();
        }

    }

    public void moveCamera(LatLng latLng){
        if(map != null){
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
        }
    }

    /**
     * If the view with that id uses RelativeLayout params, it is resized to 45 dp square, anchored
     * to the parent's bottom instead of its top and lifted 200 dp. In any other case it is left
     * untouched.
     */
    public void moveMyLocationButton(){
        View mapView = findViewById(Integer.parseInt("2"));

        if (mapView != null && mapView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

            int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45.0f, getResources().getDisplayMetrics());

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.width = buttonSize;
            rlp.height = buttonSize;
            rlp.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200.0f, getResources().getDisplayMetrics()));
        }
    }

    /**
     * Uses the client created in setupMap; the listener is tied to this activity, and a null last
     * location leaves the camera as it is.
     */
    private void centerOnCurrentLocation(){

        if(locationClient != null){
            locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if(location != null){
                        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                }
            });
        }
    }

    private void showHeatMap(){
        if(map != null && heatPoints != null && heatPoints.size() > 0){

            //Gradiente usado para gerar o heatmap no mapa
            int[] colors = {
                    Color.rgb(102, 225, 0), // green
                    Color.rgb(153, 255, 51),
                    Color.rgb(255, 255, 0),
                    Color.rgb(255, 153, 51),
                    Color.rgb(255, 0, 0) // red
            };

            //Possíveis pontos do gradiente
            float[] startPoints = {
                    0.2f, 0.4f, 0.6f, 0.8f, 1.0f
            };

            // Five colors from green to red, starting at 0.2, 0.4, 0.6, 0.8 and 1.0 of the
            // intensity range.
            Gradient gradient = new Gradient(colors, startPoints);

            // Cria o provedor de tiles do heatmap com os pontos de chamadas
            HeatmapTileProvider provider = new HeatmapTileProvider.Builder()
                    .data(heatPoints)
                    .gradient(gradient)
                    .build();

            TileOverlay tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));

            // Opacity and radius change after the overlay exists, so the tile cache is cleared to
            // redraw the tiles with them.
            provider.setOpacity(0.5);
            provider.setRadius(50);

            tileOverlay.clearTileCache();

        }

    }

    private void loadHeatPoints() {

        AppUtils.logSelectContent(analytics, mapFragment.getId(), "getting_race_points");

        // Calls the cloud function with no parameters; both done overloads hand their result to
        // handleHeatPoints.
        ParseCloud.callFunctionInBackground("getCallPoints", new HashMap(), new FunctionCallback() {
            @Override
            public void done(Object object, ParseException e) {

                handleHeatPoints((ArrayList) object, e);

            }

            @Override
            public void done(Object object, Throwable throwable) {
                handleHeatPoints((ArrayList) object, (ParseException) throwable);
            }

            // Rebuilds the point list from a list of maps, keeping entries that have both lat and
            // lng keys where neither value is an Integer, since an Integer would fail the cast to
            // double. Example: lat -23.5 with lng -46.6 is kept; lat -23 with lng -46.6 is
            // skipped. An error or null result leaves the old list.
            public void handleHeatPoints(ArrayList result, ParseException ex){

                if(ex == null){
                    if(result != null){

                        heatPoints = new ArrayList<>();

                        for(int i = 0; i < result.size(); i++){

                            HashMap<String, Object> map = (HashMap<String, Object>) result.get(i);

                            if(map.containsKey("lat") && map.containsKey("lng")){

                                if(!(map.get("lat") instanceof Integer) && !(map.get("lng") instanceof Integer)){
                                    heatPoints.add(new LatLng((double) map.get("lat"), (double) map.get("lng")));
                                }
                            }
                        }

                        // showHeatMap does nothing for an empty list.
                        showHeatMap();

                    }
                }

            }

        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Heat points and ads are kept so a recreated activity can show them without a new query.
        outState.putParcelableArrayList("heatList", heatPoints);
        outState.putParcelableArrayList("ads", ads);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Runs after onCreate; a restored non-empty ad list is shown again at once.
        heatPoints = savedInstanceState.getParcelableArrayList("heatList");

        ads = savedInstanceState.getParcelableArrayList("ads");

        if(ads != null && ads.size() > 0){
            showAd(ads);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives MasterActivity the home button id for this screen.
     */
    @Override
    public int getCurrentNavId() {
        return R.id.btHome;
    }

    /**
     * Registered in onCreate for location provider changes; each change re-runs checkPermissions,
     * which updates the location error views.
     */
    public class ProvidersChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action != null && action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)){
                checkPermissions();
            }

        }
    }
}
