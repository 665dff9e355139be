// Small replacement for Parse LiveQuery's com.parse.livequery.ParseLiveQueryClient (not served): a
// client of the LiveQuery protocol over an OkHttp WebSocket. The ws URL is Parse's server URL with
// http(s) turned into ws(s). The socket opens on the first subscribe; after the server's
// "connected" every subscription is sent, and each event calls that subscription's callbacks on
// the socket's reader thread.
package com.parse.livequery;

import android.util.Log;

import com.parse.LiveQueryAccess;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Unlike the library's client, this one has no reconnect or listener registration, so a closed or
 * failed socket is only forgotten and the next subscribe opens a new one.
 */
public class ParseLiveQueryClient {

    private static final String TAG = "ParseLiveQueryClient";

    public static class Factory {
        public static ParseLiveQueryClient getClient() {
            return new ParseLiveQueryClient(LiveQueryAccess.serverUrl().replaceFirst("^http", "ws"));
        }
    }

    private final String url;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Map<Integer, SubscriptionHandling<?>> subscriptions = new LinkedHashMap<>();
    private int requestId;
    private WebSocket webSocket;
    private boolean connected;
    private String sessionToken;

    private ParseLiveQueryClient(String url) {
        this.url = url;
    }

    public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(++requestId, query);
        subscriptions.put(handling.requestId, handling);
        if (connected) {
            sendSubscribe(handling);
        } else if (webSocket == null) {
            webSocket = okHttpClient.newWebSocket(new Request.Builder().url(url).build(), new Listener());
        }
        return handling;
    }

    /**
     * Ends every subscription made with an equal query (same class, constraints and keys).
     */
    public synchronized <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        try {
            String queryJson = LiveQueryAccess.queryJSON(query).toString();
            Iterator<SubscriptionHandling<?>> iterator = subscriptions.values().iterator();
            while (iterator.hasNext()) {
                SubscriptionHandling<?> handling = iterator.next();
                if (queryJson.equals(LiveQueryAccess.queryJSON(handling.query).toString())) {
                    iterator.remove();
                    if (connected) {
                        webSocket.send(new JSONObject().put("op", "unsubscribe").put("requestId", handling.requestId).toString());
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "unsubscribe", e);
        }
    }

    public synchronized void disconnect() {
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        webSocket = null;
        connected = false;
    }

    private void sendSubscribe(SubscriptionHandling<?> handling) {
        try {
            webSocket.send(new JSONObject()
                    .put("op", "subscribe")
                    .put("requestId", handling.requestId)
                    .put("sessionToken", sessionToken)
                    .put("query", LiveQueryAccess.queryJSON(handling.query))
                    .toString());
        } catch (JSONException e) {
            Log.e(TAG, "subscribe", e);
        }
    }

    private <T extends ParseObject> void dispatch(SubscriptionHandling<T> handling, SubscriptionHandling.Event event, JSONObject object) {
        handling.didReceive(event, LiveQueryAccess.objectFromJSON(object, handling.query));
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            sessionToken = LiveQueryAccess.sessionToken();
            try {
                socket.send(new JSONObject()
                        .put("op", "connect")
                        .put("applicationId", LiveQueryAccess.applicationId())
                        .put("clientKey", LiveQueryAccess.clientKey())
                        .put("sessionToken", sessionToken)
                        .toString());
            } catch (JSONException e) {
                Log.e(TAG, "connect", e);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            SubscriptionHandling<?> handling;
            SubscriptionHandling.Event event;
            JSONObject message;
            try {
                message = new JSONObject(text);
                String op = message.getString("op");
                synchronized (ParseLiveQueryClient.this) {
                    if (socket != webSocket) {
                        return;
                    }
                    if (op.equals("connected")) {
                        connected = true;
                        for (SubscriptionHandling<?> subscription : subscriptions.values()) {
                            sendSubscribe(subscription);
                        }
                        return;
                    }
                    // Subscribe confirmations and server errors are only logged here, whereas the
                    // library passes them to the subscription's subscribe and error callbacks.
                    if (op.equals("subscribed") || op.equals("unsubscribed") || op.equals("error")) {
                        Log.d(TAG, text);
                        return;
                    }
                    event = SubscriptionHandling.Event.valueOf(op.toUpperCase(Locale.ROOT));
                    handling = subscriptions.get(message.getInt("requestId"));
                }
                if (handling != null) {
                    dispatch(handling, event, message.getJSONObject("object"));
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, "message " + text, e);
            }
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            Log.d(TAG, "closed " + code + " " + reason);
            forget(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            Log.e(TAG, "connection to " + url + " failed", t);
            forget(socket);
        }

        private void forget(WebSocket socket) {
            synchronized (ParseLiveQueryClient.this) {
                if (socket == webSocket) {
                    webSocket = null;
                    connected = false;
                }
            }
        }
    }
}
