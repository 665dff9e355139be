/*
 * Implements TrackDao by hand, using Room's statement helpers against the RoomDatabase passed in.
 * Writes use an insertion adapter, a deletion adapter and a shared delete-all statement, and each
 * write runs inside a transaction on that database. Reads acquire a RoomSQLiteQuery, run it
 * through the database and copy cursor columns into new TrackPoint objects. In finally they close
 * the cursor and release the query back to Room's pool. The column names read here must match the
 * track table created in AppRoomDatabase_Impl.
 */
package com.quaderio.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quaderio.db.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public final class TrackDaoImpl implements TrackDao {
    /**
     * Owner of the connection and transactions that every method here uses.
     */
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter deletionAdapter;
    /**
     * Reused DELETE statement. Each acquire must be paired with a release, so the statement can be
     * handed out again.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public TrackDaoImpl(RoomDatabase trackRoomDatabase) {
        this.database = trackRoomDatabase;

        insertionAdapter = new EntityInsertionAdapter<TrackPoint>(trackRoomDatabase) {
            @Override
            public String createQuery() {
                // nullif turns a pointId of 0 into NULL, so SQLite assigns the next AUTOINCREMENT
                // id. For example, a point with pointId 0 gets the next free id. Any other pointId
                // is inserted as given, and OR ABORT makes the insert fail if that id already
                // exists.
                return "INSERT OR ABORT INTO `track`(`id`,`lat`,`lon`,`created_at`,`track_id`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TrackPoint trackPoint) {
                // Bind positions 1 to 5 follow the column order in createQuery.
                statement.bindLong(1, trackPoint.pointId);
                statement.bindDouble(2, trackPoint.latitude);
                statement.bindDouble(3, trackPoint.longitude);
                statement.bindLong(4, trackPoint.createdAt);

                // A null trackId is stored as SQL NULL, which the track_id column allows.
                if (trackPoint.trackId == null)
                    statement.bindNull(5);
                else
                    statement.bindString(5, trackPoint.trackId);
            }
        };

        deletionAdapter = new EntityDeletionOrUpdateAdapter<TrackPoint>(trackRoomDatabase) {
            @Override
            public String createQuery() {
                // Only the id is matched, so the point's other fields play no part.
                return "DELETE FROM `track` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TrackPoint trackPoint) {
                statement.bindLong(1, trackPoint.pointId);
            }
        };

        deleteAllStatement = new SharedSQLiteStatement(trackRoomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM track WHERE 1=1";
            }
        };

    }

    @Override
    public long insert(TrackPoint trackPoint) {
        // In each write, setTransactionSuccessful() sits after the work inside try, so it is reached
        // only on success. endTransaction() in finally runs on every path. Keep that order.
        database.beginTransaction();

        long rowId;
        try {
            // For an INTEGER PRIMARY KEY the returned rowid equals the new id. If the insert
            // throws, setTransactionSuccessful is skipped and endTransaction rolls the write back.
            rowId = this.insertionAdapter.insertAndReturnId(trackPoint);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return rowId;
    }

    @Override
    public void delete(TrackPoint trackPoint) {
        this.database.beginTransaction();

        try {
            // handle binds the point's id and runs the DELETE. A point whose id has no matching
            // row changes nothing.
            deletionAdapter.handle(trackPoint);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // Acquired before the transaction begins and released after endTransaction in finally, so
        // the shared statement is returned even if the delete throws.
        SupportSQLiteStatement statement = this.deleteAllStatement.acquire();

        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(statement);
        }
    }

    @Override
    public List<TrackPoint> getByTrackId(String trackId) {
        // The 1 declares one bind argument for the placeholder.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM track WHERE track_id = ?", 1);

        // Because track_id = NULL is never true in SQL, a null trackId returns an empty list, not
        // the rows that have no track.
        if (trackId == null)
            statement.bindNull(1);
        else
            statement.bindString(1, trackId);


        Cursor cursor = this.database.query(statement);

        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing,
            // instead of returning -1.
            int pointIdIndex = cursor.getColumnIndexOrThrow("id");
            int latIndex = cursor.getColumnIndexOrThrow("lat");
            int lonIndex = cursor.getColumnIndexOrThrow("lon");
            int createdAtIndex = cursor.getColumnIndexOrThrow("created_at");
            int trackIdIndex = cursor.getColumnIndexOrThrow("track_id");

            // Sized to the row count, so adding the rows never makes the list grow.
            List<TrackPoint> trackPoints = new ArrayList<TrackPoint>(cursor.getCount());

            // The cursor starts before the first row, so each row is visited once. No rows gives
            // an empty list, never null.
            while (cursor.moveToNext()) {
                TrackPoint trackPoint = new TrackPoint();
                trackPoint.pointId = cursor.getInt(pointIdIndex);
                trackPoint.latitude = cursor.getDouble(latIndex);
                trackPoint.longitude = cursor.getDouble(lonIndex);
                trackPoint.createdAt = cursor.getLong(createdAtIndex);
                trackPoint.trackId = cursor.getString(trackIdIndex);
                trackPoints.add(trackPoint);
            }


            return trackPoints;
        } finally {
            cursor.close();
            // Hands the query object back to Room's pool, so it must not be used after this.
            statement.release();
        }
    }

    @Override
    public TrackPoint getFirst() {
        // Lowest id. Under AUTOINCREMENT that is the earliest row, unless a point was inserted
        // with its own id.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM track ORDER BY id ASC LIMIT 1", 0);

        Cursor cursor = this.database.query(statement);

        try {
            int pointIdIndex = cursor.getColumnIndexOrThrow("id");
            int latIndex = cursor.getColumnIndexOrThrow("lat");
            int lonIndex = cursor.getColumnIndexOrThrow("lon");
            int createdAtIndex = cursor.getColumnIndexOrThrow("created_at");
            int trackIdIndex = cursor.getColumnIndexOrThrow("track_id");

            TrackPoint trackPoint = null;

            // On an empty table moveToFirst is false, and the method returns null.
            if (cursor.moveToFirst()) {
                trackPoint = new TrackPoint();
                trackPoint.pointId = cursor.getInt(pointIdIndex);
                trackPoint.latitude = cursor.getDouble(latIndex);
                trackPoint.longitude = cursor.getDouble(lonIndex);
                trackPoint.createdAt = cursor.getLong(createdAtIndex);
                trackPoint.trackId = cursor.getString(trackIdIndex);
            }

            return trackPoint;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public TrackPoint getLast() {
        // Highest id. Under AUTOINCREMENT that is the newest row, with the same exception as
        // getFirst.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM track ORDER BY id DESC LIMIT 1", 0);

        Cursor cursor = this.database.query(statement);

        try {
            int pointIdIndex = cursor.getColumnIndexOrThrow("id");
            int latIndex = cursor.getColumnIndexOrThrow("lat");
            int lonIndex = cursor.getColumnIndexOrThrow("lon");
            int createdAtIndex = cursor.getColumnIndexOrThrow("created_at");
            int trackIdIndex = cursor.getColumnIndexOrThrow("track_id");

            TrackPoint trackPoint = null;

            if (cursor.moveToFirst()) {
                trackPoint = new TrackPoint();
                trackPoint.pointId = cursor.getInt(pointIdIndex);
                trackPoint.latitude = cursor.getDouble(latIndex);
                trackPoint.longitude = cursor.getDouble(lonIndex);
                trackPoint.createdAt = cursor.getLong(createdAtIndex);
                trackPoint.trackId = cursor.getString(trackIdIndex);
            }

            return trackPoint;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public TrackPoint getLatestOfTrack1() {
        // The value 'track1' is written into the SQL, so there is no argument to bind. Returns
        // null when no point has that track id.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM track WHERE track_id = 'track1' ORDER BY id DESC LIMIT 1", 0);

        Cursor cursor = this.database.query(statement);

        try {
            int pointIdIndex = cursor.getColumnIndexOrThrow("id");
            int latIndex = cursor.getColumnIndexOrThrow("lat");
            int lonIndex = cursor.getColumnIndexOrThrow("lon");
            int createdAtIndex = cursor.getColumnIndexOrThrow("created_at");
            int trackIdIndex = cursor.getColumnIndexOrThrow("track_id");

            TrackPoint trackPoint = null;

            if (cursor.moveToFirst()) {
                trackPoint = new TrackPoint();
                trackPoint.pointId = cursor.getInt(pointIdIndex);
                trackPoint.latitude = cursor.getDouble(latIndex);
                trackPoint.longitude = cursor.getDouble(lonIndex);
                trackPoint.createdAt = cursor.getLong(createdAtIndex);
                trackPoint.trackId = cursor.getString(trackIdIndex);
            }

            return trackPoint;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public long count() {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM track", 0);

        Cursor cursor = this.database.query(statement);

        try {
            // COUNT(*) without GROUP BY yields one row, so the 0 default applies only if the
            // cursor has no row.
            long count = 0L;

            if (cursor.moveToFirst()) {
                // Column 0 is the only column, holding the count.
                count = cursor.getLong(0);
            }

            return count;
        } finally {
            cursor.close();
            statement.release();
        }
    }

}
