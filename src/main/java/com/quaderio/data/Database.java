/*
 * Wraps one SnappyDB key-value store, opened per application package, and keeps it and a single
 * Database wrapper in static fields that every caller shares. Entities that extend Model are
 * stored under keys made of their lowercase simple class name, a hyphen and their primary key, so
 * each class acts as a table reached by key prefix. getInstance must run once with a Context
 * before any method touches the store. dropDatabase destroys the store and clears both fields, so
 * the next getInstance reopens it. SnappydbException errors are caught and printed rather than
 * thrown.
 */
package com.quaderio.data;

import android.content.Context;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class Database implements Serializable {

    /**
     * Wrapper handed out by getInstance. It is public, so other code can also read or replace it
     * directly.
     */
    public static Database database;
    /**
     * Store shared by every method here. It is null before the first getInstance and after
     * dropDatabase, and it stays null if the first open fails.
     */
    private static DB db;

    private Database(Context context){
        // On failure the error is only printed, and getInstance still returns the wrapper.
        try {
            // The store name follows the package, e.g. "db_com.quaderio".
            db = DBFactory.open(context,"db_"+context.getPackageName());
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    private Database(){

    }

    public static void dropDatabase(){
        try {
            if(db!=null){
                // Deletes the whole store, so every entity of every class is lost.
                db.destroy();
                // The next getInstance opens a new store instead of handing out the destroyed one.
                db = null;
                database = null;
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    public static Database getInstance(Context context){
        // Once the wrapper exists, later Context arguments are ignored.
        if(database == null){
            database = new Database(context);
        }
        return database;
    }

    /**
     * Gives direct access to the store for SnappyDB calls this class does not wrap. It is null
     * until getInstance has run.
     */
    public static DB getDBInstance(){
        return db;
    }

    /**
     * Finds every key that starts with the class prefix and reads each value back as tClass. For
     * example, SessionSetting uses the prefix "sessionsetting-".
     */
    public <T> ArrayList<T> all(Class<T> tClass){
        ArrayList<T> ts = new ArrayList<T>();
        String table_prefix = tClass.getSimpleName().toLowerCase()+"-";
        try {
            String[] keys = db.findKeys(table_prefix);
            for(String key:keys){
                T tObj = db.getObject(key,tClass);
                ts.add(tObj);
            }
        } catch (SnappydbException e) {
            // If a read fails partway through the loop, the objects read so far are returned.
            e.printStackTrace();
        }
        return ts;
    }

    /**
     * For example, SessionSetting.class with "theme" reads the key "sessionsetting-theme". Returns
     * null when the read throws.
     */
    public <T>T find(Class<T> tClass,String id){
        String key = getIdKey(tClass,id);
        T tValue = null;
        try {
            tValue = db.getObject(key,tClass);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return tValue;
    }

    /**
     * The entity must extend Model, otherwise the cast throws ClassCastException. Its inClassType
     * picks the prefix, and put replaces any value already stored under that key.
     */
    public <T>void save(T entity){
        String key = getKey(((Model)entity).inClassType,entity);
        try {
            db.put(key,entity);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both steps use the current primary key, so if that key has changed since the last save, the
     * old entry stays in place.
     */
    public <T>void update(T entity){
        delete(entity);
        save(entity);
    }

    /**
     * Returns false only when no value exists under the entity's key.
     */
    public <T>boolean delete(T entity){
        String key = getKey(((Model)entity).inClassType,entity);
        try {
            if(db.exists(key)){
                db.del(key);
            }else{
                return false;
            }
        }catch (SnappydbException e){
            e.printStackTrace();
        }
        return true;
    }

    public <T>boolean delete(Class<T> tClass,String id){
        String key = getIdKey(tClass,id);
        try {
            if(db.exists(key)){
                db.del(key);
            }else{
                return false;
            }
        }catch (SnappydbException e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Deletes the class's keys one at a time from an iterator placed at the prefix. The first key
     * without the prefix ends the run, and the result is always true.
     */
    public <T>Boolean deleteAll(Class<T> tClass){
        String table_prefix = tClass.getSimpleName().toLowerCase()+"-";
        KeyIterator keyIterator = null;
        try {
            keyIterator = db.findKeysIterator(table_prefix);
            while (keyIterator.hasNext()) {
                String key = keyIterator.next(1)[0];
                if (!key.startsWith(table_prefix)) {
                    break;
                }
                db.del(key);
            }
            // The iterator is closed on the success path and in the catch block, so it is released
            // either way.
            keyIterator.close();
        }catch(SnappydbException e) {
            if(keyIterator!=null){ keyIterator.close();}
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Any exception, not only SnappydbException, makes the count 0.
     */
    public <T> int countAll(Class<T> tClass){
        String table_prefix = tClass.getSimpleName().toLowerCase()+"-";
        try {
            return db.countKeys(table_prefix);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null if the iterator could not be opened; otherwise the caller has to close it.
     */
    public <T> KeyIterator getKeyIterator(Class<T> tClass){
        KeyIterator keyIterator = null;
        String table_prefix = tClass.getSimpleName().toLowerCase()+"-";
        try {
            keyIterator = db.findKeysIterator(table_prefix);
        }catch(SnappydbException e) {
            e.printStackTrace();
        }
        return keyIterator;
    }

    /**
     * Uses the key exactly as given, such as one taken from getKeyIterator, with no prefix added.
     */
    public <T>T findByFullKey(Class<T> tClass,String key){
        T tValue = null;
        try {
            tValue = db.getObject(key,tClass);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return tValue;
    }

    // Keys have the form "<lowercase class name>-<primary key>"
    private <T>String getKey(Class<T> tClass, T entity){
        // For example, a LogRacePush whose key is "lap" is stored as "logracepush-lap".
        return tClass.getSimpleName().toLowerCase(Locale.getDefault())+"-"+((Model)entity).getPrimaryKey();
    }

    private String getIdKey(Class tClass,String id){
        // Builds the same form as getKey from a raw id, so find and delete(Class, String) reach
        // entries written by save.
        String run_id = tClass.getSimpleName().toLowerCase(Locale.getDefault());
        String key = run_id+"-"+id;
        return key;
    }
}
