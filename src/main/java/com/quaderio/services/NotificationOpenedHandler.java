/*
 * Handles a tap on a OneSignal push. It takes the alert text from the payload, ignores the event
 * when there is none, and opens NotificationActivity with the text and a flag marking a OneSignal
 * push. FLAG_ACTIVITY_NEW_TASK lets the stored context start the activity even when it is not an
 * activity. REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
 */
package com.quaderio.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quaderio.ui.NotificationActivity;
import com.quaderio.utils.AppConstants;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    /**
     * Context given at construction; it is kept for the handler's lifetime and used to start the
     * activity.
     */
    private Context context;

    public NotificationOpenedHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        final OSNotificationAction.ActionType actionType = result.action.type;

        final String alert;

        // When result.notification.payload.additionalData exists, the alert comes only from its
        // message entry. A missing entry gives null and drops the push, with no fallback to
        // result.notification.payload.body.
        if (result.notification.payload.additionalData != null)
            alert = result.notification.payload.additionalData.optString(AppConstants.message, null);
        else
            alert = result.notification.payload.body;

        if (alert == null) return;

        // A pressed button is only logged with its action id; it opens the same screen as a plain
        // tap.
        if (actionType == OSNotificationAction.ActionType.ActionTaken)
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);

        final Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("oneSignalPush", true);
        intent.putExtra("alert", alert);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
