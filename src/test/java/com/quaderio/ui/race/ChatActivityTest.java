/*
 * Exercises the race chat between driver and passenger in both directions. The test starts
 * ServiceListenerChat with the passenger's name and phone, waits for its live query subscription,
 * then opens ChatActivity with the same extras. Backend writes play the passenger's side: a
 * duplicated message must show once and raise a notification, and an entry without a time must
 * still raise a generic notice. The driver's typed message and quick reply must be appended to the
 * chat array and shown, the call button must dial the passenger's number, and a close broadcast
 * must finish the screen.
 */
package com.quaderio.ui.race;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ServiceListenerChat;
import com.quaderio.utils.AppConstants;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /** The backend outlives the test: a race it left in progress would send the next radar to it. */
    @After
    public void endRaces() throws Exception {
        Host.endRaces();
    }

    @Test
    public void chatsBothWaysWithThePassengerAndCallsHer() throws Exception {
        CustomApplication app = Host.logInDriver();
        String raceId = AcceptedRace.start(app);
        String chatPath = "classes/ChatCorrida/" + app.getSession().getChatId(raceId);
        // MapRaceActivity starts the chat listener with the passenger's data; the host runs it.
        Intent passenger = new Intent().putExtra("nome", "Maria Passageira").putExtra("telPassageiro", "11955554444");
        ServiceController<ServiceListenerChat> listener = Robolectric.buildService(ServiceListenerChat.class, passenger)
                .create().startCommand(0, 1);
        // The only sign that the listener is subscribed is the live query client's log, so the
        // test polls it before writing to the chat.
        Host.await("chat subscribed", () -> ShadowLog.getLogsForTag("ParseLiveQueryClient").stream()
                .anyMatch(log -> log.msg.contains("\"subscribed\"")));
        // Copying the passenger intent gives the screen the same extras without sharing the
        // service's intent object.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(passenger)).setup().get();
        RecyclerView list = chat.findViewById(R.id.recyclerview_message_list);

        // The passenger's app writes an empty chat, then one message twice (a retry).
        Host.master("PUT", chatPath, "{\"chat\":[]}");
        String message = "{\"passageiro\":\"passag0001\",\"mensagem\":\"Estou na portaria\",\"time\":\"1700000000000\"}";
        Host.master("PUT", chatPath, "{\"chat\":{\"__op\":\"Add\",\"objects\":[" + message + "," + message + "]}}");
        // Two identical entries give a single list item, so the repeated message is shown only
        // once.
        Host.await("passenger message shown", () -> list.getAdapter().getItemCount() == 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Estou na portaria", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ((EditText) chat.findViewById(R.id.edittext_message)).setText("Chego em 2 minutos");
        chat.findViewById(R.id.send_message_chat).performClick();
        // Lets one second of main-looper time pass between the typed message and the quick reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView quickReplies = chat.findViewById(R.id.prefabMessages);
        quickReplies.getChildAt(0).performClick();
        String quickReply = chat.getResources().getStringArray(R.array.prefab_messages)[0];
        // The backend holds 4 entries: the two passenger copies at 0 and 1, the typed message at 2
        // and the quick reply at 3. The list shows 3 because the duplicate appears once.
        Host.await("driver messages saved", () -> Host.master("GET", chatPath, null).optJSONArray("chat").length() == 4);
        JSONArray saved = Host.master("GET", chatPath, null).getJSONArray("chat");
        assertEquals(Host.DRIVER_ID, saved.getJSONObject(2).getString("motorista"));
        assertEquals("Chego em 2 minutos", saved.getJSONObject(2).getString("mensagem"));
        assertEquals(quickReply, saved.getJSONObject(3).getString("mensagem"));
        Host.await("own messages shown", () -> list.getAdapter().getItemCount() == 3);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        chat.findViewById(R.id.btCallOnChat).performClick();
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the phone number passed to the listener, as a tel URI.
        assertEquals("tel:11955554444", call.getDataString());

        // An entry the app cannot read (no time) still tells the driver that a message came.
        Host.master("PUT", chatPath, "{\"chat\":[{\"passageiro\":\"passag0001\",\"mensagem\":\"Oi\"}]}");
        // The newest notification, not a second one, must carry the generic text.
        Host.await("fallback notice", () -> "Chegou uma mensagem!".equals(shadowOf(notifications).getAllNotifications()
                .get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        // The close flag finishes the screen and marks the chat closed.
        LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent(AppConstants.chatUpdate).putExtra("close", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isFinishing());
        assertFalse(ServiceListenerChat.isChatOpen);
        // Destroys the listener so that its subscription does not outlive the test.
        listener.destroy();
    }
}
