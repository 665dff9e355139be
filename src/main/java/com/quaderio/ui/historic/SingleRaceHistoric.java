/*
 * Shows one past race read from the device's local Parse store. onCreate reads the race id and an
 * offline flag from the intent, binds the views and calls loadRace. loadRace picks the
 * offline-race class or the race class by that flag, fills the views once the local lookup
 * returns, then unpins the race. For a regular race it also asks the getPassenger cloud function
 * for the passenger's name, which arrives later and separately. Offline races hide the status,
 * payment, passenger and promotion sections.
 */
package com.quaderio.ui.historic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.PaymentLabels;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class SingleRaceHistoric extends MasterActivity {

    private TextView passengerNameView;
    private TextView statusView;
    private TextView addressView;

    private TextView destinationView;
    private TextView dateView;
    private TextView priceView;
    private TextView promotionView;
    private TextView paymentView;

    /**
     * Set once from the "isOfflineRace" extra, defaulting to false. It decides the class queried,
     * which sections are hidden and which destination field is read.
     */
    private boolean offlineRace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.activity_single_race_historic);

        Intent intent = getIntent();
        String raceId = intent.getStringExtra(AppConstants.raceIdValue);

        offlineRace = getIntent().getBooleanExtra("isOfflineRace", false);

        passengerNameView = (TextView) findViewById(R.id.textNamePassenger);
        addressView = (TextView) findViewById(R.id.textAddress);
        destinationView = (TextView) findViewById(R.id.textAddressDestiny);
        dateView = (TextView) findViewById(R.id.textDate);
        priceView = (TextView) findViewById(R.id.textPrice);
        statusView = (TextView) findViewById(R.id.textStatus);
        promotionView = (TextView) findViewById(R.id.textPromotion);
        paymentView = (TextView) findViewById(R.id.textPagamento);

        setupToolbar();

        loadRace(raceId);
    }

    private void loadRace(String raceId) {
        ParseQuery<ParseObject> query;

        if(offlineRace)
            query = ParseQuery.getQuery(AppConstants.offlineRaceClass);
        else
            query = ParseQuery.getQuery(AppConstants.raceClassName);

        // Only locally pinned objects are searched, so the race itself is never fetched from the
        // network.
        query.fromLocalDatastore();

        query.getInBackground(raceId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject race, ParseException e) {
                // If the lookup fails, for instance because an earlier visit already unpinned this
                // race, nothing is filled and no message is shown.
                if (e == null) {

                    try {

                        // H counts hours 0-23, so a race at midnight shows as 0:mm. The month
                        // abbreviation follows the default locale.
                        SimpleDateFormat format = new SimpleDateFormat("dd MMM H:mm");
                        // Currency symbol and separators follow the default locale.
                        NumberFormat formatter = NumberFormat.getCurrencyInstance();

                        if(offlineRace) {
                            findViewById(R.id.statusField).setVisibility(View.GONE);
                            findViewById(R.id.typePaymentField).setVisibility(View.GONE);
                            findViewById(R.id.layoutInfoPassenger).setVisibility(View.GONE);
                            findViewById(R.id.layoutPromotions).setVisibility(View.GONE);
                            findViewById(R.id.layoutInfoPassenger).setVisibility(View.GONE);
                        }
                        else {

                            // The cloud function receives the client pointer's object id under
                            // "passengerID".
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("passengerID", race.getParseObject(AppConstants.client).getObjectId());

                            // Both done overloads forward to showPassengerName and cast the result
                            // to a ParseObject. On an error the name view is left as it was.
                            ParseCloud.callFunctionInBackground("getPassenger", params, new FunctionCallback() {
                                @Override
                                public void done(Object o, Throwable throwable) {
                                    showPassengerName((ParseObject) o, (ParseException) throwable);
                                }

                                @Override
                                public void done(Object o, ParseException e) {
                                    showPassengerName((ParseObject) o, e);
                                }

                                public void showPassengerName(ParseObject object, ParseException e) {
                                    if(e == null)
                                        passengerNameView.setText(object.getString(AppConstants.nameField));
                                }
                            });

                            String paymentName;
                            // Without a payment method the payment view keeps its layout text.
                            if (race.getParseObject(AppConstants.paymentMethod) != null) {
                                paymentName = PaymentLabels.paymentLabel(race.getParseObject(AppConstants.paymentMethod).getObjectId());
                                paymentView.setText("Pagamento em " + paymentName);
                            }

                            // fetchIfNeeded waits until the status object is loaded and can throw
                            // ParseException, which is why it sits inside the try.
                            // AppUtils.getStatusLabel maps the status object's id to the shown
                            // label.
                            statusView.setText(AppUtils.getStatusLabel(race.getParseObject(AppConstants.status).fetchIfNeeded().getObjectId()));


                            // Any promo code pointer counts as yes; its content is never read.
                            if (race.getParseObject(AppConstants.promoCode) != null) {
                                promotionView.setText(getString(R.string.Yes));
                            } else {
                                promotionView.setText(getString(R.string.No));
                            }
                        }

                        // With no total the price row is hidden instead of showing zero.
                        if (race.getNumber(AppConstants.total) != null) {
                            priceView.setText(formatter.format(race.getNumber(AppConstants.total).doubleValue()));
                        } else {
                            priceView.setVisibility(View.GONE);

                        }

                        // Offline races read destinationKey and regular races read
                        // destinationTextAction. Whichever applies, a null value hides the
                        // destination view.
                        if (offlineRace && race.getString(AppConstants.destinationKey) != null) {
                            destinationView.setText(race.getString(AppConstants.destinationKey));
                        } else if(!offlineRace && race.getString(AppConstants.destinationTextAction) != null) {
                           destinationView.setText(race.getString(AppConstants.destinationTextAction));
                        } else {
                            destinationView.setVisibility(View.GONE);
                        }

                        addressView.setText(race.getString(AppConstants.origin));
                        // Shows when the stored object was created, formatted as day, month
                        // abbreviation and 24-hour time.
                        dateView.setText(format.format(race.getCreatedAt()));

                        //removes the race from local storage
                        race.unpinInBackground();
                    } catch (ParseException e1) {
                        // Any ParseException above stops filling the remaining views, and the race
                        // stays pinned. The driver is told.
                        Toast.makeText(getBaseContext(), getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
