/*
 * Shows the fare screen for a finished ride, lets the driver accept a server-calculated price or
 * type one, then saves the ride as finished and opens the rating screen. On a fresh start onCreate
 * reads the ride from the local Parse datastore and calls the calculatePriceNew cloud function.
 * Its result map goes through loadRaceAndShowPrice to showPrice, and any failure or incomplete map
 * drops to showManualPrice. The shared priceCalculated flag decides whether the finish button
 * saves racePrice or the typed value. Across recreation, onSaveInstanceState pins the ride locally
 * and keeps the price map, which onRestoreInstanceState and restoreRace read back.
 */
package com.quaderio.ui.race;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.db.tracking.TrackingRace;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.PaymentLabels;
import com.quaderio.utils.RideStatuses;
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class FinalizarCorrida extends MasterActivity {

	private TextView paymentMethodText, totalText, totalDetailText,
			discountText, taxText, priceRaceText, priceMinutesText;
	private EditText valueEditText;
	private Button finishButton;
	private HashMap<?, ?> priceMap;
	private String raceId;
	private ProgressDialog savingDialog;
	/**
	 * True only while a server price is on screen; every switch to the manual view resets it, so
	 * the finish button then reads the typed field instead of racePrice.
	 */
	private boolean priceCalculated = false;
	private View detailView, finalizingView, manualPriceView,
			automaticPriceView;
	private ParseObject race;
	/**
	 * Holds the parsed finalValue from the price map, for example "23.50" becomes 23.5, and is
	 * what saveRace stores as the total when priceCalculated is true.
	 */
	private double racePrice;
	private NotificationManager notificationManager;

	@Override
	public int getCurrentNavId() {
		return 0;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithNavBar(R.layout.activity_finalizar);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// We make sure we cancel all of them, because we won't need any here
		notificationManager.cancelAll();

		// These are needed to make it easier to request the price

		raceId = app.getSession().getLastRaceId();

		// This local read is asynchronous, so race may still be null when the price arrives;
		// loadRaceAndShowPrice covers that by fetching from the server.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
		query.fromLocalDatastore();
		query.getInBackground(raceId, new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) {
					race = object;
				}
			}
		});

		// This displays some info

		totalText = (TextView) findViewById(R.id.totalRace);
		totalDetailText = (TextView) findViewById(R.id.totalDetail);
		discountText = (TextView) findViewById(R.id.discountRace);
		priceRaceText = (TextView) findViewById(R.id.price_race);
		taxText = (TextView) findViewById(R.id.taxRace);

		valueEditText = (EditText) findViewById(R.id.editValor);
		finishButton = (Button) findViewById(R.id.btFinalizar);

		detailView = findViewById(R.id.detailBox);
		paymentMethodText = (TextView) findViewById(R.id.methodPayment);
		priceMinutesText = (TextView) findViewById(R.id.priceMinutes);

		// To get the keyboard out
		valueEditText.requestFocus();

		setupCurrencyMask();

		finishButton.setOnClickListener(finishClickListener);

		if (manualPriceView == null) {
			manualPriceView = findViewById(R.id.viewManualPrice);
		}

		if (automaticPriceView == null) {
			automaticPriceView = findViewById(R.id.viewAutomaticPrice);
		}

		// If there is no savedInstanceState, we request the price
		if (savedInstanceState == null) {
			requestPrice();
		}
	}

	private void requestPrice() {
		TrackingRace trackingRace = TrackingRace.build(this);

		// A missing tracker or a NaN total distance sends 0 to the cloud function rather than
		// failing the request.
		double distance = 0;
		if (trackingRace != null) {
			if (!Double.isNaN(trackingRace.getTotalDistance())) {
				distance = trackingRace.getTotalDistance();
			}
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("raceID", raceId);
		params.put("distance", distance);

		// cityID is sent only when the session has one, so the cloud function must cope without
		// it.
		if (app.getSession().getCityId() != null) {
			params.put("cityID", app.getSession().getCityId());
		}

		ParseCloud.callFunctionInBackground("calculatePriceNew", params,
				new FunctionCallback() {
					@Override
					public void done(Object object, ParseException e) {
						handlePrice((HashMap<?, ?>) object, e);
					}

					@Override
					public void done(Object object, Throwable error) {
						handlePrice((HashMap<?, ?>) object, (ParseException) error);
					}

					public void handlePrice(HashMap<?, ?> priceMap,
							ParseException e) {
						if (e == null) {
							loadRaceAndShowPrice(priceMap);
						} else {
							e.printStackTrace();
							showManualPrice();
						}
					}
				});
	}

	private void loadRaceAndShowPrice(final HashMap<?, ?> priceMap) {
		// showPrice reads the payment method from race, so the ride is fetched from the server
		// first when the local read has not filled it yet.
		if (race == null) {
			final ProgressDialog dialog = ProgressDialog.show(this,
					getString(R.string.loading),
					getString(R.string.loading_info), true, false);
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
			query.getInBackground(raceId, new GetCallback<ParseObject>() {
				public void done(ParseObject object, ParseException e) {
					// The dialog is dismissed only while the activity is alive, so a late callback
					// does not touch a window that is going away.
					if (!isFinishing() && dialog.isShowing() && dialog != null) {
						dialog.dismiss();
					}

					if (e == null) {
						if (object != null) {
							race = object;
						}

						showPrice(priceMap);
					} else {
						showManualPrice();
					}
				}
			});
		} else {
			showPrice(priceMap);
		}
	}

	public void showPrice(HashMap<?, ?> priceMap) {
		// We save the price for the savedInstanceState
		this.priceMap = priceMap;

		hideFinalizing();
		priceCalculated = true;

		if (manualPriceView != null && manualPriceView.getVisibility() == View.VISIBLE) {
			manualPriceView.setVisibility(View.GONE);
		}

		if (race.getParseObject(AppConstants.paymentMethod) != null) {
			paymentMethodText.setText(PaymentLabels.paymentLabel(race.getParseObject(AppConstants.paymentMethod).getObjectId()));
		}

		automaticPriceView.setVisibility(View.VISIBLE);

		// The other-value button is shown only when price editing is allowed; tapping it warns the
		// driver and switches to manual entry.
		if (app.getAppHelper().isPriceEditable()) {
			Button otherValueButton = (Button) findViewById(R.id.btOtherValue);
			otherValueButton.setVisibility(View.VISIBLE);
			otherValueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.showAlert(FinalizarCorrida.this, "Alerta", getString(R.string.info_other_value), "Ok");

					showManualPrice();
				}
			});
		}

		// If the map has the information we need, we show it
		if (priceMap.size() >= 4) {
			String price = priceMap.get(AppConstants.priceRace).toString();
			String finalValue = priceMap.get(AppConstants.finalValue).toString();
			String fee = priceMap.get(AppConstants.fee).toString();
			String discount = priceMap.get(AppConstants.promotionDiscount).toString();

			// The time charge is optional, so its row's parent stays hidden unless the key is
			// present.
			if (priceMap.containsKey(AppConstants.time)) {
				((View)priceMinutesText.getParent()).
						setVisibility(View.VISIBLE);
				priceMinutesText.setText("R$ "+priceMap.get(AppConstants.time));
			}

			totalText.setText("R$ " + finalValue);
			racePrice = Double.valueOf(finalValue);

			// If the price if higher than 999, show the manual price
			if (racePrice > 999) {
				automaticPriceView.setVisibility(View.GONE);
				manualPriceView.setVisibility(View.VISIBLE);
				priceCalculated = false;

				showManualPrice();
			} else {
				priceRaceText.setText("R$ " + price);
				totalDetailText.setText("R$ " + finalValue);
				discountText.setText("R$ " + discount);
				taxText.setText("R$ " + fee);
			}
		} else {
			showManualPrice();
		}
	}

	private void showManualPrice() {
		hideFinalizing();

		if (automaticPriceView != null && automaticPriceView.getVisibility() == View.VISIBLE) {
			automaticPriceView.setVisibility(View.GONE);
		}

		// The detail box is hidden as well, so only the typed total is shown in manual mode.
		detailView.setVisibility(View.GONE);
		manualPriceView.setVisibility(View.VISIBLE);
		priceCalculated = false;
	}

	private void hideFinalizing() {
		// We get rid of the "finalizing race" splash
		if (finalizingView == null) {
			finalizingView = findViewById(R.id.viewFinalizing);
		}

		// INVISIBLE rather than GONE keeps the splash's space in the layout while the price box
		// appears.
		finalizingView.setVisibility(View.INVISIBLE);
		findViewById(R.id.viewPrice).setVisibility(View.VISIBLE);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();

		// Dismissing here keeps the dialog from outliving the window; the save itself keeps
		// running and its callback still moves on.
		if (savingDialog != null && savingDialog.isShowing()) {
			savingDialog.dismiss();
		}
	}

	private final View.OnClickListener finishClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (priceCalculated) {
				startSaving();
			} else {
				// A blank field only shows a toast; any typed text is parsed and checked by
				// confirmValue before saving.
				if (valueEditText.getText().toString().trim().length() > 0) {
					confirmValue(parseCurrency(valueEditText
							.getText().toString()));
				} else {
					Toast.makeText(getBaseContext(),
							"Para finalizar insira o valor total da corrida",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	public void confirmValue(Double value) {
		// Totals below 1 or above 50 need a confirmation: 75.0 opens the dialog, 20.0 saves at
		// once.
		if (value < 1 || value > 50) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Confirme o valor");
			builder.setMessage("Esta corrida custou R$ " + value)
					.setCancelable(false)
					.setPositiveButton("Sim", new DialogClickListener())
					.setNegativeButton("Corrigir", new DialogClickListener());

			builder.create().show();
		} else {
			startSaving();
		}
	}

	private class DialogClickListener implements
			DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				startSaving();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				// Corrigir just closes the dialog so the driver can edit the field; nothing is
				// saved.
				break;
			}
		}
	}

	private void startSaving() {
		// The dialog cannot be cancelled, so the driver waits for the save callback, which
		// dismisses it on success and on failure.
		savingDialog = ProgressDialog.show(this, getString(R.string.wait),
				getString(R.string.saving_info), true, false);

		saveRace();
	}

	private void saveRace() {
		// If we lost the race, get it again
		if (race == null) {
			// A pointer built from the id lets the save update the existing ride on the server
			// without loading it first.
			race = ParseObject
					.createWithoutData(AppConstants.raceClassName, raceId);
		}

		// If the price is calculated, we save it.
		// Otherwise, we use the value that the user inserted, parsing it
		if (priceCalculated) {
			race.put(AppConstants.total, racePrice);
		} else {
			race.put(AppConstants.total,
					parseCurrency(valueEditText.getText().toString()));
		}

		// The ride is saved as finished along with its total in a single save.
		race.put(AppConstants.status, RideStatuses.getFinishedStatus());

		race.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					finishAndRate();
				} else {
					Toast.makeText(FinalizarCorrida.this,
							getString(R.string.error_end_race),
							Toast.LENGTH_SHORT).show();
				}

				dismissSavingDialog();
			}
		});
	}

	private void dismissSavingDialog() {
		if (savingDialog != null && savingDialog.isShowing()) {
			savingDialog.dismiss();
		}
	}

	protected void onDestroy() {
		dismissSavingDialog();
		super.onDestroy();
	}

	private void finishAndRate() {
		// Clear the stored tracking data
		AppRoomDatabase.getInstance(FinalizarCorrida.this).trackDao().deleteAll();

		race.unpinInBackground(new DeleteCallback() {
			// The callback runs whether or not the unpin failed, so session flags and the move to
			// rating always happen after a successful save.
			public void done(ParseException e) {
				// We update the status flags
				getApp().getSession().setRatingPending(true);
				getApp().getSession().setInRace(false);
				getApp().updateTaxistaStatus(DriverStatuses.getAvailableStatus());

				HashMap<String, Object> raceParams = new HashMap<String, Object>();
				raceParams.put("raceID", race.getObjectId());

				Intent nextIntent = new Intent(
						FinalizarCorrida.this, AvaliarActivity.class);

				nextIntent.putExtra(AppConstants.finishedRaceAction, true);
				// NEW_TASK with CLEAR_TASK drops this screen and the ride screens behind it,
				// leaving the rating screen as the only one in the task.
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				playMoneySound();
				FinalizarCorrida.this.startActivity(nextIntent);
				finish();
			}
		});
	}

	private void playMoneySound() {
		// finish is called only after this returns, so the sound still plays on the normal path;
		// the player releases itself when playback ends.
		if (!isFinishing()) {
			// Playing sound
			MediaPlayer soundMedia;

			soundMedia = MediaPlayer.create(getBaseContext(),
					R.raw.money_received);
			if (soundMedia != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					AudioAttributes aa = new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build();
					soundMedia.setAudioAttributes(aa);
				} else {
					soundMedia.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				soundMedia.setLooping(false);
				soundMedia.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				soundMedia.start();
			}
		}
	}

	private Double parseCurrency(String currencyString) {
		String newString = currencyString.replaceFirst("R\\$", "").replaceFirst(
				"\\s+", "");

		// A value with a thousands separator (like 1.234,56) has the
		// separator removed before parsing
		if (newString.length() == 8) {

			newString = newString.replaceAll(",", ".").replaceFirst("\\.", "");
			return Double.parseDouble(newString);
		}

		// Dots are thousands separators in pt-BR, e.g. "10.000,00" becomes 10000.0.
		return Double.parseDouble(newString.replaceAll("\\.", "").replaceAll(",", "."));
	}

	/*
	 * Formats the typed value as Brazilian currency
	 */
	public void setupCurrencyMask() {
		valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		valueEditText.addTextChangedListener(new TextWatcher() {
			private final Locale locale = new Locale("pt", "BR");

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (valueEditText != null) {
					// The watcher is removed while it rewrites the text so its own setText does
					// not call it again.
					valueEditText.removeTextChangedListener(this);

					String value = "";

					// An empty field stays empty
					if (!s.toString().equalsIgnoreCase("")) {
						// Each keystroke reformats the whole field: typed digits 1234 become 12.34
						// and then "R$ 12,34", with the cursor moved to the end.
						BigDecimal parsed = toDecimal(s.toString(), locale);
						value = NumberFormat.getCurrencyInstance(locale)
								.format(parsed);
					}

					valueEditText.setText(value);
					valueEditText.setSelection(value.length());
					valueEditText.addTextChangedListener(this);
				}
			}

			private BigDecimal toDecimal(String s, Locale local) {
				// The currency symbol is placed inside a character class, so each of its
				// characters is stripped along with commas, dots and whitespace, leaving only
				// digits.
				String cleanString = s.replaceAll(
						String.format("[%s,.\\s]", NumberFormat
								.getCurrencyInstance(local).getCurrency()
								.getSymbol()), "");

				// The digit string is read as cents: with two decimal places it is divided by 100
				// and rounded down.
				return new BigDecimal(cleanString).setScale(2,
						BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100),
						BigDecimal.ROUND_FLOOR);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// do nothing. (consume event)
	}

	protected void onSaveInstanceState(Bundle outState) {
		// Saving the info
		outState.putBoolean(AppConstants.automaticPriceAction, priceCalculated);

		if (priceCalculated) {
			outState.putSerializable(AppConstants.mapPriceAction, priceMap);
		}

		if (race != null) {
			// Pinning keeps the ride in the local datastore, where restoreRace looks for it after
			// recreation.
			race.pinInBackground();
			outState.putString(AppConstants.savedInstanceRaceId,
					race.getObjectId());
		}

		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		priceCalculated = savedInstanceState
				.getBoolean(AppConstants.automaticPriceAction);

		if (priceCalculated) {
			priceMap = (HashMap<?, ?>) savedInstanceState
					.getSerializable(AppConstants.mapPriceAction);

			Log.i("savedInstance", "restaurou o mapa");

			// The saved map goes back through the same path as a fresh cloud result, fetching the
			// ride from the server if it is still null.
			loadRaceAndShowPrice(priceMap);
		} else {
			showManualPrice();
		}

		restoreRace(savedInstanceState
				.getString(AppConstants.savedInstanceRaceId));
	}

	private void restoreRace(final String raceId) {
		// Runs alongside the price restore above, so race may also be filled by the server fetch
		// in loadRaceAndShowPrice.
		final ProgressDialog dialog = ProgressDialog.show(this,
				getString(R.string.loading),
				getString(R.string.loading_info), true, false);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
		query.fromLocalDatastore();

		query.getInBackground(raceId, new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) {
					if (object != null) {
						race = object;

						if (!isFinishing() && dialog.isShowing()
								&& dialog != null) {
							dialog.dismiss();
						}
					}
				} else {
					// On a failed local read the dialog is dismissed and race stays null: the price
					// load and saveRace then use the server's race by the session's id.
					if (!isFinishing() && dialog.isShowing() && dialog != null) {
						dialog.dismiss();
					}

					e.printStackTrace();
				}
			}
		});
	}
}
