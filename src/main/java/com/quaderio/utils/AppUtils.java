/*
 * Stateless helpers for the Android screens and services: analytics events, dialogs and snackbars,
 * connectivity and time checks, reverse geocoding, phone calls behind a permission check, the
 * driver login check, upload of stored race-push logs, status labels, date and boolean parsing,
 * and bitmap downscaling. No helper keeps state of its own. The session is passed in or read from
 * CustomApplication, and TrueTime and the Parse user come from their libraries.
 * scheduleRaceLogAlarm sets up an hourly broadcast to BroadcastLogRaces, and sendPendingRacePushes
 * drains the log entries held in the session. The last three methods return fixed values that
 * select build-wide behaviour.
 */
package com.quaderio.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.instacart.library.truetime.TrueTime;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quaderio.CustomApplication;
import com.quaderio.data.LogRacePush;
import com.quaderio.services.BroadcastLogRaces;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * Largest side, in pixels, of a bitmap given to adjustBitmap.
     */
    private static final int MAX_BITMAP_SIZE = 800;

    /**
     * The screen parameter is the simple class name of the context passed in, so an application
     * context logs the application class rather than a screen.
     */
    public static void logEvent(String eventName, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("screen", context.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    /**
     * The item id is sent as text, as Firebase item ids are strings.
     */
    public static void logSelectContent(FirebaseAnalytics analytics, int itemId, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(itemId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * A null listener still closes the dialog when the button is pressed; nothing else runs.
     */
    public static void showAlert(Activity activity, String title, String message, String button) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    /**
     * The dialog cannot be dismissed; its button closes the app.
     */
    public static void showClosingAlert(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes this activity and the ones below it in the task that share its
                        // affinity, so no earlier screen comes back.
                        activity.finishAffinity();
                    }
                })
                .show();
    }

    public static void showMessage(Activity activity, String message, int backgroundColor, int textColor) {
        // The snackbar is anchored on the window's content view, so it works whatever layout the
        // activity uses.
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(backgroundColor)
                .setTextColor(textColor)
                .show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Network time once TrueTime is initialized, the device clock before that.
     */
    public static Date getCurrentDate() {
        // Checked first because TrueTime only has a network time after its initialization has
        // succeeded.
        if (TrueTime.isInitialized()) {
            return TrueTime.now();
        }
        return new Date();
    }

    /**
     * Gives null when the geocoder finds nothing or fails.
     */
    public static Address getAddress(Context context, LatLng latLng) {
        // A Brazilian Portuguese locale keeps address lines in that language, whatever the device
        // language is. At most one result is requested.
        Geocoder geocoder = new Geocoder(context, new Locale("pt", "BR"));
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatAddress(Address address) {
        // The address must not be null, so a result of getAddress needs checking before it is
        // passed here.
        return address.getAddressLine(0);
    }

    public static boolean contains(String[] values, String value) {
        // Compares with equals, so a null value matches a null entry. Example: {"a","b"} with "b"
        // gives true.
        return Arrays.asList(values).contains(value);
    }

    /**
     * Without the call permission, it is requested with requestCode and no call is made.
     */
    public static void callNumber(Activity activity, String number, int requestCode) {
        // When permission is missing, the answer arrives in the activity's permission callback
        // under requestCode; this method does not retry, so the caller must call it again after
        // the grant.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            // ACTION_CALL places the call directly, without the dialer asking for confirmation.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            activity.startActivity(callIntent);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, requestCode);
        }
    }

    public static boolean isDriverLogged(Context context) {
        // Both the Parse user and the session flag must agree. The context has to belong to a
        // CustomApplication, or the cast fails.
        return ParseUser.getCurrentUser() != null
                && ((CustomApplication) context.getApplicationContext()).getSession().isLoggedIn();
    }

    /**
     * Sends each stored race-push log to the backend and drops the ones that were saved.
     */
    public static void sendPendingRacePushes(final SessionManager session) {
        // Each save runs in the background and the session entry is deleted only in its callback,
        // so an entry whose save fails stays stored and is sent again on the next call.
        for (final LogRacePush racePush : session.getAllRacePushes()) {
            try {
                ParseObject pushLog = new ParseObject("LogPushCorrida");
                // Points to the race by the stored key, used as the objectId, without fetching it.
                pushLog.put(AppConstants.race, ParseObject.createWithoutData(AppConstants.raceClassName, racePush.key));
                // The stored value must be JSON object text; otherwise the entry is skipped, stays
                // in the session and fails again on every call.
                pushLog.put("log", new JSONObject(racePush.val));
                pushLog.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            session.deleteRacePush(racePush.key);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeats BroadcastLogRaces every hour, so pending race-push logs are sent while the app
     * runs.
     */
    public static void scheduleRaceLogAlarm(Activity activity) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same intent give the same PendingIntent each time, so calling
        // this again replaces the alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity, BroadcastLogRaces.class), 0);
        // Inexact elapsed-time alarms wake the device and may be batched; the first one fires
        // about an hour after scheduling.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, alarmIntent);
    }

    public static String getStatusLabel(String statusId) {
        // Any id not matched below keeps "Nenhum". A null statusId throws, because equals is
        // called on it.
        String label = "Nenhum";

        if (statusId.equals(RideStatuses.PENDING_ID)) {
            label = "Aguardando resposta";
        } else if (statusId.equals(RideStatuses.FINISHED_ID)) {
            label = "Finalizada";
        } else if (statusId.equals(RideStatuses.CANCELED_BY_CLIENT_ID)) {
            label = "Cancelada pelo passageiro";
        } else if (statusId.equals(RideStatuses.WAITING_PASSENGER_ID)) {
            label = "Aguardando passageiro";
        } else if (statusId.equals(RideStatuses.ACCEPTED_ID)) {
            label = "Aceita";
        } else if (statusId.equals(RideStatuses.CANCELED_BY_DRIVER_ID)) {
            label = "Cancelada pelo motorista";
        } else if (statusId.equals(RideStatuses.ABORTED_ID)) {
            label = "Abortada";
        } else if (statusId.equals(RideStatuses.LOST_ID)) {
            label = "Perdida";
        } else if (statusId.equals(RideStatuses.IN_PROGRESS_ID)) {
            label = "Em andamento";
        }

        return label;
    }

    public static String booleanToString(boolean value) {
        return String.valueOf(value);
    }

    /**
     * Only "true" in any letter case gives true. Example: "TRUE" gives true, while "yes" and null
     * give false.
     */
    public static boolean stringToBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * Reads "dd/MM/yyyy"; text in any other form gives null.
     */
    public static Date parseDate(String date) {
        try {
            // A new formatter is made per call, so no instance is shared between threads. It is
            // lenient by default, so "31/02/2020" rolls over to 2 March 2020 instead of giving
            // null.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(date);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scales the bitmap down so its largest side is at most MAX_BITMAP_SIZE, keeping the aspect
     * ratio. Smaller bitmaps are returned as they are.
     */
    public static Bitmap adjustBitmap(Context context, Bitmap bitmap) {
        int largestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largestSide <= MAX_BITMAP_SIZE) {
            return bitmap;
        }

        // Worked example: 1600x1200 gives a scale of 0.5 and a result of 800x600; 1000x333 gives
        // 0.8, so 800x266 after rounding 266.4.
        float scale = (float) MAX_BITMAP_SIZE / largestSide;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public static boolean shouldShowSplash() {
        return true;
    }

    /**
     * Wheelchair and pet options (car) instead of the disposable cap (motorcycle).
     */
    public static boolean useExtendedVehicleOptions() {
        return false;
    }

    public static boolean useCarIcon() {
        return false;
    }
}
