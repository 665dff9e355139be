// Stand-in for SnappyDB's com.snappydb.KeyIterator (SnappyDB's native store does not load on this
// JVM): walks the keys of DB in sorted order from the first key at or after a prefix to the end,
// as SnappyDB's does.
package com.snappydb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyIterator {

    private final Iterator<String> keys;

    KeyIterator(List<String> keys) {
        this.keys = keys.iterator();
    }

    public boolean hasNext() {
        return keys.hasNext();
    }

    public String[] next(int max) {
        List<String> next = new ArrayList<>();
        while (next.size() < max && keys.hasNext()) {
            next.add(keys.next());
        }
        return next.toArray(new String[0]);
    }

    public void close() {
    }
}
