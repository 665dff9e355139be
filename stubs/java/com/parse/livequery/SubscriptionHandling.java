// Part of the small replacement for Parse LiveQuery's com.parse.livequery.SubscriptionHandling
// (not served): one subscription of ParseLiveQueryClient and the callbacks given for its events.
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionHandling<T extends ParseObject> {

    public enum Event {
        CREATE, ENTER, UPDATE, LEAVE, DELETE
    }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    final int requestId;
    final ParseQuery<T> query;
    private final Map<Event, List<HandleEventCallback<T>>> callbacks = new ConcurrentHashMap<>();

    SubscriptionHandling(int requestId, ParseQuery<T> query) {
        this.requestId = requestId;
        this.query = query;
    }

    /**
     * This stub takes only event callbacks, whereas the library also takes error, subscribe and
     * unsubscribe callbacks.
     */
    public SubscriptionHandling<T> handleEvent(Event event, HandleEventCallback<T> callback) {
        callbacks.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(callback);
        return this;
    }

    void didReceive(Event event, T object) {
        List<HandleEventCallback<T>> eventCallbacks = callbacks.get(event);
        if (eventCallbacks != null) {
            for (HandleEventCallback<T> callback : eventCallbacks) {
                callback.onEvent(query, object);
            }
        }
    }
}
