package com.quaderio.db.dao;

import androidx.k.e;
import androidx.k.m;
import androidx.k.q;

import com.quaderio.db.tracking.TrackPoint;

import java.util.List;

@androidx.k.b_2
public interface TrackDao {

    @m
    long insert(TrackPoint trackPoint);

    @e
    void delete(TrackPoint trackPoint);

    /**
     * 1=1 matches every row.
     */
    @q(a = "DELETE FROM track WHERE 1=1")
    void deleteAll();

    /**
     * Ordered by id, which follows insertion, not by created_at. Returns null when the table is
     * empty.
     */
    @q(a = "SELECT * FROM track ORDER BY id ASC LIMIT 1")
    TrackPoint getFirst();

    @q(a = "SELECT * FROM track ORDER BY id DESC LIMIT 1")
    TrackPoint getLast();

    /**
     * Only matches rows whose track_id is the literal 'track1'.
     */
    @q(a = "SELECT * FROM track WHERE track_id = 'track1' ORDER BY id DESC LIMIT 1")
    TrackPoint getLatestOfTrack1();

    @q(a = "SELECT COUNT(*) FROM track")
    long count();

    /**
     * SQL equality never matches NULL, so points without a track_id can't be fetched here.
     */
    @q(a = "SELECT * FROM track WHERE track_id = :trackId")
    List<TrackPoint> getByTrackId(String trackId);
}
