/*
 * Lets the driver rate the passenger of the last race and leave a comment, then returns to the
 * radar. onCreate takes the race id from the session and stops ServiceListenerChat. Pressing rate
 * skips saving when both inputs are empty. Otherwise it looks up the rating row for that race,
 * updates it or creates one, and calls finishRating after a successful save. finishRating shows a
 * notice first when the session flags a second programmed race. The toolbar home action also goes
 * through finishRating, without saving.
 */
package com.quaderio.ui.race;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.ServiceListenerChat;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

public class AvaliarActivity extends MasterActivity {

    private String raceId;
    private Button rateButton;
    private RatingBar ratingBar;
    private EditText commentField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.avaliar_activity);
        AppUtils.logEvent("open_activity", AvaliarActivity.this);
        // Read once here. If the session has no race id, pressing rate with some input does
        // nothing.
        raceId = app.getSession().getLastRaceId();
        ratingBar = (RatingBar) findViewById(R.id.ratingCorrida);
        commentField = (EditText) findViewById(R.id.editComment);

        rateButton = (Button) findViewById(R.id.btAvaliar);
        rateButton.setOnClickListener(rateClickListener);

        setupToolbar();

        // The chat listener service is stopped as soon as the rating screen opens.
        Intent intent = new Intent(this, ServiceListenerChat.class);
        stopService(intent);

    }

    private void returnToRadar() {
        Intent intent = new Intent(this, RadarActivity.class);
        // The finishedRaceAction extra is set to true for RadarActivity to read. CLEAR_TASK
        // removes this screen and everything else in the task.
        intent.putExtra(AppConstants.finishedRaceAction, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        this.finish();
    }

    private void saveRating(ParseObject rating) {
        // Fields are only put when filled, so an empty comment or zero stars keeps whatever an
        // existing rating already holds. Example: a found rating with 4 stars stored and only a
        // new comment typed keeps its 4.
        if (!commentField.getText().toString().matches(""))
            rating.put(AppConstants.mototaxiComments, commentField.getText().toString());
        if (ratingBar.getRating() > 0)
            rating.put(AppConstants.mototaxiPassengerRating, ratingBar.getRating());
        // The race link is a pointer built from the id alone, without fetching the race.
        rating.put(AppConstants.race, ParseObject.createWithoutData(AppConstants.raceClassName, raceId));

        rating.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A failed save leaves the driver on this screen, so pressing rate again retries.
                if (e == null)
                    finishRating();
            }
        });
    }

    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AppUtils.logEvent("rate_passenger", AvaliarActivity.this);

            // With no comment and no stars nothing is saved, and the screen goes straight to
            // finishRating.
            if (commentField.getText().toString().matches("") && !(ratingBar.getRating() > 0)) {
                finishRating();
                return;
            }
            if (raceId != null) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.ratingClassName);
                query.whereEqualTo(AppConstants.race, ParseObject.createWithoutData(AppConstants.raceClassName, raceId));
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject rating, ParseException e) {
                        // A found rating is updated in place; a null result without an error does
                        // nothing.
                        if (e == null) {
                            if (rating != null) {
                                saveRating(rating);
                            }
                        } else {
                            // Any lookup error creates a new rating row. This includes the Parse
                            // getFirst error raised when no rating exists yet for this race.
                            ParseObject newRating = ParseObject.create(AppConstants.ratingClassName);
                            saveRating(newRating);
                        }
                    }
                });
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finishRating();
        }

        // Every menu item is reported as handled, but only home does anything.
        return true;
    }

    private void finishRating() {
        if (getApp().getSession().isSecondProgramedRace()) {

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setTitle(getResources().getString(R.string.programed_race_title));
            alertDialog.setMessage(getResources().getString(R.string.programed_race_load));

            // The dialog's only button returns to the radar, so the notice must be acknowledged
            // before leaving.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            returnToRadar();
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        else {
            returnToRadar();
        }
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
