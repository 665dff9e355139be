/*
 * Declares the Room database that holds the track table of TrackPoint rows and hands out one
 * shared instance. getInstance builds it lazily from the application context and allows queries on
 * the main thread. clearInstance drops the reference, so the next call builds a fresh instance.
 */
package com.quaderio.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.quaderio.db.dao.TrackDao;
import com.quaderio.db.tracking.TrackPoint;

@androidx.room.Database(entities = {TrackPoint.class}, version = 1, exportSchema=false)
public abstract class AppRoomDatabase extends RoomDatabase {

    public abstract TrackDao trackDao();

    private static AppRoomDatabase instance;

    public static synchronized AppRoomDatabase getInstance(Context context) {

        if (instance == null) {
            instance = Room.databaseBuilder(
                    context.getApplicationContext(), AppRoomDatabase.class, "app-room-database")
                    .allowMainThreadQueries()
                    .build();

        }

        return instance;
    }

    public static void clearInstance(){

        instance = null;
    }
}
