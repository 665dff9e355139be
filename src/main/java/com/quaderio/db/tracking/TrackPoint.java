package com.quaderio.db.tracking;

import androidx.k.g;
import androidx.k.p;

/**
 * One stored position sample; TrackingRace groups points by trackId and uses createdAt as race
 * start and end times.
 */
@g(a = "track")
public class TrackPoint {

    @p(a = true)
    public int pointId;

    @androidx.k.a_2(a = "lat")
    @com.google.a.a.a_2
    public double latitude;

    @androidx.k.a_2(a = "lon")
    @com.google.a.a.a_2
    public double longitude;

    @androidx.k.a_2(a = "track_id")
    public String trackId;

    @androidx.k.a_2(a = "created_at")
    @com.google.a.a.a_2
    public long createdAt;

}
