/*
 * Keeps a Parse Live Query subscription on the chat of the session's last ride and turns incoming
 * passenger messages into notifications. onCreate sets up the notification channel and subscribes;
 * when the session has no chat id for the ride yet, fetchRideChat loads the ride, creates and
 * saves a chat object if the ride has none, stores its id and calls subscribeToChat again. Each
 * update rebuilds the whole message list from the chat array, stores it in the session as JSON,
 * and sends a local broadcast while isChatOpen is true. Passenger details arrive as onStartCommand
 * extras and are used only to build the notification's tap intent.
 */
package com.quaderio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.mobapps.driver.flow.R;
import com.quaderio.adapters.ChatMessage;
import com.quaderio.ui.race.ChatActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.SubscriptionHandling;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListenerChat extends Service {

    private NotificationManager notificationManager;

    /**
     * Read on every update: while true, a local broadcast with the chatUpdate action is sent.
     */
    public static boolean isChatOpen = false;
    /**
     * Set true on every update event; nothing in this class clears it.
     */
    public static boolean hasChatUpdate = false;

    private CustomApplication app;
    /**
     * One client per service instance: subscribeToChat subscribes through it, and onDestroy
     * unsubscribes and disconnects it.
     */
    private ParseLiveQueryClient liveQueryClient = ParseLiveQueryClient.Factory.getClient();

    private String passengerPhotoUrl;
    private String passengerName;
    private String passengerPhone;
    /**
     * When true the phone extra is not read, so passengerPhone keeps its earlier value, which is
     * null on a fresh service.
     */
    private boolean numberHidden;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service can be started again with a null intent, and the stored passenger fields
        // then stay as they were.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            numberHidden = extras.getBoolean("hiddenNumber", false);
            if (!numberHidden) {
                passengerPhone = intent.getStringExtra("telPassageiro");
            }
            passengerName = intent.getStringExtra("nome");
            passengerPhotoUrl = intent.getStringExtra("urlPhoto");
        }
        // The base implementation returns a sticky start mode, which is how the null-intent case
        // above can arise.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(this);
        app = (CustomApplication) getApplication();
        createNotificationChannel(this);
        // Subscription happens once per service creation; later start commands only refresh the
        // passenger fields.
        subscribeToChat();
    }

    @Override
    public void onDestroy() {
        ParseQuery<ParseObject> parseQuery = new ParseQuery<>(AppConstants.chatRaceLogClass);
        // Builds a query of the same shape as the subscription (same class, objectId and selected
        // key) to name the subscription to remove.
        parseQuery.whereEqualTo("objectId", app.getSession().getChatId(app.getSession().getLastRaceId()));
        parseQuery.selectKeys(Collections.singletonList("chat"));
        liveQueryClient.unsubscribe(parseQuery);
        liveQueryClient.disconnect();
        super.onDestroy();
    }

    private void subscribeToChat() {
        // A null chat id means the chat object is not yet known locally; the fetch path ends by
        // calling this method again, which then takes the subscribe branch.
        if (app.getSession().getChatId(app.getSession().getLastRaceId()) == null) {
            fetchRideChat(app.getSession().getLastRaceId());
        } else {
            ParseQuery<ParseObject> parseQuery = new ParseQuery<>(AppConstants.chatRaceLogClass);
            parseQuery.whereEqualTo("objectId", app.getSession().getChatId(app.getSession().getLastRaceId()));
            parseQuery.selectKeys(Collections.singletonList("chat"));
            // Only UPDATE events are handled, so creating or deleting the chat object produces no
            // notification.
            liveQueryClient.subscribe(parseQuery).handleEvent(SubscriptionHandling.Event.UPDATE, new SubscriptionHandling.HandleEventCallback<ParseObject>() {
                @Override
                public void onEvent(ParseQuery<ParseObject> query, ParseObject object) {

                    // The whole array is parsed again on every update, and its result replaces the
                    // list stored in the session.
                    JSONArray jsonArray = object.getJSONArray("chat");
                    String lastMessage = null;
                    ArrayList<ChatMessage> chatMessages = new ArrayList<>();

                    hasChatUpdate = true;

                    if (jsonArray != null) {
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);

                                Calendar calendar = Calendar.getInstance();
                                // time holds epoch milliseconds as a string.
                                calendar.setTimeInMillis(Long.valueOf(jsonObj.getString("time")));
                                ChatMessage chatMessage = null;

                                // The sender key sets the direction: a motorista entry is marked
                                // sent (true), a passageiro entry received (false), and an entry
                                // with neither key is dropped.
                                if (jsonObj.has("motorista")) {
                                    chatMessage = new ChatMessage(jsonObj.getString("motorista"), jsonObj.getString("mensagem"), true, calendar);
                                } else if (jsonObj.has("passageiro")) {
                                    chatMessage = new ChatMessage(jsonObj.getString("passageiro"), jsonObj.getString("mensagem"), false, calendar);
                                }

                                // Skip a message whose timestamp repeats the previous one
                                if (chatMessage != null && (chatMessages.isEmpty() || chatMessage.getTimestamp().getTimeInMillis() != chatMessages.get(chatMessages.size() - 1).getTimestamp().getTimeInMillis())) {
                                    // Each kept message has its read count set to 1 under its id.
                                    ChatMessage.setReadCount(chatMessage.getId(), 1);
                                    chatMessages.add(chatMessage);
                                }
                            }

                            Gson gson = new Gson();
                            String json = gson.toJson(chatMessages);
                            // Gson turns the list into one JSON string so the session can hold it.
                            app.getSession().setMessages(json);

                            if (!chatMessages.isEmpty()) {
                                // Example: a passenger entry at 1000 followed by a driver entry at
                                // 2000 makes lastMessage the driver's text, and the check below
                                // then suppresses the notification.
                                lastMessage = chatMessages.get(chatMessages.size() - 1).getText();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed entry stops the loop, the messages parsed so far are not
                            // saved to the session, and this fallback text goes to the
                            // notification check.
                            lastMessage = "Chegou uma mensagem!";
                        }
                    }

                    if (isChatOpen) {
                        Intent intent = new Intent(AppConstants.chatUpdate);
                        LocalBroadcastManager.getInstance(ServiceListenerChat.this).sendBroadcast(intent);
                    }
                    // Notifies only when the last kept message came from the passenger, or with the
                    // fallback text when an unreadable entry left no message kept.
                    // lastMessage stays null when the object has no chat array or an empty one.
                    if (lastMessage != null && (chatMessages.isEmpty() || !chatMessages.get(chatMessages.size() - 1).isSent())) {
                        showNotification(lastMessage);
                    }
                }
            });
        }
    }

    /**
     * Loads the ride by id; on any error nothing else happens, and the service makes no further
     * attempt to subscribe.
     */
    private void fetchRideChat(String rideId) {
        ParseQuery<ParseObject> raceQuery = new ParseQuery<>(AppConstants.raceClassName);
        raceQuery.getInBackground(rideId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject race, ParseException e) {
                if (e == null) {
                    // A ride that already points to a chat only needs that chat's id stored before
                    // subscribing.
                    if (!race.has(AppConstants.chatKey)) {
                        createChatObject(race);
                    } else {
                        app.getSession().setChatId(race.getObjectId(),
                                race.getParseObject(AppConstants.chatKey).getObjectId());
                        subscribeToChat();
                    }
                }
            }
        });
    }

    /**
     * The new chat object copies the ride's ACL so it gets the same access rules, and it is saved
     * along with the ride through the pointer put on it.
     */
    private void createChatObject(final ParseObject race) {
        // If there's no chat created, then create one.
        ParseObject chatRaceLog = new ParseObject(AppConstants.chatRaceLogClass);
        chatRaceLog.setACL(race.getACL());
        race.put(AppConstants.chatKey, chatRaceLog);
        // After the save the chat object has an objectId, which is stored against the ride id; if
        // the save fails, no subscription follows.
        race.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    app.getSession().setChatId(race.getObjectId(),
                            race.getParseObject(AppConstants.chatKey).getObjectId());
                    subscribeToChat();
                }
            }
        });
    }

    @TargetApi(26)
    public void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26; on older devices the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "Chat Notification";
        String description = "Channel description";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel id "service" must match the id passed to NotificationCompat.Builder in
        // showNotification.
        NotificationChannel channel = new NotificationChannel("service", name, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Tapping the notification opens ChatActivity with the passenger extras taken from the last
     * start command.
     */
    public void showNotification(String msg) {
        Context context = this;
        Intent intent = new Intent(getBaseContext(), ChatActivity.class);
        intent.putExtra("telPassageiro", passengerPhone);
        intent.putExtra("hiddenNumber", numberHidden);
        intent.putExtra("nome", passengerName);
        intent.putExtra("urlPhoto", passengerPhotoUrl);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
        // existing ChatActivity in the task by removing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // UPDATE_CURRENT puts this race's passenger extras into the one request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "service");

        // The two branches differ only in the small icon.
        if (AppUtils.useCarIcon()) {
            builder.setContentIntent(pendingIntent)
                    .setContentTitle(getResources().getString(R.string.chat_mensagem))
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.car_ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            builder.setContentIntent(pendingIntent)
                    .setContentTitle(getResources().getString(R.string.chat_mensagem))
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Uri notificationSound = null;
        // Sound is attached only when the session enables it; on API 26 and above the channel's
        // sound settings govern playback instead.
        if (app.getSession().isNotificationSoundEnabled()) {
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(notificationSound);
        }

        Notification notification = builder.build();
        // A fixed notification id means each new message replaces the earlier chat notification
        // instead of adding another.
        notificationManager.notify(R.drawable.ic_notification, notification);
    }
}
