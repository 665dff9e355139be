package com.quaderio.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quaderio.ui.NotificationActivity;
import com.quaderio.utils.AppConstants;
import com.onesignal.af;
import com.onesignal.ah;
import com.onesignal.as;

public class NotificationOpenedHandler implements as.j {

    private Context context;

    public NotificationOpenedHandler(Context context) {
        this.context = context;
    }

    @Override
    public void a(ah result) {
        final af.a_2 actionType = result.b.a;

        final String alert;

        // When result.a.d.f exists, the alert comes only from its message entry. A missing entry
        // gives null and drops the push, with no fallback to result.a.d.e.
        if (result.a.d.f != null)
            alert = result.a.d.f.optString(AppConstants.message, null);
        else
            alert = result.a.d.e;

        if (alert == null) return;

        if (actionType == af.a_2.ActionTaken)
            Log.i("OneSignalExample", "Button pressed with id: " + result.b.b);

        final Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("oneSignalPush", true);
        intent.putExtra("alert", alert);
        // NEW_TASK is needed because the handler's context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
