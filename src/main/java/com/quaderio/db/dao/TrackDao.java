/*
 * Declares the track table operations: insert returning the new row id, delete of one point,
 * delete of all points, the first and last point by id, the newest point whose track_id is
 * 'track1', a row count, and all points of one track.
 */
package com.quaderio.db.dao;

import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.quaderio.db.tracking.TrackPoint;

import java.util.List;

@androidx.room.Dao
public interface TrackDao {

    @Insert
    long insert(TrackPoint trackPoint);

    @Delete
    void delete(TrackPoint trackPoint);

    @Query("DELETE FROM track WHERE 1=1")
    void deleteAll();

    @Query("SELECT * FROM track ORDER BY id ASC LIMIT 1")
    TrackPoint getFirst();

    @Query("SELECT * FROM track ORDER BY id DESC LIMIT 1")
    TrackPoint getLast();

    @Query("SELECT * FROM track WHERE track_id = 'track1' ORDER BY id DESC LIMIT 1")
    TrackPoint getLatestOfTrack1();

    @Query("SELECT COUNT(*) FROM track")
    long count();

    @Query("SELECT * FROM track WHERE track_id = :trackId")
    List<TrackPoint> getByTrackId(String trackId);
}
