/*
 * Chat screen between the driver and the passenger of the last race. Messages live in a static
 * list that loadMessages rebuilds from session JSON on resume and on each chatUpdate local
 * broadcast. saveMessages writes the list back to the session on back press and when instance
 * state is saved. The static flags isChatOpen and hasChatUpdate on ServiceListenerChat are set
 * from here. Sending adds the message to the list at once and appends it to a chat log object on
 * Parse, whose id the session caches per race.
 */
package com.quaderio.ui.race;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.ServiceListenerChat;
import com.quaderio.adapters.ChatMessage;
import com.quaderio.adapters.MessageAdapter;
import com.quaderio.adapters.PrefabMessageAdapter;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class ChatActivity extends MasterActivity {

    private String passengerPhone;
    private String photoUrl;
    private String passengerName;

    /**
     * Static, so it is shared by every instance and outlives this one. It can still be null when
     * onCreate builds the first adapter; onResume then replaces it.
     */
    private static ArrayList<ChatMessage> messages;

    public View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendMessage(messageInput.getText().toString());
        }
    };

    public View.OnClickListener callClickListener = new View.OnClickListener() {
        ChatMessage lastMessage = null;
        long lastClickTime = 0L;

        @Override
        public void onClick(View v) {
            callPassenger();
        }
    };

    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private MessageAdapter messageAdapter;
    private TextView titleView;
    private Button callButton, backButton;
    private EditText messageInput;
    private ImageButton sendButton;
    private ImageView profileImage;

    private RecyclerView messageList;
    private RecyclerView prefabList;

    private NotificationCompat.Builder notificationBuilder;

    private boolean hiddenNumber;

    /**
     * Passed to AppUtils.callNumber when calling the passenger.
     */
    private final int requestCode = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        Intent elIntent = getIntent();

        messageList = (RecyclerView) findViewById(R.id.recyclerview_message_list);

        titleView = findViewById(R.id.tvTitle);
        profileImage = findViewById(R.id.imgProfile);
        messageInput = (EditText) findViewById(R.id.edittext_message);
        sendButton = (ImageButton) findViewById(R.id.send_message_chat);
        callButton = (Button) findViewById(R.id.btCallOnChat);

        backButton = findViewById(R.id.btBack);

        prefabList = findViewById(R.id.prefabMessages);

        // If the number is hidden app-wide or by this extra, no phone is stored and the call
        // button is hidden.
        hiddenNumber = elIntent.getBooleanExtra("hiddenNumber", false);
        passengerName = elIntent.getStringExtra("nome");
        photoUrl = elIntent.getStringExtra("urlPhoto");

        if(getApp().getAppHelper().isPassengerNumberHidden() || hiddenNumber)
            callButton.setVisibility(View.GONE);
        else
            passengerPhone = elIntent.getStringExtra("telPassageiro");

        //listens for chat updates
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(AppConstants.chatUpdate));

        prefabList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        PrefabMessageAdapter prefabMessageAdapter = new PrefabMessageAdapter(ChatActivity.this);
        prefabList.setAdapter(prefabMessageAdapter);
        prefabMessageAdapter.notifyDataSetChanged();

        // Built from whatever the static list holds now; loadMessages in onResume swaps in a fresh
        // adapter over the loaded list.
        messageAdapter = new MessageAdapter(messages);
        messageList.setAdapter(messageAdapter);

        updateHeader();

        // Clears the service's pending-update flag once the screen is built.
        ServiceListenerChat.hasChatUpdate = false;

        sendButton.setOnClickListener(sendClickListener);
        // Repeats the earlier check, and also hides the button when no phone number came with the
        // intent.
        if(getApp().getAppHelper().isPassengerNumberHidden() || hiddenNumber || passengerPhone == null)
            callButton.setVisibility(View.GONE);

        callButton.setOnClickListener(callClickListener);

        backButton.setOnClickListener(backClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMessages();

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under the id R.drawable.ic_notification, so opening the
        // chat clears it.
        notificationManager.cancel(R.drawable.ic_notification);
    }

    /**
     * Reloads messages from the session JSON, falling back to an empty list when nothing is
     * stored. The adapter is rebuilt only once onCreate has made one. It also marks the chat as
     * open for ServiceListenerChat, unless the screen is finishing.
     */
    public void loadMessages() {

        // Replaces the static list with the session copy instead of merging into it.
        messages = new Gson().fromJson(getApp().getSession().getMessages(), new TypeToken<ArrayList<ChatMessage>>() {
        }.getType());

        if (messages == null) {
            messages = new ArrayList<>();
        }

        // Before onCreate has made an adapter, only the list is refreshed.
        if (messageAdapter != null && messageList != null) {
            messageAdapter = new MessageAdapter(messages);
            messageList.setAdapter(messageAdapter);
            messageAdapter.notifyDataSetChanged();

            scrollToLast();
        }

        // While the screen is finishing, the service is told the chat is closed.
        ServiceListenerChat.isChatOpen = !isFinishing();
    }

    public void saveMessages() {

        Gson gson = new Gson();
        String msgs = gson.toJson(messages);

        getApp().getSession().setMessages(msgs);

        // Saving also marks the chat closed for the service; the next loadMessages on resume marks
        // it open again.
        ServiceListenerChat.isChatOpen = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match the intent extras, except the hidden flag, which is stored under
        // "hiddenPhone" here and read back under that key on restore.
        outState.putString("telPassageiro", passengerPhone);
        outState.putBoolean("hiddenPhone", hiddenNumber);
        outState.putString("urlPhoto", photoUrl);
        outState.putString("nome", passengerName);

        saveMessages();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        passengerPhone = outState.getString("telPassageiro");
        hiddenNumber = outState.getBoolean("hiddenPhone");
        passengerName = outState.getString("nome");
        photoUrl = outState.getString("urlPhoto");

        // Reloads the list from the session copy that onSaveInstanceState wrote.
        loadMessages();
        updateHeader();

        super.onRestoreInstanceState(outState);
    }

    private void callPassenger() {
        // Only reachable while the call button is visible, which requires a non-null phone.
        AppUtils.callNumber(this, passengerPhone, requestCode);
    }

    @Override
    public void onBackPressed() {
        // Persists the list before leaving, so the next load includes the messages sent here.
        saveMessages();
        super.onBackPressed();
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        //removes broadcastreceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so updates arrive for as long as the
     * activity exists, even while it is paused. A broadcast whose "close" extra is true finishes
     * the screen and still reloads, which sets isChatOpen to false because isFinishing is then
     * true.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConstants.chatUpdate)) {

                if (intent.hasExtra("close") && intent.getBooleanExtra("close", false)) {
                    finish();
                }
                loadMessages();
            }
        }
    };

    //atualization of title with passenger name and photo
    public void updateHeader() {
        if (photoUrl != null) {

            // Tries Picasso's offline cache first, and only on an error loads photoUrl again from
            // the network.
            Picasso.with(getBaseContext())
                    .load(photoUrl)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(profileImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Picasso.with(getBaseContext())
                                    .load(photoUrl)
                                    .into(profileImage);
                        }
                    });
        }
        if (passengerName != null) {
            titleView.setText(passengerName);
        }
    }

    private void scrollToLast() {
        messageList.scrollToPosition(messages.size() - 1);
    }

    public void sendMessage(String message) {
        // Blank or whitespace-only text is ignored.
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }

        // Without a cached chat id for the last race, this press only fetches the race's chat
        // pointer and caches its id. The typed text is not sent and stays in the input, so a
        // second press sends it.
        if (app.getSession().getChatId(app.getSession().getLastRaceId()) == null ||
                app.getSession().getChatId(app.getSession().getLastRaceId()).equalsIgnoreCase("")) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.raceClassName);
            query.selectKeys(Collections.singletonList("chat"));

            query.getInBackground(app.getSession().getLastRaceId(), new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {

                    // The cache key is the race id and the value is the chat object's id.
                    if (e == null && object != null && object.getParseObject(AppConstants.chatKey) != null) {
                        app.getSession().setChatId(object.getObjectId(), object.getParseObject(AppConstants.chatKey).getObjectId());
                    }

                }
            });

            return;

        }

        SimpleDateFormat stringFormat = new SimpleDateFormat("hh:mm");

        final ChatMessage chatMessage = new ChatMessage(app.getSession().getDriverId(),
                message, true,
                Calendar.getInstance());

        // Read count 0 marks the message as not yet saved on the server; the save callback raises
        // it to 1.
        ChatMessage.setReadCount(chatMessage.getId(), 0);

        // The message appears right away, before the save finishes. A failed save leaves it in the
        // list with count 0.
        messages.add(chatMessage);

        // A pointer built from the cached id, so the append goes out without fetching the chat log
        // first.
        final ParseObject chatLog = ParseObject.createWithoutData(AppConstants.chatRaceLogClass, app.getSession().getChatId(app.getSession().getLastRaceId()));
        // Appends to the "chat" array of the object named by the chat id.
        chatLog.add("chat", messageToMap(chatMessage));
        chatLog.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    ChatMessage.setReadCount(chatMessage.getId(), 1);
                    messageAdapter.notifyDataSetChanged();

                    scrollToLast();
                }
            }
        });

        // Refreshes for the message just added; the save callback refreshes again when the count
        // changes.
        messageAdapter.notifyDataSetChanged();
        scrollToLast();

        messageInput.setText("");
    }

    /**
     * Server field names: "motorista" holds the sender id, "mensagem" the text, and "time" the
     * timestamp as epoch milliseconds in a decimal string. Example: 1.5 seconds after the epoch is
     * stored as "1500".
     */
    private HashMap messageToMap(ChatMessage message) {
        HashMap map = new HashMap();
        map.put("motorista", message.getId());
        map.put("mensagem", message.getText());
        map.put("time", Long.toString(message.getTimestamp().getTimeInMillis()));

        return map;
    }

}
