// Small replacement for SnappyDB's com.snappydb.DB (SnappyDB's native store does not load on this
// JVM): a sorted key-value store, one file per store in the app's files dir, rewritten on each
// change. Values are kept as Gson JSON, so getObject builds them back through the class's no-arg
// constructor and skips transient fields.
package com.snappydb;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Unlike SnappyDB, this store has no close, isOpen or typed getters such as getString, and it
 * stores values through Gson instead of Kryo.
 */
public class DB {

    private final Gson gson = new Gson();
    private final File file;
    private TreeMap<String, String> entries = new TreeMap<>();

    DB(File file) throws SnappydbException {
        this.file = file;
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                entries = gson.fromJson(reader, new TypeToken<TreeMap<String, String>>() { }.getType());
            } catch (IOException | RuntimeException e) {
                throw new SnappydbException("Failed to open " + file, e);
            }
        }
    }

    public synchronized void put(String key, Object value) throws SnappydbException {
        entries.put(key, gson.toJson(value));
        write();
    }

    public synchronized <T> T getObject(String key, Class<T> className) throws SnappydbException {
        String json = entries.get(key);
        if (json == null) {
            throw new SnappydbException("Failed to get an object: NotFound: " + key);
        }
        return gson.fromJson(json, className);
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        return entries.containsKey(key);
    }

    public synchronized void del(String key) throws SnappydbException {
        entries.remove(key);
        write();
    }

    public synchronized String[] findKeys(String prefix) throws SnappydbException {
        ArrayList<String> keys = new ArrayList<>();
        for (String key : entries.tailMap(prefix).keySet()) {
            if (!key.startsWith(prefix)) {
                break;
            }
            keys.add(key);
        }
        return keys.toArray(new String[0]);
    }

    public synchronized int countKeys(String prefix) throws SnappydbException {
        return findKeys(prefix).length;
    }

    public synchronized KeyIterator findKeysIterator(String prefix) throws SnappydbException {
        return new KeyIterator(new ArrayList<>(entries.tailMap(prefix).keySet()));
    }

    public synchronized void destroy() throws SnappydbException {
        entries.clear();
        if (file.exists() && !file.delete()) {
            throw new SnappydbException("Failed to destroy " + file);
        }
    }

    private void write() throws SnappydbException {
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(entries, writer);
        } catch (IOException e) {
            throw new SnappydbException("Failed to write " + file, e);
        }
    }
}
