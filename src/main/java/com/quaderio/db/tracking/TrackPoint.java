/*
 * Room entity for one recorded GPS point in the "track" table; only latitude, longitude and
 * created_at carry @Expose, so an expose-filtering Gson writes just those three fields.
 */
package com.quaderio.db.tracking;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

@Entity(tableName = "track")
public class TrackPoint {

    @PrimaryKey(autoGenerate = true)
    public int pointId;

    @ColumnInfo(name = "lat")
    @Expose
    public double latitude;

    @ColumnInfo(name = "lon")
    @Expose
    public double longitude;

    @ColumnInfo(name = "track_id")
    public String trackId;

    @ColumnInfo(name = "created_at")
    @Expose
    public long createdAt;

}
