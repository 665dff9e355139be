package com.quaderio.utils;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.quaderio.CustomApplication;
import com.quaderio.ui.AceitarActivity;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context from the first getInstance call is kept for starting the screen and sending
 * broadcasts. Its application must be a CustomApplication, or the cast fails.
 */
public class RaceNotifier {

    private static RaceNotifier instance = null;
    private CustomApplication app;
    private Context context;

    private static String TAG = "com.quaderio.utils.d";

    private RaceNotifier(Context c) {
        app = (CustomApplication) c.getApplicationContext();
        context = c;
    }

    public static synchronized RaceNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new RaceNotifier(context);
        }
        return instance;
    }

    /**
     * A null id or no logged-in user does nothing. Being synchronized, two calls cannot both pass
     * the check below before the accepting-race flag is set.
     */
    public synchronized void handleRace(final String raceId) {
        if(raceId != null && ParseUser.getCurrentUser() != null) {
            final SessionManager prefs = app.getSession();
            Boolean offlineRace = false;

            // offlineRace requires all of: in race on, the stored setting for the main id equal to
            // CANCELED_BY_CLIENT_ID (reset by the passenger), and both second programed race and accepting race off.
            if(prefs.isInRace() && prefs.getSetting(prefs.getLastRaceId()).equalsIgnoreCase(RideStatuses.CANCELED_BY_CLIENT_ID) && !prefs.isSecondProgramedRace() && !prefs.isAcceptingRace() ) {
                offlineRace = true;
            }

            // Check for ongoing rides
            if ((!prefs.isInRace() && !prefs.isRaceOffline() && !prefs.isAcceptingRace()) || offlineRace) {

                // Accepting race is set before the asynchronous lookup, so calls arriving meanwhile take the
                // else branch. Every failure path below clears it again.
                app.getSession().setAcceptingRace(true);

                // With in race or second programed race on, which includes every offlineRace, the last race id keeps its
                // earlier id.
                if(!prefs.isInRace() && !prefs.isSecondProgramedRace()) {
                    app.getSession().setLastRaceId(raceId);
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("raceID", raceId);
                final Boolean finalValue = offlineRace;

                ParseCloud.callFunctionInBackground("getRace", params, new FunctionCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject race, ParseException e) {
                        if (e == null && race != null) {
                            String statusId = race.getParseObject(AppConstants.status).getObjectId();
                            // Only a race awaiting the driver's answer is pinned and shown. Any
                            // other status is logged as not pending.
                            if(statusId.equals(RideStatuses.PENDING_ID)) {
                                race.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // Send push status
                                            sendStatusPush(raceId, app.getSession().getStatusDriverId() ,true);
                                            // An offlineRace is broadcast rather than opening the
                                            // accept screen.
                                            if(finalValue) {
                                                broadcastRace(context, raceId);
                                            } else {
                                                openAcceptScreen(context, raceId);
                                            }
                                        } else {
                                            app.getSession().setAcceptingRace(false);
                                            Crashlytics.log(10, TAG, e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                app.getSession().setAcceptingRace(false);
                                sendStatusPush(raceId, app.getSession().getStatusDriverId(),false);
                            }
                        } else {
                            // A success without a race has no error to log.
                            Crashlytics.log(10, TAG, e == null ? "getRace returned no race" : e.getMessage());
                            app.getSession().setAcceptingRace(false);
                        }
                    }
                });


            } else {
                sendStatusPush(raceId, app.getSession().getStatusDriverId(),false);
            }

        }
    }

    /**
     * Appends an entry with the push method, date and driver status to the race log. isPending
     * records whether the race was taken. A JSON error only prints.
     */
    private void sendStatusPush(String raceId, String status, Boolean isPending) {
        JSONObject statusData = new JSONObject();
        try {
            statusData.put("metodoPush", AppConstants.pushOneSignal);
            statusData.put("date", AppUtils.getCurrentDate());
            statusData.put("statusCondutor", status);
            app.getSession().appendRaceLog(raceId, statusData, isPending);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openAcceptScreen(Context context, String raceId) {
        Intent intent = new Intent(context, AceitarActivity.class);
        intent.putExtra(AppConstants.currentRaceId, raceId);
        // NEW_TASK is needed because the kept context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void broadcastRace(Context context, String raceId) {
        Intent intent = new Intent(AppConstants.hasNewProgramedRace);
        intent.putExtra(AppConstants.currentRaceId, raceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }


}
