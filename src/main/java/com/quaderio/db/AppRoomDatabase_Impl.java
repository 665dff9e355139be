package com.quaderio.db;

import androidx.k.n;
import androidx.k.v;
import androidx.k.x;

import com.quaderio.db.dao.TrackDao;
import com.quaderio.db.dao.TrackDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public final class AppRoomDatabase_Impl extends AppRoomDatabase {
    private volatile TrackDao trackDao;

    @Override
    protected androidx.l.a.d b(androidx.k.d configuration) {
        return configuration.a.a(androidx.l.a.d.b_2.a(configuration.b).a(configuration.c).a(new x(configuration, new x.a_2(1) {
            @Override
            public void b(androidx.l.a.c_2 db) {
                // AUTOINCREMENT ids start at 1 and are never reused. TrackDaoImpl turns a pointId
                // of 0 into NULL so SQLite assigns the next one.
                db.c("CREATE TABLE IF NOT EXISTS `track` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `created_at` INTEGER NOT NULL, `track_id` TEXT)");
                db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash string and the first hash passed below are the same; keep them equal
                // when the schema changes.
                db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3cd2659d8518978d113977b81e9df790\")");
            }

            @Override
            public void a(androidx.l.a.c_2 db) {
                // Drops the table together with all stored points.
                db.c("DROP TABLE IF EXISTS `track`");
            }

            @Override
            protected void d(androidx.l.a.c_2 db) {
                // The callback list may be null, so both loops check it first.
                if (AppRoomDatabase_Impl.this.d_3 != null) {
                    int i = AppRoomDatabase_Impl.this.d_3.size();

                    for (int j = 0; j < i; j++) {
                        ((v.b_2) AppRoomDatabase_Impl.this.d_3.get(j)).a(db);
                    }
                }
            }

            @Override
            public void c(androidx.l.a.c_2 db) {
                // Field b is set before the callbacks in the loop below run.
                AppRoomDatabase_Impl.this.b = db;
                AppRoomDatabase_Impl.this.a(db);
                if (AppRoomDatabase_Impl.this.d_3 != null) {
                    int i = AppRoomDatabase_Impl.this.d_3.size();

                    for (int j = 0; j < i; j++) {
                        ((v.b_2) AppRoomDatabase_Impl.this.d_3.get(j)).b(db);
                    }
                }
            }

            // Verifies that the existing `track` table matches the expected schema
            @Override
            protected void e(androidx.l.a.c_2 db) {
                // These entries must mirror the CREATE TABLE above. track_id is the only column
                // without NOT NULL and the only one given false. A mismatch throws with both
                // descriptions in the message.
                HashMap hashMap = new HashMap(5);
                hashMap.put("id", new androidx.k.c.b_2.a_2("id", "INTEGER", true, 1));
                hashMap.put("lat", new androidx.k.c.b_2.a_2("lat", "REAL", true, 0));
                hashMap.put("lon", new androidx.k.c.b_2.a_2("lon", "REAL", true, 0));
                hashMap.put("created_at", new androidx.k.c.b_2.a_2("created_at", "INTEGER", true, 0));
                hashMap.put("track_id", new androidx.k.c.b_2.a_2("track_id", "TEXT", false, 0));
                androidx.k.c.b_2 expected = new androidx.k.c.b_2("track", hashMap, new HashSet(0), new HashSet(0));
                androidx.k.c.b_2 existing = androidx.k.c.b_2.a(db, "track");
                if (!expected.equals(existing))
                    throw new IllegalStateException(
                            "Migration didn't properly handle track(com.quaderio.db.models.Track).\n Expected:\n" + expected

                                    +

                                    "\n Found:\n" + existing);
            }
        }, "3cd2659d8518978d113977b81e9df790", "de0f83208a718fa2d5c16004cb9c17a1")).a());
    }

    @Override
    public void d() {
        super.g();
        androidx.l.a.c_2 db = super.b().b();
        try {
            super.h();
            // Every row is removed. The finally block still runs the checkpoint and the VACUUM
            // check when the delete throws.
            db.c("DELETE FROM `track`");
            super.k();
            return;
        } finally {
            super.i();
            // The checkpoint goes through a query call whose cursor is closed at once, since only
            // its side effect matters.
            db.b("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.e())
                db.c("VACUUM");
        }
    }

    @Override
    protected n c() {
        // Names the single table created above.
        return new n(this, new String[]{"track"});
    }

    @Override
    public TrackDao trackDao() {
        // Double-checked lazy creation. The volatile field lets the unlocked first read see a
        // fully built DAO. The second check under the lock keeps two threads from each creating
        // one.
        if (this.trackDao != null)
            return this.trackDao;

        synchronized (this) {
            if (this.trackDao == null)
                this.trackDao = new TrackDaoImpl(this);

            return this.trackDao;
        }
    }
}
