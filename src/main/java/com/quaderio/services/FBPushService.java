/*
 * Firebase messaging service that passes refreshed push tokens to the Parse installation and
 * handles incoming data messages. When a Parse user is logged in, the JSON in the "data" entry is
 * routed by its "action": a new race goes to RaceNotifier; a cancellation updates the session and
 * then broadcasts to or opens MapRaceActivity; a force update stores its settings and broadcasts;
 * anything else with an "alert" becomes a notification. Messages that do not return early also
 * show a notification when the data holds a "body". showNotification always posts with the same
 * channel and id, so each notification replaces the one before it.
 */
package com.quaderio.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.ui.NotificationActivity;
import com.quaderio.ui.race.MapRaceActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.RaceNotifier;
import com.quaderio.utils.RideStatuses;
import com.quaderio.utils.SessionManager;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FBPushService extends FirebaseMessagingService {


    private String TAG = "FirebasePushService";
    private CustomApplication application;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        if (parseInstallation != null){
            // Assigned here because saveInstallation needs the application, and this callback does
            // not go through onMessageReceived.
            application = (CustomApplication) getApplicationContext();

             application.saveInstallation(parseInstallation, token);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        application = (CustomApplication) getApplicationContext();

        Log.d(TAG, "Recebeu alarme");
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Action routing needs a current Parse user; without one, only the body check at the
            // end runs.
            if (ParseUser.getCurrentUser() != null){
                if (data != null){
                    if (data.containsKey("data")){
                        try {

                            // The "data" entry holds a JSON object as a string. Invalid JSON or a
                            // missing "action" key throws a JSONException; the catch below handles
                            // it, skipping the routing but still reaching the body check. Action
                            // names are compared ignoring case.
                            JSONObject jsonObject = new JSONObject(data.get("data"));

                            if (jsonObject.get("action").toString().equalsIgnoreCase("com.NOVA_CORRIDA")) {

                                String idRace = jsonObject.getString("idCorrida");

                                RaceNotifier.getInstance(getBaseContext()).handleRace(idRace);
                                // Returning here skips the body check at the end, so a new-race
                                // push never shows the generic notification.
                                return;

                            }else if (jsonObject.get("action").toString().equalsIgnoreCase("com.quaderio.CancelamentRace")){
                                String id = jsonObject.getString("idCorrida");
                                SessionManager session = application.getSession();

                                // The cancellation applies to the current race only when its id
                                // equals getLastRaceId() and a race is in progress. Otherwise a
                                // scheduled race with the same id is told by broadcast.
                                if (session.getLastRaceId().equals(id) && application.getSession().isInRace()){
                                    showNotification(getString(R.string.canceled_race_title), getString(R.string.canceled_race_body));

                                    // The session is marked as canceled by the client before
                                    // MapRaceActivity is notified or launched below.
                                    final String canceledStatus = RideStatuses.CANCELED_BY_CLIENT_ID;
                                    application.getSession().setRaceStatus(canceledStatus);

                                    // An open MapRaceActivity is told through the
                                    // "cancelamentRace" broadcast. Otherwise the activity is
                                    // started with both the meeting-request and cancellation
                                    // extras, and NEW_TASK is needed to start it from a service.
                                    if (MapRaceActivity.raceActivityOpen){
                                        Intent i = new Intent("cancelamentRace");
                                        i.putExtra("cancelamento", "sim");
                                        getApplicationContext().sendBroadcast(i);
                                    }else {
                                        Intent intent = new Intent(getApplicationContext(), MapRaceActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        intent.putExtra(AppConstants.meetingRequest,true);
                                        intent.putExtra(AppConstants.extraCancellation, true);

                                        getApplicationContext().startActivity(intent);
                                    }
                                }
                                else if (session.isSecondProgramedRace()){

                                    // This id match ignores case, unlike the equals check for the
                                    // current race above.
                                    if(session.getProgramedRaceId().equalsIgnoreCase(id)){
                                        Intent i = new Intent(AppConstants.programedRaceCanceled);
                                        getApplicationContext().sendBroadcast(i);
                                    }
                                }


                            }else if (jsonObject.get("action").toString()
                                    .equalsIgnoreCase("forceUpdate")){

                                // The intensity and versionCode values are read from the top-level
                                // message data, not from the nested JSON, so either is null when
                                // the message lacks that key.
                                application.getSession()
                                        .setForceUpdate(remoteMessage
                                                .getData().get("intensity"));
                                application.getSession()
                                        .setVersionCode(remoteMessage.getData().get("versionCode"));
                                Intent i = new Intent(AppConstants.forceUpdate);
                                getApplicationContext().sendBroadcast(i);
                                return;

                            }else {
                                // Actions that match no case show a notification only when they
                                // carry an "alert" text.
                                if (jsonObject.has("alert")){
                                    showNotification("Nova mensagem!", jsonObject.getString("alert"));
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            // Show a notification when the data carries a body.
            if (remoteMessage.getData().get("body") != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getData().get("body"));
                // The title may be null when the data has no "title" key. This reuses notification
                // id 320, so it replaces a notice shown earlier in the same call, such as the
                // cancellation notice.
                showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));

            }

        }


    }

    /**
     * Tapping the notification opens NotificationActivity with the body as its "alert" extra.
     */
    private void showNotification(String title, String body){
        Intent intent = new Intent(getApplicationContext(),
                NotificationActivity.class);

       intent.putExtra("alert", body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT gives the one request code this push's text; Android 12 and later need
        // the mutability flag.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Before API 26 channels do not exist and this id is ignored; from API 26 the channel is
        // created or refreshed each time a notification is shown.
        String channelId = "EXAMPLE_" + "com.example.driver.app";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = createChannelId();
        }

        NotificationCompat.Builder mBuilder;

        // The two builders differ only in their small icon. The content title is always the app
        // name, while the given title appears only as the ticker.
        if (AppUtils.useCarIcon()){
             mBuilder =  new NotificationCompat.Builder(getBaseContext(),channelId)
                     .setContentIntent(resultPendingIntent)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.car_ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

        }else {
            mBuilder =  new NotificationCompat.Builder(getBaseContext(),channelId)
                    .setContentIntent(resultPendingIntent)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }


        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id of 320 makes each new notification replace the previous one instead of
        // stacking.
        mNotificationManager.notify(320, mBuilder.build());
    }
    @RequiresApi(Build.VERSION_CODES.O)
    private String createChannelId() {
        String channelTitle = "push_service";
        // From API 26 the channel's default importance governs how the notification is shown, and
        // the builder's PRIORITY_HIGH applies only on older versions.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        String id = "EXAMPLE_" + "com.example.driver.app";
        String name = channelTitle;
        int importance1 = importance;

        NotificationChannel mChannel = new NotificationChannel(id, name, importance1);

        mChannel.setLightColor(Color.BLUE);

        // Private visibility hides the notification's content on a secure lock screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.createNotificationChannel(mChannel);

        return id;
    }

}
