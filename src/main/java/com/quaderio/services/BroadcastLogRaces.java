/*
 * Alarm receiver: on each broadcast it checks that a driver is logged in and then asks AppUtils to
 * send pending race pushes using the application's session.
 */
package com.quaderio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quaderio.CustomApplication;
import com.quaderio.utils.AppUtils;

public class BroadcastLogRaces extends BroadcastReceiver{

    private static String TAG = BroadcastLogRaces.class.getName();
    private CustomApplication application;



    public BroadcastLogRaces(){

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Recebeu alarme");
        // Must be set before handleAlarm runs, because handleAlarm reads the session through this
        // field.
        application = (CustomApplication) context.getApplicationContext();

        if (AppUtils.isDriverLogged(context))
        {
            handleAlarm();
        }

    }


    private void handleAlarm(){
        AppUtils.sendPendingRacePushes(application.getSession());
    }


}
