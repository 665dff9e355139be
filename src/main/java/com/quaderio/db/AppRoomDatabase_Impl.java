/*
 * Concrete Room database behind AppRoomDatabase, providing the SQLite open helper, table creation
 * and drop, schema check, table clearing, change tracking and the TrackDao. The open helper
 * delegate creates the tables on a new file and passes create and open events to any registered
 * callbacks. Through validateMigration it also compares the live track table with the expected
 * columns. The identity string written into room_master_table is the same one passed to
 * RoomOpenHelper, and version 1 matches the annotation on AppRoomDatabase. trackDao builds one
 * TrackDaoImpl on first use and returns that same one afterward.
 */
package com.quaderio.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.quaderio.db.dao.TrackDao;
import com.quaderio.db.dao.TrackDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public final class AppRoomDatabase_Impl extends AppRoomDatabase {
    /**
     * Volatile, so the unlocked first check in trackDao sees only a DAO that another thread has
     * fully built.
     */
    private volatile TrackDao trackDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column types and nullability here must agree with validateMigration and with the
                // column reads in TrackDaoImpl. Only track_id may be NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `track` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `created_at` INTEGER NOT NULL, `track_id` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE overwrites any row with the same id, so running this again leaves one
                // row for that id instead of failing.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3cd2659d8518978d113977b81e9df790\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only the track table; room_master_table is left in place.
                db.execSQL("DROP TABLE IF EXISTS `track`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // mCallbacks may be null, so it is checked before the loop.
                if (AppRoomDatabase_Impl.this.mCallbacks != null) {
                    int i = AppRoomDatabase_Impl.this.mCallbacks.size();

                    for (int j = 0; j < i; j++) {
                        AppRoomDatabase_Impl.this.mCallbacks.get(j).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Field mDatabase is set before the callbacks in the loop below run.
                AppRoomDatabase_Impl.this.mDatabase = db;
                // Change tracking is set up on this connection before any callback receives it.
                AppRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppRoomDatabase_Impl.this.mCallbacks != null) {
                    int i = AppRoomDatabase_Impl.this.mCallbacks.size();

                    for (int j = 0; j < i; j++) {
                        AppRoomDatabase_Impl.this.mCallbacks.get(j).onOpen(db);
                    }
                }
            }

            // Verifies that the existing `track` table matches the expected schema
            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // Each Column takes a name, a type, whether it is NOT NULL, and its primary-key
                // position: 1 for id and 0 for the other four.
                HashMap hashMap = new HashMap(5);
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
                hashMap.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
                hashMap.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
                hashMap.put("track_id", new TableInfo.Column("track_id", "TEXT", false, 0));
                // No foreign keys and no indices are expected, so both sets are empty.
                TableInfo expected = new TableInfo("track", hashMap, new HashSet(0), new HashSet(0));
                TableInfo existing = TableInfo.read(db, "track");
                // Any difference in columns, types, nullability or primary key aborts the open
                // with IllegalStateException, which shows both descriptions.
                if (!expected.equals(existing))
                    throw new IllegalStateException(
                            "Migration didn't properly handle track(com.quaderio.db.models.Track).\n Expected:\n" + expected

                                    +

                                    "\n Found:\n" + existing);
            }
        }, "3cd2659d8518978d113977b81e9df790", "de0f83208a718fa2d5c16004cb9c17a1")).build());
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `track`");
            // The finally block still runs after this return, so the transaction is always ended.
            super.setTransactionSuccessful();
            return;
        } finally {
            super.endTransaction();
            // Once the delete ends, a full WAL checkpoint writes pending pages into the main file.
            // VACUUM then shrinks the file, and it runs only outside a transaction because SQLite
            // refuses VACUUM inside one.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction())
                db.execSQL("VACUUM");
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // track is the only table whose changes are tracked.
        return new InvalidationTracker(this, new String[]{"track"});
    }

    @Override
    public TrackDao trackDao() {
        // Skips the lock once the DAO exists. The second check inside the lock stops two racing
        // threads from both creating one.
        if (this.trackDao != null)
            return this.trackDao;

        synchronized (this) {
            if (this.trackDao == null)
                this.trackDao = new TrackDaoImpl(this);

            return this.trackDao;
        }
    }
}
