// Stand-in for SnappyDB's com.snappydb.SnappydbException (SnappyDB's native store does not load on
// this JVM): the checked error of the small store in DB.
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
