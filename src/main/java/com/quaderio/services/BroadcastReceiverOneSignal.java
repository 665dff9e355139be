/*
 * OneSignal notification extender that checks each incoming push's additional data and, when it
 * holds a race id under AppConstants.raceIdValue, passes that id to RaceNotifier.
 * onNotificationProcessing always returns false, so OneSignal still goes on to display the
 * notification itself.
 */
package com.quaderio.services;

import com.quaderio.CustomApplication;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.RaceNotifier;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastReceiverOneSignal extends NotificationExtenderService{

    private static String TAG = BroadcastReceiverOneSignal.class.getName();
    private CustomApplication application;
    private String raceId;


    @Override
    public void onCreate() {
        super.onCreate();
        application = (CustomApplication) getBaseContext().getApplicationContext();

    }

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {

        // A push without additional data leaves this null; the check below then skips all race
        // handling.
        JSONObject data = notification.payload.additionalData;

        if (data != null){
            if (data.has(AppConstants.raceIdValue)){
                try {
                    raceId = data.getString(AppConstants.raceIdValue);

                    RaceNotifier.getInstance(getBaseContext()).handleRace(raceId);


                } catch (JSONException e) {
                    // The exception is only printed, so a payload whose race id cannot be read
                    // never reaches RaceNotifier.
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
