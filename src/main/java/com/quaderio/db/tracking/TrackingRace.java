/*
 * Builds a race summary from stored track points. build reads a start and end point for the time
 * span, loads both tracks by id, sums each track's leg distances and turns both tracks into one
 * JSON string. The object is filled only by build; the getters read those fields, and toString
 * dumps the whole object as JSON through Gson.
 */
package com.quaderio.db.tracking;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.instacart.library.truetime.TrueTime;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.db.dao.TrackDao;
import com.quaderio.utils.AppConstants;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingRace implements Serializable {

    private static String TAG = TrackingRace.class.getSimpleName();
    private double distanceOne;
    private double distanceTwo;
    private String json;
    private long startTime;
    private long endTime;


    public double getTotalDistance(){
        return  distanceOne +distanceTwo;
    }
    public double getDistanceOne() {
        return distanceOne;
    }

    public double getDistanceTwo() {
        return distanceTwo;
    }

    public String getJson() {
        return json;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns null when any step throws. For example, when both end-point queries return null,
     * reading endPoint.createdAt throws a NullPointerException, which is caught below.
     */
    public static TrackingRace build(Context context){
        Log.d(TAG, "build");
        TrackingRace trackingRace = null;
        try {
            AppRoomDatabase appRoomDatabase = AppRoomDatabase.getInstance(context);
            trackingRace = new TrackingRace();

            final TrackDao trackDao = appRoomDatabase.trackDao();
            TrackPoint startPoint = trackDao.getFirst();
            TrackPoint endPoint;
            // The end point is the latest point of track 1 when one exists; the last stored point
            // is used only when that query returns null.
            TrackPoint trackPoint = trackDao.getLatestOfTrack1();
            if (trackPoint != null){
                endPoint = trackPoint;
            }else {
                endPoint = trackDao.getLast();
            }

            List<TrackPoint> track1 = trackDao.getByTrackId(AppConstants.track1);
            List<TrackPoint> track2 = trackDao.getByTrackId(AppConstants.track2);

            long startTime;
            long endTime;

            // With no first point, the start time falls back to TrueTime's clock, which is set up
            // first when it is not initialized.
            if (startPoint == null) {
                if (!TrueTime.isInitialized()){
                    TrueTime.build().initialize();
                }
                startTime = TrueTime.now().getTime();

            }else {
                startTime = startPoint.createdAt;
            }
            endTime = endPoint.createdAt;


            // Location.distanceTo works in meters, so both totals and getTotalDistance are in
            // meters.
            double distanceOne = calculateDistance(track1);
            double distanceTwo = calculateDistance(track2);

            trackingRace.distanceOne = distanceOne;
            trackingRace.distanceTwo = distanceTwo;
            trackingRace.startTime = startTime;
            trackingRace.endTime = endTime;

            // Only @Expose fields (lat, lon, created_at) are serialized, so pointId and trackId
            // stay out of the JSON.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            JSONObject trackDataJson = new JSONObject();
            // Gson's output is parsed back into a JSONArray so it nests as a real array and not as
            // a quoted string, giving an object with one array per track id.
            trackDataJson.put(AppConstants.track1, new JSONArray(gson.toJson(track1)));
            trackDataJson.put(AppConstants.track2, new JSONArray(gson.toJson(track2)));

            trackingRace.json = trackDataJson.toString();

            Log.d(TAG, "trackingRace="+trackingRace);
        } catch (Exception ex) {
            ex.printStackTrace();
            trackingRace = null;
        }
        return trackingRace;
    }
    /**
     * Adds up the distances between consecutive points in list order; an empty or single-point
     * list yields 0.
     */
    private static double calculateDistance(List<TrackPoint> points){
        double distance = 0;
        TrackPoint lastPosition = null;
        for (TrackPoint position : points) {
            if (lastPosition != null){

                // The empty provider name is enough here because these Location objects only carry
                // coordinates for distanceTo.
                Location lastLocation = new Location("");
                lastLocation.setLatitude(lastPosition.latitude);
                lastLocation.setLongitude(lastPosition.longitude);

                Location currentLocation = new Location("");
                currentLocation.setLatitude(position.latitude);
                currentLocation.setLongitude(position.longitude);

                float referenceDistance = lastLocation.distanceTo(currentLocation);

                // A leg of 3000 m or more is left out, but its point still becomes the next
                // reference. For points A, B, C with A–B 5000 m and B–C 200 m, the result is 200.
                if (referenceDistance < 3000){
                    distance += referenceDistance;
                }
            }
            lastPosition = position;

        }
        return distance;
    }


    @NonNull
    @Override
    public String toString() {
        // Serializes every non-static field, including the full json string, so this log output
        // can be long.
        return new Gson().toJson(this);
    }
}
