package com.quaderio.ui.taximeter;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.db.dao.TrackDao;
import com.quaderio.db.tracking.TrackPoint;
import com.quaderio.services.LocationService;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.RideStatuses;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taximeter for a street ride (offline race). LocationService records the track while the session
 * holds the offline race; this screen shows distance, time and fare, and on finish saves a
 * CorridaOffline for the driver.
 */
public class TaximetroActivity extends MasterActivity {

    private TextView distanceText, timeText, priceText;
    private Button finishButton;
    private NumberFormat currencyFormat;
    private ProgressDialog savingDialog;

    private LocationService locationService;
    private ParseObject priceSettings;
    private Handler handler;
    private boolean bound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationService = ((LocationService.LocationBinder) service).getService();
            updateMeter();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    // Refreshes the meter every second while the screen is open.
    private Runnable meterTask = new Runnable() {
        @Override
        public void run() {
            updateMeter();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taximetro);

        // Prices are always shown in Brazilian reais, as on the fares screen.
        currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

        distanceText = findViewById(R.id.taximeterDistance);
        timeText = findViewById(R.id.taximeterTime);
        priceText = findViewById(R.id.taximeterPrice);
        finishButton = findViewById(R.id.btFinalizar);

        // The flag is set before the service starts, because the service reads it when created.
        // While it is set, RadarActivity reopens this screen.
        app.getSession().setRaceOffline(true);
        // The offline race becomes the current race, with a status that LocationService records in
        // track1 without looking the race up on the server.
        app.getSession().setLastRaceId(AppConstants.offlineRace);
        app.getSession().setRaceStatus(RideStatuses.ACCEPTED_ID);
        app.startOfflineRaceService();
        bound = bindService(new Intent(this, LocationService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        loadPriceSettings();

        finishButton.setOnClickListener(finishClickListener);

        handler = new Handler();
        handler.post(meterTask);
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }

    /**
     * The city's price settings, else the default ones (padrao), as TarifasActivity reads them.
     */
    private void loadPriceSettings() {
        if (app.getSession().getCityId() != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Cidade");
            query.include(AppConstants.priceSettings);
            query.getInBackground(app.getSession().getCityId(), new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null && object.getParseObject(AppConstants.priceSettings) != null) {
                        priceSettings = object.getParseObject(AppConstants.priceSettings);
                        updateMeter();
                    } else {
                        loadDefaultPriceSettings();
                    }
                }
            });
        } else {
            loadDefaultPriceSettings();
        }
    }

    private void loadDefaultPriceSettings() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ConfiguracoesPreco");
        query.whereEqualTo("padrao", true);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {
                    priceSettings = object;
                    updateMeter();
                }
            }
        });
    }

    private void updateMeter() {
        if (locationService == null) return;

        // Null until the first track point is stored.
        HashMap<String, Object> tripData = locationService.buildTripData(false, this);
        if (tripData == null) return;

        double distance = (double) tripData.get(AppConstants.distanceTravel);
        long time = (long) tripData.get(AppConstants.timeTravel);

        distanceText.setText(String.format(Locale.getDefault(), "%.2f km", distance / 1000));
        timeText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", time / 3600000, time / 60000 % 60, time / 1000 % 60));

        if (priceSettings != null) {
            priceText.setText(currencyFormat.format(calculateFare(distance, time)));
        }
    }

    /**
     * Flag fee plus the price per km and, when the minutes are enabled, per minute, never below
     * the minimum fare; a flat rate is the minimum fare. With flags enabled, flag 1 runs from its
     * hour until flag 2's hour and flag 2 the rest of the day. Rounded to cents.
     */
    private double calculateFare(double distance, long time) {
        boolean secondFlag = false;
        if (priceSettings.getBoolean(AppConstants.enableFlags)) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int flag1Hour = priceSettings.getNumber(AppConstants.flag1Time).intValue();
            int flag2Hour = priceSettings.getNumber(AppConstants.flag2Time).intValue();
            secondFlag = flag1Hour <= flag2Hour ? (hour < flag1Hour || hour >= flag2Hour) : (hour < flag1Hour && hour >= flag2Hour);
        }

        double minimum = priceSettings.getNumber(secondFlag ? AppConstants.minimumFare2 : AppConstants.minimumFare).doubleValue();
        if (priceSettings.getBoolean(AppConstants.fixedFare)) return minimum;

        double fare = priceSettings.getNumber(secondFlag ? AppConstants.flagFee2 : AppConstants.flagFee).doubleValue()
                + distance / 1000 * priceSettings.getNumber(secondFlag ? AppConstants.flag2 : AppConstants.flag1).doubleValue();

        if (priceSettings.has(AppConstants.flagMinutes)) {
            JSONObject minutesObj = priceSettings.getJSONObject(AppConstants.flagMinutes);
            try {
                if (minutesObj.getString("minutos_ativado").equalsIgnoreCase("1") || minutesObj.getString("minutos_ativado").equalsIgnoreCase("true")) {
                    fare += time / 60000.0 * Double.parseDouble(minutesObj.getString(secondFlag ? "minutos_bandeira_2" : "minutos_bandeira_1"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return Math.round(Math.max(fare, minimum) * 100) / 100.0;
    }

    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing to charge before the service is bound and the fares have loaded.
            if (locationService == null || priceSettings == null) return;

            HashMap<String, Object> tripData = locationService.buildTripData(false, TaximetroActivity.this);
            double distance = tripData != null ? (double) tripData.get(AppConstants.distanceTravel) : 0;
            long time = tripData != null ? (long) tripData.get(AppConstants.timeTravel) : 0;

            final TrackDao trackDao = AppRoomDatabase.getInstance(TaximetroActivity.this).trackDao();

            ParseObject race = new ParseObject(AppConstants.offlineRaceClass);
            race.put(AppConstants.taxistaField2, app.getTaxista());
            race.put(AppConstants.total, calculateFare(distance, time));
            putAddress(race, AppConstants.origin, trackDao.getFirst());
            putAddress(race, AppConstants.destinationKey, trackDao.getLast());

            savingDialog = ProgressDialog.show(TaximetroActivity.this, getString(R.string.wait),
                    getString(R.string.saving_info), true, false);

            race.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    savingDialog.dismiss();

                    if (e == null) {
                        trackDao.deleteAll();
                        app.getSession().setRaceOffline(false);

                        // Unbound first: a bound service outlives stopService.
                        handler.removeCallbacks(meterTask);
                        unbindService(serviceConnection);
                        bound = false;
                        app.stopLocationService();

                        Intent intent = new Intent(TaximetroActivity.this, RadarActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(TaximetroActivity.this, getString(R.string.error_end_race), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * The point's address, or its coordinates when none is found.
     */
    private void putAddress(ParseObject race, String key, TrackPoint point) {
        if (point == null) return;

        Address address = AppUtils.getAddress(this, new LatLng(point.latitude, point.longitude));
        race.put(key, address != null ? AppUtils.formatAddress(address) : point.latitude + ", " + point.longitude);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(meterTask);
        if (bound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
}
