package com.quaderio.ui.race;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.ServiceListenerChat;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.services.LocationService;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.RideStatuses;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import org.json.JSONArray;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * The race in progress: the session's last race id names it. The driver moves it from accepted to
 * arrived to passenger on board and then to FinalizarCorrida, or cancels it. While open it keeps
 * the real-time tracking and the chat listener running and hosts a second offer.
 */
public class MapRaceActivity extends MasterActivity implements AcceptRaceFragment.OnFragmentInteractionListener, OnMapReadyCallback {

    private static String TAG = "MapRaceActivity";

    /**
     * True from onCreate to onDestroy. FBPushService sends a cancellation broadcast while it is
     * set and starts this screen otherwise.
     */
    public static boolean raceActivityOpen = false;

    private String raceId;
    private String statusId;
    private ParseObject race;
    private GoogleMap map;

    private TextView passengerView, addressView, distanceView, timeView;
    private Button statusButton, chatButton, cancelButton;
    private View secondRaceView;
    private ProgressDialog savingDialog;

    private String passengerName, passengerPhone, photoUrl;
    private boolean hiddenNumber;

    private LocationService locationService;
    private boolean locationBound = false;

    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationService = ((LocationService.LocationBinder) service).getService();
            showTripData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    /**
     * Registered from onCreate to onDestroy, so only an open screen gets these broadcasts.
     */
    private BroadcastReceiver raceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals("cancelamentRace")) {
                if ("sim".equals(intent.getStringExtra("cancelamento"))) {
                    onPassengerCancelled();
                }
            } else if (action.equals(AppConstants.hasNewProgramedRace)) {
                showSecondRace(intent.getStringExtra(AppConstants.currentRaceId));
            } else if (action.equals(AppConstants.secondRaceDismissView)) {
                dismissSecondRace();
                // The accepted race is queued: the driver is told where it starts, how it is paid and its price.
                if (intent.getBooleanExtra("isRaceAccept", false)) {
                    String price = intent.hasExtra("price") ? "\n" + intent.getStringExtra("price") : "";
                    Toast.makeText(MapRaceActivity.this, getString(R.string.programed_race_title) + "\n" + intent.getStringExtra("address")
                            + "\n" + intent.getStringExtra("methodPayment") + price, Toast.LENGTH_LONG).show();
                }
            } else if (action.equals(AppConstants.programedRaceCanceled)) {
                // The queued race was already accepted, so only the session holds it.
                getApp().getSession().setSecondProgramedRace(false);
                getApp().getSession().setProgramedRaceId("");
                Toast.makeText(MapRaceActivity.this, getString(R.string.race_canceled), Toast.LENGTH_LONG).show();
            } else if (action.equals(AppConstants.locationChanged)) {
                showTripData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.activity_map_race);
        raceActivityOpen = true;

        passengerView = (TextView) findViewById(R.id.textPassageiro);
        addressView = (TextView) findViewById(R.id.textEndereco);
        distanceView = (TextView) findViewById(R.id.textDistancia);
        timeView = (TextView) findViewById(R.id.textTempo);
        statusButton = (Button) findViewById(R.id.btStatusCorrida);
        chatButton = (Button) findViewById(R.id.btChat);
        cancelButton = (Button) findViewById(R.id.btCancelarCorrida);
        secondRaceView = findViewById(R.id.frameSegundaCorrida);

        statusButton.setOnClickListener(statusClickListener);
        chatButton.setOnClickListener(chatClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // hideChat and hideCancelDriver settings
        if (getApp().getAppHelper().isChatHidden()) {
            chatButton.setVisibility(View.GONE);
        }
        if (getApp().getAppHelper().isCancelDriverHidden()) {
            cancelButton.setVisibility(View.GONE);
        }

        // The accept hands the race over as an extra; every other start finds it in the session.
        if (getIntent().hasExtra(AppConstants.raceObjectId)) {
            getApp().getSession().setLastRaceId(getIntent().getStringExtra(AppConstants.raceObjectId));
        }
        raceId = getApp().getSession().getLastRaceId();
        // The driver is in this race while the screen is open: LocationService tracks it,
        // FBPushService takes its cancellation and RaceNotifier opens no new offer over it.
        getApp().getSession().setInRace(true);
        statusId = getApp().getSession().getSetting(raceId);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cancelamentRace");
        intentFilter.addAction(AppConstants.hasNewProgramedRace);
        intentFilter.addAction(AppConstants.secondRaceDismissView);
        intentFilter.addAction(AppConstants.programedRaceCanceled);
        intentFilter.addAction(AppConstants.locationChanged);
        registerReceiver(raceReceiver, intentFilter);

        // Started by FBPushService after the passenger cancelled while this screen was closed.
        if (getIntent().getBooleanExtra(AppConstants.extraCancellation, false)) {
            onPassengerCancelled();
            return;
        }

        getApp().startRealTimeService(raceId);
        locationBound = bindService(new Intent(this, LocationService.class), locationConnection, Context.BIND_AUTO_CREATE);

        updateStatusButton();
        loadRace();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapRace)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        showRacePoints();
    }

    /**
     * Marks the pickup point and, with the passenger on board, the destination. Runs once both the
     * map and the race are there.
     */
    private void showRacePoints() {
        if (map == null || race == null) {
            return;
        }
        map.clear();
        ParseGeoPoint origin = race.getParseGeoPoint("origemGeoPoint");
        if (origin != null) {
            map.addMarker(new MarkerOptions().position(new LatLng(origin.getLatitude(), origin.getLongitude())));
        }
        // coordenadasDestino holds [latitude, longitude] pairs; the first is the destination.
        JSONArray destinations = race.getJSONArray(AppConstants.destinationCoordinates);
        JSONArray destination = destinations != null ? destinations.optJSONArray(0) : null;
        if (statusId.equalsIgnoreCase(RideStatuses.IN_PROGRESS_ID) && destination != null) {
            map.addMarker(new MarkerOptions().position(new LatLng(destination.optDouble(0), destination.optDouble(1))));
        }
    }

    /**
     * Reads the race with its passenger. The passenger's data goes to the chat listener, which
     * follows the chat of the same race.
     */
    private void loadRace() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.raceClassName);
        query.include(AppConstants.client);
        query.getInBackground(raceId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {
                    race = object;

                    // A race opened without a stored status (the scheduled second race) takes
                    // the one saved on the race.
                    if (statusId.equals("") && race.getParseObject(AppConstants.status) != null) {
                        statusId = race.getParseObject(AppConstants.status).getObjectId();
                        getApp().getSession().putSetting(raceId, statusId);
                    }

                    fillRaceData();
                    updateStatusButton();
                    showRacePoints();
                    startChatService();
                } else {
                    Log.e(TAG, "race not loaded", e);
                    Toast.makeText(getBaseContext(), getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void fillRaceData() {
        if (race.getString(AppConstants.origin) != null) {
            addressView.setText(race.getString(AppConstants.origin));
        } else {
            addressView.setText(getString(R.string.unnamed_road));
        }

        ParseObject passenger = race.getParseObject(AppConstants.client);
        if (passenger != null) {
            passengerName = passenger.getString(AppConstants.name);
            passengerPhone = passenger.getString(AppConstants.cellphone);
            ParseFile photo = passenger.getParseFile(AppConstants.photo);
            if (photo != null) {
                photoUrl = photo.getUrl();
            }
            if (passengerName != null) {
                passengerView.setText(passengerName);
            }
        }
        // hidePassengerNumber setting
        hiddenNumber = getApp().getAppHelper().isPassengerNumberHidden();
    }

    private void startChatService() {
        startService(putPassengerExtras(new Intent(this, ServiceListenerChat.class)));
    }

    /**
     * The extras ServiceListenerChat and ChatActivity read.
     */
    private Intent putPassengerExtras(Intent intent) {
        intent.putExtra("hiddenNumber", hiddenNumber);
        intent.putExtra("telPassageiro", passengerPhone);
        intent.putExtra("nome", passengerName);
        intent.putExtra("urlPhoto", photoUrl);
        return intent;
    }

    private void updateStatusButton() {
        if (statusId.equalsIgnoreCase(RideStatuses.WAITING_PASSENGER_ID)) {
            statusButton.setText("Iniciar corrida");
        } else if (statusId.equalsIgnoreCase(RideStatuses.IN_PROGRESS_ID)) {
            statusButton.setText("Finalizar corrida");
            // With the passenger on board, the destination saved at the accept takes the pickup's place.
            String destination = getApp().getSession().getRaceDestination(raceId);
            if (destination != null) {
                addressView.setText(destination);
            }
        } else {
            statusButton.setText("Cheguei");
        }
    }

    /**
     * On the way to the passenger the distance and time come from track1 since the accept; with
     * the passenger on board, from track2 since the pickup. Nothing is shown before the first
     * point is stored.
     */
    private void showTripData() {
        if (locationService == null) {
            return;
        }

        HashMap<String, Object> tripData;
        if (statusId.equalsIgnoreCase(RideStatuses.IN_PROGRESS_ID)) {
            tripData = locationService.buildTripSummary(this, false);
        } else {
            tripData = locationService.buildTripData(false, this);
        }

        if (tripData != null) {
            double meters = (Double) tripData.get(AppConstants.distanceTravel);
            long millis = (Long) tripData.get(AppConstants.timeTravel);

            distanceView.setText(new DecimalFormat("#.##").format(meters / 1000) + " km");
            timeView.setText(millis / 60000 + " min");
        }
    }

    private View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (statusId.equalsIgnoreCase(RideStatuses.WAITING_PASSENGER_ID)) {
                saveStatus(RideStatuses.getInProgressStatus());
            } else if (statusId.equalsIgnoreCase(RideStatuses.IN_PROGRESS_ID)) {
                openFinish();
            } else {
                saveStatus(RideStatuses.getWaitingPassengerStatus());
            }
        }
    };

    /**
     * The status is saved on the race first and then in the session, where LocationService reads
     * which track the next points go to.
     */
    private void saveStatus(final ParseObject status) {
        savingDialog = ProgressDialog.show(this, getString(R.string.wait),
                getString(R.string.saving_info), true, false);

        ParseObject raceObject = ParseObject.createWithoutData(AppConstants.raceClassName, raceId);
        raceObject.put(AppConstants.status, status);
        raceObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dismissSavingDialog();
                if (e == null) {
                    statusId = status.getObjectId();
                    getApp().getSession().putSetting(raceId, statusId);
                    updateStatusButton();
                    showRacePoints();
                    showTripData();
                } else {
                    Toast.makeText(MapRaceActivity.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The finished status is stored in the session only, so RadarActivity reopens FinalizarCorrida;
     * FinalizarCorrida saves it on the race together with the total.
     */
    private void openFinish() {
        getApp().getSession().putSetting(raceId, RideStatuses.FINISHED_ID);

        Intent intent = new Intent(this, FinalizarCorrida.class);
        intent.putExtra(AppConstants.raceIdValue, raceId);
        startActivity(intent);
        finish();
    }

    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(putPassengerExtras(new Intent(MapRaceActivity.this, ChatActivity.class)));
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(MapRaceActivity.this)
                    .setTitle(getString(R.string.bt_cancelar))
                    .setMessage("Deseja cancelar esta corrida?")
                    .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelRace();
                        }
                    })
                    .setNegativeButton(getString(R.string.No), null)
                    .show();
        }
    };

    /**
     * The driver cancels: the race gets the cancelled status, and CancelouActivity asks for the
     * reason.
     */
    private void cancelRace() {
        savingDialog = ProgressDialog.show(this, getString(R.string.wait),
                getString(R.string.saving_info), true, false);

        ParseObject raceObject = ParseObject.createWithoutData(AppConstants.raceClassName, raceId);
        raceObject.put(AppConstants.status, RideStatuses.getCanceledByDriverStatus());
        raceObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dismissSavingDialog();
                if (e == null) {
                    getApp().getSession().putSetting(raceId, RideStatuses.CANCELED_BY_DRIVER_ID);
                    endRace();

                    Intent intent = new Intent(MapRaceActivity.this, CancelouActivity.class);
                    intent.putExtra(AppConstants.raceIdValue, raceId);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(MapRaceActivity.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The passenger cancelled (FBPushService has stored the status): tracking and chat stop and the
     * driver is available at once, but he stays in this race until he confirms the notice, so an
     * offer pushed meanwhile shows here; an accepted one is opened by the radar afterwards.
     */
    private void onPassengerCancelled() {
        endRace();
        getApp().getSession().setInRace(true);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.canceled_race_title))
                .setMessage(getString(R.string.canceled_race_body))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getApp().getSession().setInRace(false);
                        Intent intent = new Intent(MapRaceActivity.this, RadarActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Stops the race services and clears the race from the session and the tracking table.
     * onRaceCancelled stops the chat listener, ends the race in the session and makes the driver
     * available.
     */
    private void endRace() {
        getApp().stopLocationService();
        AppRoomDatabase.getInstance(this).trackDao().deleteAll();
        getApp().onRaceCancelled();
    }

    /**
     * A queued offer while in a race, from RaceNotifier. The fragment reads the race id argument.
     */
    private void showSecondRace(String secondRaceId) {
        AcceptRaceFragment fragment = new AcceptRaceFragment();
        Bundle args = new Bundle();
        args.putString(AppConstants.currentRaceId, secondRaceId);
        fragment.setArguments(args);

        secondRaceView.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameSegundaCorrida, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * The fragment has stored an accepted race as the scheduled one; either way it is closed.
     */
    private void dismissSecondRace() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameSegundaCorrida);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        secondRaceView.setVisibility(View.GONE);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void dismissSavingDialog() {
        if (savingDialog != null && savingDialog.isShowing()) {
            savingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        raceActivityOpen = false;
        unregisterReceiver(raceReceiver);
        if (locationBound) {
            unbindService(locationConnection);
        }
        dismissSavingDialog();
        super.onDestroy();
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
