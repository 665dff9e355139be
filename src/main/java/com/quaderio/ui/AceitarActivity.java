/*
 * Shows a new ride offer to the driver with a looping alarm and a countdown, and lets the driver
 * claim it on the Parse server or let it go. onCreate loads the race from the local datastore by
 * the id in the intent, and the load callback fills the views, starts sound and vibration and
 * starts a countdown whose end refuses the offer. Accepting stops the alarm and timer and runs
 * AcceptRaceTask, which claims the race through a shared counter and, on success, opens the ride
 * map. Exits without a claim go through releaseRace and back to the radar screen. The accepted
 * flag, remaining time and race id survive recreation, so a rotated screen resumes the same offer,
 * and an ongoing notification leads back here while paused.
 */
package com.quaderio.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.data.LogDriver;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.services.CloseAppReceiver;
import com.quaderio.ui.creditos.SemCreditos;
import com.quaderio.ui.race.MapRaceActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.DebouncedClickListener;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.PaymentLabels;
import com.quaderio.utils.RideStatuses;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AceitarActivity extends MasterActivity {
    private static String logTag = "AceitarActivity";

    /**
     * Created by startCountdown once the race has loaded; stopCountdown cancels it but keeps the
     * reference.
     */
    private CountDownTimer countDownTimer;
    /**
     * Decides every exit: while false, goToRadar and onDestroy release the race. Only
     * AcceptRaceTask sets it to true, on its background thread after the server save succeeds, and
     * it is saved across recreation.
     */
    private boolean accepted = false;
    private ParseObject race;
    /**
     * Modal, indeterminate dialog shown while the race is read; dismissed by the load callback, by
     * showLoadError or by onDestroy.
     */
    private ProgressDialog loadingDialog;
    private ProgressDialog sendingDialog;
    private Vibrator vibrator;
    private MediaPlayer alertPlayer;
    private Button acceptButton;
    private FloatingActionButton closeButton;
    private TextView addressView;
    private TextView destinationView;
    private TextView distanceView;
    private Double distanceKm;
    private TextView paymentView;

    private Double extraDistance;
    private String raceId = "";

    /**
     * Milliseconds left on the countdown, updated each tick. Zero means no tick has run yet; then
     * nothing is saved and a restored screen gets the full timeout.
     */
    private long remainingMillis = 0;

    private NotificationManager notificationManager;

    private Notification foregroundNotification;

    /**
     * Taken from the race's first coordinate pair by showDestination. They stay null without a
     * destination, and AcceptRaceTask copies them to the driver only when both are set.
     */
    private Double destLatitude, destLongitude;

    private TextView forecastView;

    /**
     * Message for the failure dialog, written by AcceptRaceTask and carried across recreation
     * under the key "message". It keeps its earlier value when a claim fails for a reason with no
     * message of its own.
     */
    private String statusMessage = "";

    private TextView dynamicPriceView;

    /**
     * Accept uses DebouncedClickListener while refuse uses a plain listener; both log an analytics
     * event before acting.
     */
    private View.OnClickListener acceptListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            AppUtils.logEvent("accept_race", AceitarActivity.this);
            onAcceptClicked();
        }
    };

    private View.OnClickListener refuseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.logEvent("refuse_race", AceitarActivity.this);
            refuseRace();
        }
    };
    private String pendingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the session as busy with an offer; releaseRace or acceptRace clear the flag again.
        app.getSession().setAcceptingRace(true);

        Fabric.with(this, new Crashlytics());
        setContentViewWithNavBar(R.layout.aceita_activity);
        AppUtils.logEvent("open_activity", this);

        getApp().onRaceOfferOpened();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears pending notifications, including the one this screen posts while paused, and
        // stops the race search while the offer is on screen.
        notificationManager.cancelAll();
        getApp().setSearchingRaces(false);
        addressView = (TextView) findViewById(R.id.textEndereco);

        distanceView = (TextView) findViewById(R.id.distanciaKm);

        destinationView = (TextView) findViewById(R.id.textDestino);
        forecastView = (TextView) findViewById(R.id.textPrevisao);
        paymentView = (TextView) findViewById(R.id.methodPayment);

        dynamicPriceView = (TextView) findViewById(R.id.textDinamic);

        acceptButton = (Button) findViewById(R.id.btAceitarCorrida);
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setOnClickListener(acceptListener);

        // The close button appears only when the config allows refusing; without it the driver can
        // only accept or wait out the countdown, since back is ignored.
        if (getApp().getAppHelper().isCancelNewRaceShown()) {
            closeButton = (FloatingActionButton) findViewById(R.id.close_aceitar);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(refuseListener);
        }

        if (app.getAppHelper().isPaymentMethodHidden()) {
            paymentView.setVisibility(View.GONE);
        } else {
            paymentView.setVisibility(View.VISIBLE);
        }

        // On a first start the id comes from the intent and the offer is counted; after recreation
        // onRestoreInstanceState reloads instead, so the offer is neither loaded nor counted twice
        // here.
        if (savedInstanceState == null) {
            raceId = getIntent().getStringExtra(AppConstants.currentRaceId);
            loadRace(raceId, false);
            registerRace(false);
        }

    }

    /**
     * Registra estatisticas do painel
     */

    private void registerRace(boolean raceAccept) {
        // Reuses the session's LogDriver or starts one stamped with the current epoch
        // milliseconds, bumps the offered or accepted counter, and saves it back. Called with
        // false once per offer from onCreate and with true from openMapRace.
        LogDriver logDriver = getApp().getSession().getLogDriver();
        if (logDriver == null) {
            String time = String.valueOf((new Date()).getTime());
            logDriver = new LogDriver(LogDriver.class, AppConstants.driverLogTag);
            logDriver.setData(time);
        }
        if (raceAccept) {
            logDriver.addRacesAccepted();
        } else {
            logDriver.addRaces();
        }

        getApp().getSession().saveLogDriver(logDriver);
    }

    /**
     * Carrega a corrida com os dados do passageiro.
     *
     */
    private void loadRace(String raceId, boolean savedInstance) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(this, "Carregando", getResources().getString(R.string.load_info_corrida), true);
        }

        ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery(AppConstants.raceClassName);

        // Reads only this device's local datastore, so the race must already be pinned; an
        // unpinned race ends in showLoadError and a return to the radar.
        innerQuery.fromLocalDatastore();

        innerQuery.getInBackground(raceId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {
                    race = object;

                    dismissLoadingDialog();
                    fillRaceData();
                    // The alarm starts only after a successful load, so a failed load never rings.
                    startAlert();

                    // false means a fresh offer with the full configured timeout; true resumes
                    // with the time saved before recreation.
                    if (!savedInstance) {
                        startCountdown(app.getAppHelper().getTimeoutMs());
                    } else {
                        fillRaceData();
                        // Recreated before the first tick, the offer gets the whole timeout.
                        startCountdown(remainingMillis != 0 ? remainingMillis : app.getAppHelper().getTimeoutMs());
                    }


                } else {

                    // An error or a missing object sends the driver back to the radar, which also
                    // unpins the race and resumes searching.
                    showLoadError();
                }
            }
        });
    }

    private void showLoadError() {
        dismissLoadingDialog();
        Toast.makeText(getBaseContext(), "Desculpe não conseguimos carregar a corrida, verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
        goToRadar();
    }

    public void startAlert() {
        Context context = getBaseContext();

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // 0-> wait in millisencond
        // 1-> vibrate in  x millisencond
        // 2-> wait for x millisencond

        long[] pattern = {0l, 3000l, 1000l};

        // Repeat index 0 loops the whole pattern, 3 s on and 1 s off, until stopAlert cancels it.
        vibrator.vibrate(pattern, 0);

        try {

            String ringtone = app.getSession().getAlertSound();

            // A custom sound plays only when the session names one other than "Default" in any
            // case and alert-sounds holds "<name>.mp3"; e.g. a name "bip" needs
            // alert-sounds/bip.mp3, otherwise the bundled alarm is used.
            if (ringtone != null && !ringtone.equalsIgnoreCase("Default") && AppUtils.contains(getAssets().list("alert-sounds"), ringtone + ".mp3")) {
                AssetFileDescriptor afd = getAssets().openFd("alert-sounds/" + ringtone + ".mp3");
                alertPlayer = new MediaPlayer();
                alertPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                afd.close();
                alertPlayer.prepare();
            } else {

                alertPlayer = MediaPlayer.create(this, R.raw.alerta_nova_corrida);
                alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // Loops until stopAlert. If loading throws, the exception is only printed and the
            // vibration keeps going alone.
            alertPlayer.setLooping(true);
            alertPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopAlert() {
        Log.i(logTag, "Parou alerta");
        // Each part is null-checked and the player is released and cleared, so later calls from
        // refuseRace, onAcceptClicked and onDestroy do nothing more.
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (alertPlayer != null) {
            if (alertPlayer.isPlaying()) {
                alertPlayer.stop();
            }
            alertPlayer.release();
            alertPlayer = null;
        }
    }

    private void stopCountdown() {
        Log.i(logTag, "chamou StopContador");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void releaseRace() {
        // Unpins the local copy, clears the in-race and accepting flags and turns the race search
        // back on; every path that leaves without a claim calls it.
        if (race != null) {
            race.unpinInBackground();
        }

        getApp().getSession().setInRace(false);
        app.getSession().setAcceptingRace(false);
        getApp().setSearchingRaces(true);
    }

    private void goToRadar() {
        // Does nothing after a successful claim, so a late countdown end or error dialog cannot
        // send an accepted driver to the radar. CLEAR_TOP removes screens above an existing radar
        // instance.
        if (!accepted) {
            releaseRace();
            Intent dashboardActivity = new Intent(this, RadarActivity.class);
            dashboardActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboardActivity);
            finish();
        }
    }


    /**
     * Back is ignored so the offer can only end by accepting, refusing or timing out.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {

        Log.i(logTag, "onDestroy");

        // Removes the paused-state notification, which uses the drawable id as its notification
        // id.
        notificationManager.cancel(R.drawable.ic_notification);

        // A configuration change recreates the screen with the same offer, so it is kept.
        if (!accepted && !isChangingConfigurations()) {
            // Also runs when the system destroys the screen for good, so an abandoned offer is
            // still released.
            releaseRace();
        }

        stopAlert();
        stopCountdown();

        dismissLoadingDialog();
        dismissSendingDialog();

        super.onDestroy();
    }

    private void showErrorDialog(String title, String message) {
        // Not cancelable, so Ok is the only way out, and it always leads through refuseRace to the
        // radar.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refuseRace();
                    }
                })
                .show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void dismissSendingDialog() {
        if (sendingDialog != null && sendingDialog.isShowing()) {
            sendingDialog.dismiss();
        }
    }

    private void refuseRace() {
        // Timer and alarm are stopped before leaving so neither outlives the screen.
        stopCountdown();
        stopAlert();
        goToRadar();
    }

    public void openMapRace() {

        // Empties the track table in the Room database so the new ride map starts with no recorded
        // path.
        AppRoomDatabase.getInstance(getBaseContext()).trackDao().deleteAll();
        Intent mapActivity = new Intent(AceitarActivity.this, MapRaceActivity.class);
        mapActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mapActivity.putExtra(AppConstants.raceObjectId, raceId);
        // Counts the acceptance in the driver log; the screen is then finished and the map opened
        // with the race id under raceObjectId.
        registerRace(true);
        finish();
        startActivity(mapActivity);

    }

    private void fillRaceData() {
        // Preenche os campos com dados básicos

        /**
         * Endereço de partida
         */
        if (race.getString(AppConstants.origin) != null) {
            addressView.setText(race.getString(AppConstants.origin));
        } else {
            addressView.setText(getString(R.string.unnamed_road));
        }


         /**
         * Forma de pagamento
         */
        if (race.getParseObject(AppConstants.paymentMethod) != null) {
            // PaymentLabels maps the payment object's id to a label; any label other than
            // "Dinheiro" gets a card icon on the left.
            String payment = PaymentLabels.paymentLabel(race.getParseObject(AppConstants.paymentMethod).getObjectId());
            paymentView.setText("Pagamento em " + payment);

            if (!payment.equals("Dinheiro")) {
                Drawable d = getResources().getDrawable(R.drawable.ic_credit_card_black_24dp);
                paymentView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            }
        }

        /**
         * Corrida com valor estimadao
         */
        if(app.getAppHelper().isPriceShownBefore()){
            // Shown only when the config allows prices before acceptance. "R$ " is added when
            // missing, e.g. "25,00" becomes "R$ 25,00" while "R$ 25,00" stays as is, and the row
            // is revealed only when a price exists.
            String estimatedPrice = race.getString(AppConstants.estimatedPrice);
            if(estimatedPrice != null) {
                TextView priceRace = (TextView) findViewById(R.id.priceRace);
                if(estimatedPrice.contains("R$")){
                    priceRace.setText(estimatedPrice);
                }else {
                    priceRace.setText("R$ " + estimatedPrice);
                }
                ((View) priceRace.getParent()).setVisibility(View.VISIBLE);
            }
        }


        /**
         * Endereço de destino
         */

        if (race.get(AppConstants.destinationCoordinates) != null) {
            JSONArray destinationCoord = race.getJSONArray(AppConstants.destinationCoordinates);

            if (destinationCoord != null) {

                showDestination(destinationCoord);

            }
        }

        /**
         * Preço dinamico
         */

        if (race.get(AppConstants.dynamicPrice) != null) {
            // The number goes as text into the preco_dinamico string, and its row is revealed only
            // for races with a dynamic price.
            dynamicPriceView.setText(getString(R.string.preco_dinamico, race.getNumber(AppConstants.dynamicPrice).toString()));
            ((View)dynamicPriceView.getParent()).setVisibility(View.VISIBLE);
        }

        /**
         * Distância até o cliente selecionando provedor de distancia
         */

        if (getApp().getAppHelper().getMatrixMode().equalsIgnoreCase(AppConstants.MAPBOX_MATRIX_MODE)) {
            // The mode is compared case-insensitively; any other mode falls back to straight-line
            // distance.
            updateMatrixDistance();
        } else {
            updateStraightDistance();
        }

    }

    private void showDestination(JSONArray coordinates) {

        try {
            // Only the first [lat, lng] pair is read, e.g. [[10.5, 20.25]] gives latitude 10.5 and
            // longitude 20.25; these are set before any text handling so AcceptRaceTask can use
            // them.
            if (coordinates != null && coordinates.getJSONArray(0) != null) {
                this.destLatitude = coordinates.getJSONArray(0).getDouble(0);
                this.destLongitude = coordinates.getJSONArray(0).getDouble(1);

                // With destination text, it is saved to the session under the race id regardless
                // of display settings, and reaches the screen only when the config shows
                // destinations before acceptance.
                if (race.getString(AppConstants.destinationText) != null) {
                    // Salva destino
                    app.getSession().setRaceDestination(race.getObjectId(), race.getString(AppConstants.destinationText));

                    if (app.getAppHelper().isDestinationShownBefore()) {

                        if (race.getString(AppConstants.destinationText) != null) {

                            destinationView.setText(race.getString(AppConstants.destinationText));
                        } else {
                            destinationView.setText(getString(R.string.unnamed_road));
                        }
                        ((View)destinationView.getParent()).setVisibility(View.VISIBLE);
                    }

                } else {
                    // Without text, the coordinates are reverse-geocoded. A found address is saved
                    // and optionally shown the same way, while no result only sets the fallback
                    // text without changing the row's visibility.
                    Address foundGeocodeForDestination = AppUtils.getAddress(this, new LatLng(this.destLatitude.doubleValue(), this.destLongitude.doubleValue()));

                    if (foundGeocodeForDestination != null) {

                        app.getSession().setRaceDestination(race.getObjectId(), AppUtils.formatAddress(foundGeocodeForDestination));

                        if (app.getAppHelper().isDestinationShownBefore()) {
                            destinationView.setText(AppUtils.formatAddress(foundGeocodeForDestination));

                            ((View)destinationView.getParent()).setVisibility(View.VISIBLE);
                        }

                    } else {
                        destinationView.setText(getString(R.string.unnamed_road));
                    }
                }
            } else {
                // Stores and shows the not-informed text, revealing the row regardless of the
                // display setting.
                app.getSession().setRaceDestination(race.getObjectId(), getString(R.string.not_informed_destiny));
                destinationView.setText(getString(R.string.not_informed_destiny));
                ((View)destinationView.getParent()).setVisibility(View.VISIBLE);
            }


        } catch (JSONException e) {
            // A malformed array stops here; fields filled so far stay as they are.
            e.printStackTrace();
        }

    }

    /**
     * Mostra distância em reta até o cliente
     */

    private void updateStraightDistance() {
        // The forecast line is hidden in both distance modes.
        forecastView.setVisibility(View.GONE);
        ParseGeoPoint geo = race.getParseGeoPoint("origemGeoPoint");
        LatLng driver = getApp().getSession().getLocation();

        // A zero in any coordinate is treated as an unknown position and hides the distance
        // instead of measuring from 0,0.
        if (geo == null || (geo.getLatitude() == 0.0 || geo.getLongitude() == 0.0 || driver.latitude == 0.0
                || driver.longitude == 0.0)) {
            /**
             * Se houver algum campo zerado, oculte até encontrar a posição do motorista ou posição do cliente
             */
            distanceView.setVisibility(View.GONE);
        } else {
            // Great-circle distance in kilometres from the pickup to the driver's last session
            // location.
            double distance = geo.distanceInKilometersTo(new ParseGeoPoint(driver.latitude, driver.longitude));
            /*
             * Se for maior que 500km instâvel, não exibe
             */
            if (distance > 500.0) {
                distanceView.setVisibility(View.GONE);
            } else {
                // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 3.456 shows
                // "3.46 km" and 2.0 shows "2 km".
                DecimalFormat df = new DecimalFormat("#.##");

                distanceView.setText(df.format(distance) + " km");
            }
        }
    }

    /**
     * Mostra distância com provedor de distancia
     */
    private void updateMatrixDistance() {
        final ParseGeoPoint geo = race.getParseGeoPoint("origemGeoPoint");
        final LatLng driver = getApp().getSession().getLocation();

        forecastView.setVisibility(View.GONE);

        // Nothing runs without a pickup point, leaving the distance view as laid out.
        if (geo != null) {

            // Overriding run makes the thread execute this body once instead of a message loop,
            // keeping the blocking HTTP call off the main thread.
            new HandlerThread("get matrix") {
                @Override
                public void run() {
                    // Base is the third server config entry with "/parse" removed; the pickup
                    // comes first and the driver second, each as longitude,latitude, as the Mapbox
                    // Directions Matrix API expects.
                    final String url = AppConstants.getServerConfig()[2].replace("/parse", "") + "/directions-matrix/v1/mapbox/driving-traffic/" + geo.getLongitude() + "," + geo.getLatitude() + ";" +
                            driver.longitude + "," + driver.latitude + "?annotations=distance,duration&access_token=" + getResources().getString(R.string.mapbox_token);

                    String content = null;
                    try {
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        Response response = new OkHttpClient().newCall(request).execute();

                        // Only a 200 response is read; another status or an exception leaves
                        // content null and the view unchanged.
                        if (response.code() == 200) {
                            content = response.body().string();
                        }
                        response.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (content != null) {
                        try {
                            JSONObject json = new JSONObject(content);
                            if (json.has("distances")) {
                                JSONArray distances = json.getJSONArray("distances");
                                if (distances.length() > 0) {
                                    // Row 0 holds distances from the pickup, so element 1 is
                                    // pickup to driver in metres; e.g. 1500 becomes 1.5 and shows
                                    // "1.5 km".
                                    JSONArray row = distances.getJSONArray(0);
                                    if (row.length() > 1) {
                                        distanceKm = row.getDouble(1);
                                        distanceKm = distanceKm / 1000;

                                        // Views may only be touched on the main thread, so the
                                        // text is posted there.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DecimalFormat df = new DecimalFormat("#.##");

                                                distanceView.setText(df.format(distanceKm) + " km");
                                            }
                                        });

                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }.start();
        }
    }

    /**
     * Contador de Aceitar
     */

    private void startCountdown(long time) {
        // Ticks once a second; each tick shows whole seconds after the accept label, e.g. 12400 ms
        // shows "12s", and stores the milliseconds for onSaveInstanceState. Reaching zero refuses
        // the offer.
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                acceptButton.setText(getString(R.string.bt_aceitar_simple) + " " + millisUntilFinished / 1000 + "s");
                remainingMillis = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                refuseRace();
            }
        };

        countDownTimer.start();
    }

    /**
     * Aceita corrida
     */

    private void onAcceptClicked() {
        // The alarm and timer stop first so the countdown cannot refuse the offer while the claim
        // is in flight.
        stopAlert();
        stopCountdown();

        // With the billing flag set, a claim needs a retry count above zero; at zero the offer is
        // released and the no-credits screen opens.
        if (app.getSession().hasBillingSystemFlag()) {
            if (app.getSession().getRetryCount() > 0) {
                new AcceptRaceTask().execute();
            } else {
                goToSemCreditos();
            }
        } else {
            new AcceptRaceTask().execute();
        }

    }

    /**
     * Claims the race with blocking Parse calls off the main thread, behind a non-cancelable
     * progress dialog; the outcome is handled on the main thread.
     */
    private class AcceptRaceTask extends AsyncTask<Void, String, HashMap<String, String>> {

        protected void onPreExecute() {
            super.onPreExecute();
            sendingDialog = ProgressDialog.show(AceitarActivity.this, "Aguarde",
                    "Enviando sua solicitação", true, false);
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... voids) {
            // Holds "raceAccept" as "true" or "false", but handleResult decides by the accepted
            // field, not by this map.
            HashMap results = new HashMap();
            ParseObject taxista = getApp().getTaxista();
            try {
                // Each driver offered this race bumps the same "concurrence" counter. After the
                // save the local value reflects the server's, so only the device that sees exactly
                // 1 goes on to claim it.
                race.increment("concurrence");
                race.save();

                if (race.getInt("concurrence") == 1) {

                    // Refetching picks up any status change since the offer loaded, such as a
                    // cancellation by the passenger.
                    race = race.fetch();

                    ParseObject stateParse = race.getParseObject(AppConstants.status);

                    // Se corrida não foi cancelada e não foi aceita
                    if (stateParse != null && stateParse.getObjectId().equalsIgnoreCase(RideStatuses.PENDING_ID)) {

                        race.put(AppConstants.taxistaField2, taxista);
                        // Atribui status de corrida aceita
                        race.put(AppConstants.status, RideStatuses.getAcceptedStatus());

                        /*
                         *  Atualizar ACL
                         *  taxista
                         */
                        ParseObject clientObject = race.getParseObject(AppConstants.client);
                        ParseUser client = clientObject.getParseUser("user");

                        // Read and write go only to the current user and the passenger's user,
                        // with public read off; the chat object below gets the same ACL.
                        ParseACL parseACL = new ParseACL();
                        parseACL.setWriteAccess(ParseUser.getCurrentUser(), true);
                        parseACL.setWriteAccess(client, true);
                        parseACL.setReadAccess(ParseUser.getCurrentUser(), true);
                        parseACL.setReadAccess(client, true);
                        parseACL.setPublicReadAccess(false);

                        race.setACL(parseACL);

                        if (destLatitude != null && destLongitude != null) {
                            try {
                                JSONArray coords = new JSONArray();
                                coords.put(destLatitude);
                                coords.put(destLongitude);
                                taxista.put(AppConstants.currentRaceDestination, coords);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        // taxista dados para chat
                        ParseObject chatLogObject = new ParseObject(AppConstants.chatRaceLogClass);

                        chatLogObject.setACL(race.getACL());

                        // The chat object is saved with the race, which gives it the object id
                        // stored in the session right after.
                        race.put(AppConstants.chatKey, chatLogObject);

                        // Salva corrida ao aceitar
                        race.save();

                        getApp().getSession().setChatId(race.getObjectId(), chatLogObject.getObjectId());

                        // Salva corrida local
                        race.pin();

                        // Reached only after the server save, so a ParseException earlier leaves
                        // the race unclaimed and takes the error path.
                        accepted = true;
                        results.put("raceAccept", "true");
                        statusMessage = getString(R.string.race_accept);

                        // Atualiza status do driver
                        acceptRace(race);
                        // acceptRace first marks the session in a race and records the accepted
                        // status for this race id; then the driver's own status is set to in race.
                        getApp().updateTaxistaStatus(DriverStatuses.getInRaceStatus());

                    } else {
                        // É corrida foi cancelada durante
                        if (stateParse != null && (race.getParseObject(AppConstants.status).getObjectId().equalsIgnoreCase(RideStatuses.CANCELED_BY_CLIENT_ID) || race.getParseObject(AppConstants.status).getObjectId().equalsIgnoreCase(RideStatuses.CANCELED_BY_DRIVER_ID))) {
                            // Only a client or driver cancellation gets its own message; another
                            // non-pending status keeps the previous message.
                            statusMessage = getString(R.string.race_canceled);
                        }

                        accepted = false;

                    }

                } else {
                    // A counter above 1 means another driver incremented it first.
                    accepted = false;
                    results.put("raceAccept", "false");
                    statusMessage = getApplicationContext().getResources().getString(R.string.corrida_indisponivel);

                }
            } catch (ParseException e) {
                results.put("raceAccept", "false");
                Crashlytics.logException(e);
                statusMessage = getApplicationContext().getResources().getString(R.string.corrida_indisponivel);
                accepted = false;
                e.printStackTrace();
            }

            return results;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> objects) {
            handleResult(objects);
        }


        protected void handleResult(HashMap<String, String> results) {
            super.onPostExecute(results);
            // The dialog is dismissed only while the activity is still alive.
            if (!isFinishing()) {
                dismissSendingDialog();
            }
            if (accepted) {
                openMapRace();
            } else {
                // A failed claim hides the offer details and shows a non-cancelable dialog whose
                // Ok returns to the radar.
                hideRaceFields();
                if (!isFinishing()) {
                    showErrorDialog(getApplicationContext().getResources().getString(R.string.title_dialog_corrida_ja_aceita), statusMessage);
                }
            }
        }

    }

    private void hideRaceFields() {
        addressView.setVisibility(View.GONE);
        distanceView.setVisibility(View.GONE);
        forecastView.setVisibility(View.GONE);
        paymentView.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Log.d(logTag, "OnSaveInsntanceState call");

        if (remainingMillis != 0) {
            outState.putLong(AppConstants.savedInstanceAcceptSeconds, remainingMillis);
        }

        outState.putString("message", statusMessage);
        if (race != null) {
            // Pins the race again so the recreated screen, which reads only the local datastore,
            // can find it.
            race.pinInBackground();
            outState.putString(AppConstants.savedInstanceRaceId, race.getObjectId());
        }
        outState.putBoolean(AppConstants.savedInstanceRaceAccept, accepted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(logTag, "OnRestoreInstanceState call");

        accepted = savedInstanceState.getBoolean(AppConstants.savedInstanceRaceAccept);
        statusMessage = savedInstanceState.getString("message");
        // An unaccepted offer resumes with the saved remaining time, or the full timeout when none
        // was saved.
        if (!accepted) {

            if (savedInstanceState.containsKey(AppConstants.savedInstanceAcceptSeconds)) {
                remainingMillis = savedInstanceState.getLong(AppConstants.savedInstanceAcceptSeconds);
            }
            raceId = savedInstanceState.getString(AppConstants.savedInstanceRaceId);

            loadRace(raceId, true);

        } else {
            // A state saved after acceptance goes straight to the ride map instead of showing the
            // offer again. The race itself is not loaded on this path.
            raceId = savedInstanceState.getString(AppConstants.savedInstanceRaceId);
            openMapRace();
        }

    }

    @Override
    protected void onResume() {
        notificationManager.cancel(R.drawable.ic_notification);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Built on the first pause and reposted as is on later ones; onResume and onDestroy remove
        // it.
        if (foregroundNotification == null) {
            showForegroundNotification();
        } else {
            notificationManager.notify(R.drawable.ic_notification, foregroundNotification);
        }

    }

    public void showForegroundNotification() {
        Intent intent = new Intent(this, AceitarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // Tapping brings back the existing screen through SINGLE_TOP and CLEAR_TOP; the current
        // time cast to int gives each build its own request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        Intent closeAppIntent = new Intent(this, CloseAppReceiver.class);

        PendingIntent.getBroadcast(getApplicationContext(), 0, closeAppIntent, PendingIntent.FLAG_IMMUTABLE);

        String channelId;

        // Channels exist from Android O on; older versions just pass the same id string to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        } else {
            channelId = "APP_CORRIDA_com.example.motorista";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), channelId);
        notificationBuilder.setTicker(getResources().getString(R.string.titulo_app_executando));
        notificationBuilder.setContentTitle(getString(R.string.titulo_app_executando));
        notificationBuilder.setContentText(getString(R.string.msg_app_executando));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentIntent(pendingIntent);
        // Ongoing, so the driver cannot swipe it away while the offer waits.
        notificationBuilder.setOngoing(true);

        foregroundNotification = notificationBuilder.build();

        notificationManager.notify(R.drawable.ic_notification, foregroundNotification);

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // Registering a channel with an existing id does not create a second one, so each
        // pause-driven build can call this again.
        NotificationChannel notificationChannel = new NotificationChannel("APP_CORRIDA_com.example.motorista", "aceitar_corrida", NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        service.createNotificationChannel(notificationChannel);

        return "APP_CORRIDA_com.example.motorista";
    }

    private void acceptRace(ParseObject newRace) {
        getApp().getSession().setInRace(true);
        // The accepted status is stored as a setting keyed by the race's object id.
        getApp().getSession().putSetting(newRace.getObjectId(), RideStatuses.ACCEPTED_ID);

        app.getSession().setAcceptingRace(false);
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Wakes and unlocks the screen and keeps it on, so an offer arriving on a locked phone is
        // seen at once.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }


    private void goToSemCreditos() {
        // Releases the offer first, since clearing the task destroys this screen while accepted is
        // still false.
        releaseRace();
        Intent intent = new Intent(this, SemCreditos.class);
        // CLEAR_TASK, which needs NEW_TASK, clears the whole task when the new screen starts,
        // which also removes this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

}
