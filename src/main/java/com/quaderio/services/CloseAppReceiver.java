package com.quaderio.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaderio.CustomApplication;
import com.quaderio.utils.DriverStatuses;

/**
 * The "desligar app" action of the notifications: takes the driver offline, stops the location
 * service and the bubble, and closes the app's screens.
 */
public class CloseAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CustomApplication application = (CustomApplication) context.getApplicationContext();

        application.updateTaxistaStatus(DriverStatuses.getBusyStatus());
        application.stopLocationService();
        context.stopService(new Intent(context, BubbleService.class));

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }
}
