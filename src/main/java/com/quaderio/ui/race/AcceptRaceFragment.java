/*
 * Shows a driver an incoming offer for a second race and lets them accept it before a countdown
 * runs out. The race is looked up by id, first in the Parse local datastore and then on the
 * server. Once loaded, its fields are bound to the views, a looping sound and vibration start, and
 * a one-second countdown begins. The countdown stores the milliseconds left in a field, so the
 * time survives recreation through the saved state. Accepting stops the alert and timer and runs a
 * background task that claims the race by incrementing a shared server counter. Timeout, closing
 * and the end of that task broadcast the dismiss action.
 */
package com.quaderio.ui.race;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.ui.creditos.SemCreditos;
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

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The hosting activity must implement OnFragmentInteractionListener, because onAttach throws
 * otherwise. Its application must be a CustomApplication, because onCreate casts it.
 */
public class AcceptRaceFragment extends Fragment {

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  private static String TAG = "AceitarCorridaEmEspera";
  private String mParam1;
  private String mParam2;
  private OnFragmentInteractionListener mListener;
  private Context context;
  private Vibrator vibrator;
  private MediaPlayer mMediaPlayer;
  /**
   * Set to true only by the accept task after a successful claim, or restored from saved state.
   * While it is false, destroying the fragment unpins the race and clears the session's accepting
   * flag.
   */
  private boolean isAccepted = false;
  /**
   * Comes from the arguments or the saved state. It is saved as-is when the race object has not
   * finished loading yet.
   */
  private String raceId = "";
  private TextView addressText;
  private TextView distanceText;
  private TextView paymentText;
  private TextView destinationText;
  private TextView dynamicPriceText;
  /**
   * Milliseconds left on the countdown, updated on every tick. It stays 0 until the first tick,
   * and on restore 0 means the full timeout is used.
   */
  private long millis = 0L;
  /**
   * Text for the failure dialog. The accept task writes it, and it is carried across recreation.
   */
  private String msg = "";
  private Button acceptBt;
  private CountDownTimer timer;
  /**
   * Shown while the race loads; loadRace creates it only when the field is still null.
   */
  private ProgressDialog loadingDialog;
  /**
   * Shown by the accept task while the claim is sent.
   */
  private ProgressDialog sendingDialog;
  private View rootView;
  /**
   * Null until a load callback succeeds. The binding methods, onRaceAccepted and the accept task
   * all dereference it.
   */
  private ParseObject race;
  private CustomApplication app;
  private NotificationManager notif;
  private ImageView close;
  private Notification notification;

  public AcceptRaceFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mParam1 = getArguments().getString(ARG_PARAM1);
      mParam2 = getArguments().getString(ARG_PARAM2);
    }
    // Needed before loadRace below, whose callbacks read the helper and the session from the
    // application.
    app = (CustomApplication) getActivity().getApplication();
    // Restoring after recreation. The race is reloaded with savedInstance = true, so the countdown
    // resumes from the saved remaining time; only before the first tick is it the full timeout.
    if (savedInstanceState != null) {
      isAccepted = savedInstanceState.getBoolean(AppConstants.savedInstanceRaceAccept);
      msg = savedInstanceState.getString("message");
      raceId = savedInstanceState.getString(AppConstants.savedInstanceRaceId);
      // The context used by loadRace is already set, because onAttach runs before onCreate. The
      // restored millis is only read inside the query callback, which runs after this method
      // returns, so assigning it afterwards is still in time.
      loadRace(raceId, true);
      // The remaining time is read only for an unaccepted race. The key is absent when no tick had
      // happened, because onSaveInstanceState skips a zero value.
      if (!isAccepted && savedInstanceState.containsKey(AppConstants.savedInstanceAcceptSeconds)) {
        millis = savedInstanceState.getLong(AppConstants.savedInstanceAcceptSeconds);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_aceitar_segunda, container, false);
    // Marks the session as handling an offer. clearRaceState and a successful accept set it back
    // to false.
    app.getSession().setAcceptingRace(true);
    Fabric.with(getContext(), new Crashlytics());
    notif = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    // Clears all of the app's posted notifications when the offer screen opens.
    notif.cancelAll();

    addressText = (TextView) rootView.findViewById(R.id.textEndereco);
    distanceText = (TextView) rootView.findViewById(R.id.distanciaKm);
    destinationText = (TextView) rootView.findViewById(R.id.textDestino);
    acceptBt = (Button) rootView.findViewById(R.id.btAceitarCorrida);
    paymentText = (TextView) rootView.findViewById(R.id.methodPayment);
    close = (ImageView) rootView.findViewById(R.id.close_aceitar);
    dynamicPriceText = (TextView) rootView.findViewById(R.id.textDinamic);

    acceptBt.setOnClickListener(acceptClickListener);
    close.setOnClickListener(closeClickListener);

    if (app.getAppHelper().isPaymentMethodHidden()) {
      paymentText.setVisibility(View.GONE);
    } else {
      paymentText.setVisibility(View.VISIBLE);
    }

    // Runs on a fresh start only. On recreation, onCreate already called loadRace with the saved
    // id, so loading here too would start a second query and a second countdown.
    if (savedInstanceState == null && getArguments() != null
        && getArguments().containsKey(AppConstants.currentRaceId)) {
      raceId = getArguments().getString(AppConstants.currentRaceId);
      loadRace(raceId, false);
    }

    return rootView;
  }

  public void onFragmentInteraction(Uri uri) {
    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // Lets the offer wake the device and show over the lock screen, and keeps the screen on while
    // it is displayed.
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  /**
   * If the local lookup fails, the same id is queried from the server; if both fail, the offer is
   * dropped with a toast. savedInstance chooses whether the countdown starts at the full timeout
   * or resumes from millis. The loading dialog is created only when none exists yet.
   */
  private void loadRace(final String id, final boolean savedInstance) {
    if (loadingDialog == null) {
      loadingDialog =
          ProgressDialog.show(context, "Carregando", getResources().getString(R.string.load_info_corrida),
              true);
    }
    ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.raceClassName);
    query.fromLocalDatastore();
    query.getInBackground(id, new GetCallback<ParseObject>() {
      @Override public void done(ParseObject parseObject, ParseException e) {
        // Binding and the alert run again even for a restored race. A race that was already
        // accepted also reapplies the driver's in-race status.
        if (e == null && parseObject != null) {
          race = parseObject;
          hideLoading();
          bindRaceData();
          playAlert();
          if (isAccepted) {
            onRaceAccepted();
          }
          if (!savedInstance) {
            // Example: with a 20000 ms timeout, a fresh offer counts down from 20000 ms. If it is
            // recreated after a tick left 12000 ms, it resumes at 12000.
            startCountdown(app.getAppHelper().getTimeoutMs());
          } else {
            bindRaceData();
            // Recreated before the first tick, the offer gets the whole timeout.
            startCountdown(millis != 0 ? millis : app.getAppHelper().getTimeoutMs());
          }
        } else {
          // Not in the local datastore: fetch it from the server
          ParseQuery<ParseObject> networkQuery = ParseQuery.getQuery(AppConstants.raceClassName);
          networkQuery.getInBackground(id, new GetCallback<ParseObject>() {
            @Override public void done(ParseObject parseObject, ParseException e) {
              if (e == null && parseObject != null) {
                race = parseObject;
                hideLoading();
                bindRaceData();
                playAlert();
                if (isAccepted) {
                  onRaceAccepted();
                }
                if (!savedInstance) {
                  startCountdown(app.getAppHelper().getTimeoutMs());
                } else {
                  bindRaceData();
                  startCountdown(millis != 0 ? millis : app.getAppHelper().getTimeoutMs());
                }
              } else {
                // Reached when neither the local datastore nor the server returns the race.
                showLoadError();
              }
            }
          });
        }
      }
    });
  }

  /**
   * finishWithoutAccepting does nothing once isAccepted is true. So a restored, accepted race that
   * fails to load only shows the toast.
   */
  private void showLoadError() {
    hideLoading();
    Toast.makeText(context,
        "Desculpe não conseguimos carregar a corrida, verifique sua conexão com a internet",
        Toast.LENGTH_LONG).show();
    finishWithoutAccepting();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  /**
   * Vibrates 3 s on and 1 s off, repeating from index 0 of the pattern until stopAlert cancels it.
   * It then plays the sound chosen in the session, looping, either from the alert-sounds assets or
   * from the bundled raw alert.
   */
  public void playAlert() {
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    long[] pattern = { 0, 3000, 1000 };
    vibrator.vibrate(pattern, 0);
    try {

      String nomeSomSelecionado = app.getSession().getAlertSound();
      // A null name, any casing of "Default", or a name with no matching .mp3 in alert-sounds
      // falls back to the raw resource.
      if (nomeSomSelecionado != null && !nomeSomSelecionado.equalsIgnoreCase("Default") &&
          AppUtils.contains(context.getAssets().list("alert-sounds"),
          nomeSomSelecionado + ".mp3")) {
        AssetFileDescriptor descriptor =
            context.getAssets().openFd("alert-sounds/" + nomeSomSelecionado + ".mp3");
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
            descriptor.getLength());
        // The player keeps its own reference after setDataSource has the descriptor, offset and
        // length, so the asset descriptor is closed before prepare.
        descriptor.close();

        // An asset-based player must be prepared before start; MediaPlayer.create already returns
        // a prepared player.
        mMediaPlayer.prepare();
      } else {
        mMediaPlayer = MediaPlayer.create(context, R.raw.alerta_nova_corrida);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      }

      mMediaPlayer.setLooping(true);
      mMediaPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The player is stopped, released and nulled only when it is currently playing.
   */
  public void stopAlert() {
    Log.i(TAG, "Parou alerta");
    if (vibrator != null) {
      vibrator.cancel();
    }
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.stop();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  private void stopCountdown() {
    Log.i(TAG, "chamou StopContador");
    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * Unpins the race from the local datastore, where onSaveInstanceState or an accept pinned it,
   * and clears the session's accepting flag.
   */
  private void clearRaceState() {
    if (race != null) {
      race.unpinInBackground();
    }
    app.getSession().setAcceptingRace(false);
  }

  /**
   * Acts only while the race is unaccepted: it clears the race state and broadcasts the dismiss
   * action.
   */
  private void finishWithoutAccepting() {
    if (!isAccepted) {
      clearRaceState();
      Intent closeActivity =
          new Intent(AppConstants.secondRaceDismissView);
      context.sendBroadcast(closeActivity);
      super.onStop();
      super.onDestroy();
    }
  }

  /**
   * Stops the alert, the countdown and both dialogs on every exit. Race state is cleared only when
   * the race was not accepted, so an accepted race stays pinned.
   */
  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy");
    notif.cancel(R.drawable.ic_notification);
    if (!isAccepted) {
      clearRaceState();
    }
    stopAlert();
    stopCountdown();
    hideLoading();
    hideAcceptProgress();
    super.onStop();
    super.onDestroy();
  }

  /**
   * The dialog cannot be cancelled, so Ok is the only way out. Ok runs cancelRace, which stops
   * everything and finishes without accepting.
   */
  private void showErrorDialog(String titulo, String mensagem) {
    new AlertDialog.Builder(context).setTitle(titulo)
        .setCancelable(false)
        .setMessage(mensagem)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            cancelRace();
          }
        })
        .show();
  }

  private void hideLoading() {
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }

  private void hideAcceptProgress() {
    if (sendingDialog != null && sendingDialog.isShowing()) {
      sendingDialog.dismiss();
    }
  }

  /**
   * Shared by the close button, countdown expiry and the error dialog.
   */
  private void cancelRace() {
    stopCountdown();
    stopAlert();
    finishWithoutAccepting();
  }

  /**
   * Puts the driver into the in-race status and records this race's id in the session as the
   * programmed second race. Requires race to be loaded.
   */
  public void onRaceAccepted() {
    app.updateTaxistaStatus(DriverStatuses.getInRaceStatus());
    app.getSession().setSecondProgramedRace(true);
    app.getSession().setProgramedRaceId(race.getObjectId());
  }

  /**
   * Fills the views from race fields. Payment, price, dynamic price and destination appear only
   * when their field is set. Price and destination also need the helper setting that shows them
   * before acceptance.
   */
  private void bindRaceData() {
    addressText.setText(race.getString("origem"));

    if (race.getParseObject(AppConstants.paymentMethod) != null) {
      String paymentMessage = PaymentLabels.paymentLabel(
          race.getParseObject(AppConstants.paymentMethod).getObjectId());
      paymentText.setText("Pagamento em " + paymentMessage);
      // Every payment label except "Dinheiro" gets a card icon on its left.
      if (!paymentMessage.equals("Dinheiro")){
      Drawable dr = getResources().getDrawable(R.drawable.ic_credit_card_black_24dp);
        paymentText.setCompoundDrawablesWithIntrinsicBounds(dr,null,null,null);
      }
    }

    if (app.getAppHelper().isPriceShownBefore()) {
      String price = race.getString(AppConstants.estimatedPrice);

      if (price != null) {
        TextView priceRace = (TextView) rootView.findViewById(R.id.priceRace);
        // Adds the currency prefix only when the stored text lacks it. For example, "25,00"
        // becomes "R$ 25,00", while "R$ 25,00" is kept as it is.
        if (price.contains("R$")) {
          priceRace.setText(price);
        } else {
          priceRace.setText("R$ " + price);
        }
        ((View) priceRace.getParent()).setVisibility(View.VISIBLE);
      }
    }

    if (race.get(AppConstants.dynamicPrice) != null) {
      dynamicPriceText.setText(getString(R.string.preco_dinamico,
          race.getNumber(AppConstants.dynamicPrice).toString()));
      ((View) dynamicPriceText.getParent()).setVisibility(View.VISIBLE);
    }

    // Destination coordinates are stored as an array of [latitude, longitude] pairs.
    if (race.get(AppConstants.destinationCoordinates) != null) {
      updateDestination(race.getJSONArray(AppConstants.destinationCoordinates));
    }
    updateDistance();
  }

  /**
   * Reads the first pair as latitude and longitude, e.g. [[-23.5, -46.6]] gives -23.5 and -46.6.
   * When the race has a destination text, that text is saved in the session under the race id.
   * Otherwise the coordinates are reverse-geocoded through AppUtils.getAddress, and nothing is
   * saved if no address comes back. The view is shown only when the helper allows the destination
   * before acceptance.
   */
  private void updateDestination(JSONArray value) {
    value.toString();
    try {
      if (value.getJSONArray(0) != null) {
        double latitude = value.getJSONArray(0).getDouble(0);
        double longitude = value.getJSONArray(0).getDouble(1);
        if (race.getString(AppConstants.destinationText) != null) {
          app.getSession().setRaceDestination(race.getObjectId(), race.getString(AppConstants.destinationText));

          if (app.getAppHelper().isDestinationShownBefore()) {
            destinationText.setText(race.getString(AppConstants.destinationText));
            ((View) destinationText.getParent()).setVisibility(View.VISIBLE);
          }
        } else {
          Address address = AppUtils.getAddress(context, new LatLng(latitude, longitude));
          if (address != null) {
            app.getSession().setRaceDestination(race.getObjectId(), AppUtils.formatAddress(address));
            if (app.getAppHelper().isDestinationShownBefore()) {
              destinationText.setText(AppUtils.formatAddress(address));
              ((View) destinationText.getParent()).setVisibility(View.VISIBLE);
            }
          }
        }
      }
    } catch (JSONException e) {
      // An empty or malformed array throws JSONException here and leaves the destination unset.
      e.printStackTrace();
    }
  }

  /**
   * Straight-line kilometres from the pickup geopoint to the driver's last session location. The
   * result has at most two decimals in the default locale, so 3.456 shows as 3.46 km and 2.0 shows
   * as 2 km.
   */
  private void updateDistance() {
    ParseGeoPoint origemPassageiro = race.getParseGeoPoint("origemGeoPoint");
    LatLng posicaoMotorista = app.getSession().getLocation();
    double distance = origemPassageiro.distanceInKilometersTo(
        new ParseGeoPoint(posicaoMotorista.latitude, posicaoMotorista.longitude));
    DecimalFormat formatter = new DecimalFormat("#.##");
    distanceText.setText(formatter.format(distance) + " km");
  }

  /**
   * Replaces the timer field, so stopCountdown cancels only the newest timer. Each tick shows
   * whole seconds left (14999 ms shows 14s) and copies the remainder into millis for
   * onSaveInstanceState. On expiry the offer is cancelled as if it had been closed.
   */
  private void startCountdown(long millis) {
    timer = new CountDownTimer(millis, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        acceptBt.setText("Toque p/ Aceitar " + millisUntilFinished / 1000 + "s");
        AcceptRaceFragment.this.millis = millisUntilFinished;
      }

      @Override public void onFinish() {
        cancelRace();
      }
    }.start();
  }

  /**
   * Hides the pickup, distance and payment views after a failed accept. Their text stays set, so
   * the broadcast extras still carry it.
   */
  private void hideRaceViews() {
    addressText.setVisibility(View.GONE);
    distanceText.setVisibility(View.GONE);
    paymentText.setVisibility(View.GONE);
  }

  /**
   * Pins the loaded race so the recreated fragment can find it in the local datastore. Also stores
   * the id, the remaining millis when nonzero, the message and the accepted flag for onCreate to
   * read back.
   */
  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    Log.d(TAG, "OnSaveInsntanceState call");
    if(this.millis != 0L)
    outState.putLong(AppConstants.savedInstanceAcceptSeconds, this.millis);
    outState.putString("message", this.msg);
    if (race != null) {
      race.pinInBackground();
      outState.putString(AppConstants.savedInstanceRaceId, race.getObjectId());
    } else {
      // Still loading: the recreated fragment loads the same race by its id.
      outState.putString(AppConstants.savedInstanceRaceId, raceId);
    }
    outState.putBoolean(AppConstants.savedInstanceRaceAccept, this.isAccepted);
    super.onSaveInstanceState(outState);
  }

  private View.OnClickListener acceptClickListener = new DebouncedClickListener() {
    @Override public void onDebouncedClick(View v) {
      // The alert and countdown stop before anything else, so the offer cannot expire while the
      // claim is in flight.
      stopAlert();
      stopCountdown();
      // With the billing flag set, a driver whose retry count is zero or less is sent to the
      // no-credits screen. Without the flag, the task always runs.
      if (app.getSession().hasBillingSystemFlag()){
        if (app.getSession().getRetryCount() > 0){
        new AcceptRaceTask().execute();
      } else {
        openNoCredits();
      }} else {
        new AcceptRaceTask().execute();
      }
    }
  };

  /**
   * Drops the offer state first, so the session no longer reports an offer in progress once the
   * new screen opens.
   */
  private void openNoCredits() {
    clearRaceState();
    Intent it = new Intent(context, SemCreditos.class);
    // Clears the back stack so the offer cannot be returned to; CLEAR_TASK needs NEW_TASK.
    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(it);
  }


  /**
   * Must be implemented by the activity that hosts this fragment.
   */
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }

  private View.OnClickListener closeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      cancelRace();
    }
  };

  /**
   * Claims the race off the main thread and reports the result on it. onPostExecute decides from
   * the isAccepted and msg fields written in doInBackground, not from the returned map.
   */
  private class AcceptRaceTask extends AsyncTask<Void, Integer, HashMap> {

    @Override protected void onPreExecute() {
      super.onPreExecute();
      // Not cancelable, so the driver waits until the claim finishes.
      sendingDialog = ProgressDialog.show(context, "Aguarde", "Enviando sua solicitação", true, false);
    }

    @Override protected HashMap doInBackground(Void... params) {
      HashMap response = new HashMap();
      ParseObject taxista = app.getTaxista();
      try {
        // Only the first driver to increment the counter gets the race
        race.increment("concurrence");
        // Parse applies the increment on the server, and the saved value read back decides the
        // winner. For example, two drivers tapping together read 1 and 2, and the second one gets
        // the unavailable message.
        race.save();
        if (race.getInt("concurrence") == 1) {
          // Gets the server's latest copy to confirm the race is still pending before assigning
          // it.
          ParseObject raceFetch = race.fetch();
          if (raceFetch.getParseObject(AppConstants.status)
              .getObjectId()
              .equalsIgnoreCase(RideStatuses.PENDING_ID)) {
            race.put(AppConstants.taxistaField2, taxista);
            race.put(AppConstants.status, RideStatuses.getAcceptedStatus());
            race.put(AppConstants.secondRace, true);
            ParseUser user = race.getParseObject(AppConstants.client).getParseUser("user");
            // Limits reading and writing of the race to this driver and the client's user, with no
            // public read.
            ParseACL readWriteACL = new ParseACL();
            readWriteACL.setWriteAccess(ParseUser.getCurrentUser(), true);
            readWriteACL.setWriteAccess(user, true);
            readWriteACL.setReadAccess(ParseUser.getCurrentUser(), true);
            readWriteACL.setReadAccess(user, true);
            readWriteACL.setPublicReadAccess(false);
            race.setACL(readWriteACL);
            ParseObject parseObject = new ParseObject(AppConstants.chatRaceLogClass);
            // The new chat log shares the race ACL. It is saved with the race, which gives it the
            // object id stored in the session.
            parseObject.setACL(race.getACL());

            race.put(AppConstants.chatKey, parseObject);
            race.save();
            // Keeps the accepted race in the local datastore for later lookups by id.
            race.pin();
            app.getSession().setChatId(race.getObjectId(), parseObject.getObjectId());
            isAccepted = true;
            response.put("raceAccept", "true");
            AcceptRaceFragment.this.msg = getString(R.string.race_accept);
            app.getSession().setAcceptingRace(false);
          } else {
            // A race that was first to be claimed but is no longer pending sets the cancelled
            // message only when its status is cancelled-by-driver or aborted. Otherwise msg keeps
            // its earlier value.
            if (race.getParseObject(AppConstants.status)
                .getObjectId()
                .equalsIgnoreCase(RideStatuses.CANCELED_BY_DRIVER_ID) ||
                race.getParseObject(AppConstants.status)
                    .getObjectId()
                    .equalsIgnoreCase(RideStatuses.ABORTED_ID)) {
              AcceptRaceFragment.this.msg = getString(R.string.race_canceled);
            }

            isAccepted = false;
          }
        } else {
          // Another driver incremented the counter first.
          isAccepted = false;
          response.put("raceAccept", "false");
          AcceptRaceFragment.this.msg = getActivity()
              .getApplicationContext()
              .getResources()
              .getString(R.string.corrida_indisponivel);
        }
      } catch (ParseException e) {
        // Any Parse failure, from either save or the fetch, counts as unavailable and is logged to
        // Crashlytics.
        response.put("raceAccept", "false");
        Crashlytics.logException(e);
        AcceptRaceFragment.this.msg = context.getResources()
            .getString(R.string.corrida_indisponivel);
        isAccepted = false;
        e.printStackTrace();
      }

      return response;
    }

    /**
     * The sending dialog is dismissed only while the activity is alive. On success the driver's
     * status is updated; on failure the race views are hidden and a dialog shows msg. Either way,
     * the dismiss broadcast carries the accepted flag and the shown address and payment texts.
     */
    @Override protected void onPostExecute(HashMap hashMap) {
      super.onPostExecute(hashMap);
      if (getActivity() != null && !getActivity().isFinishing()) {
        hideAcceptProgress();
      }
      if (isAccepted) {
        onRaceAccepted();
      } else {
        hideRaceViews();
        if (getActivity() != null && !getActivity().isFinishing()) {
          showErrorDialog(context.getResources()
              .getString(R.string.title_dialog_corrida_ja_aceita), msg);
        }
      }
      Intent closeIntent = new Intent(AppConstants.secondRaceDismissView);

      closeIntent.putExtra("isRaceAccept", isAccepted);
      closeIntent.putExtra("address", addressText.getText().toString());
      closeIntent.putExtra("methodPayment", paymentText.getText().toString());
      // Reads priceRace only when the price setting is on, the same condition under which
      // bindRaceData fills it.
      if (app.getAppHelper().isPriceShownBefore()) {
        closeIntent.putExtra("price", ((TextView) rootView.findViewById(R.id.priceRace)).getText().toString());
      }
      context.sendBroadcast(closeIntent);
    }
  }

}
