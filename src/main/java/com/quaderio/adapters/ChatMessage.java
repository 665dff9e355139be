/*
 * Holds one chat message (id, text, whether this side sent it, timestamp and read count) and keeps
 * a static map from id to message. Read counts that arrive by id can then be applied to the
 * matching object, which MessageAdapter reads when it draws a sent bubble.
 */
package com.quaderio.adapters;

import java.util.Calendar;
import java.util.HashMap;

public class ChatMessage {
    // Every created message registers itself here so its read count can be updated by id
    public static HashMap<String, ChatMessage> messagesById = new HashMap<>();
    private String id;

    private String text;
    private boolean sent;
    private Calendar timestamp;
    private int readCount;

    public ChatMessage(String messageId, String text,boolean sent,Calendar timestamp){
        this.id = messageId;
        this.text = text;
        this.sent = sent;
        this.timestamp = timestamp;
        // A second message built with the same id replaces the first in the map, so later
        // read-count updates reach only the newest one.
        messagesById.put(messageId, this);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Calendar timestamp) {
        this.timestamp = timestamp;
    }

    public int getReadCount() {
        return readCount;
    }

    public static void setReadCount(String messageId, int readCount) {
        ChatMessage cm = messagesById.get(messageId);
        // Ids that were never registered are ignored without error.
        if (cm == null) return;
        cm.readCount = readCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
