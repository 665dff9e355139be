package com.quaderio.db;

import android.content.Context;

import androidx.k.u;
import androidx.k.v;

import com.quaderio.db.dao.TrackDao;
import com.quaderio.db.tracking.TrackPoint;

@androidx.k.c_2(a = {TrackPoint.class}, b = 1, c=false)
public abstract class AppRoomDatabase extends v {

    public abstract TrackDao trackDao();

    private static AppRoomDatabase instance;

    // Built once from the application context, so it holds no activity. clearInstance only drops
    // the reference, and the next call builds a new instance.
    public static AppRoomDatabase getInstance(Context context) {

        if (instance == null) {
            instance = u.a(
                    context.getApplicationContext(), AppRoomDatabase.class, "app-room-database")
                    .a()
                    .c();

        }

        return instance;
    }

    public static void clearInstance(){

        instance = null;
    }
}
