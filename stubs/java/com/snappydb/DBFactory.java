// Stand-in for SnappyDB's com.snappydb.DBFactory (SnappyDB's native store does not load on this
// JVM): opens the small replacement store in DB, kept as one file in the app's files dir.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    public static DB open(Context context, String dbName) throws SnappydbException {
        return new DB(new File(context.getFilesDir(), dbName));
    }
}
