/*
 * Keeps the app's session state in two local stores: a private SharedPreferences file and the app
 * Database, where each value is a SessionSetting keyed by an AppConstants name. Most accessors
 * come in pairs, a setter that saves a record or preference and a getter that returns a fixed
 * default (false, "", null, 0 or true) when nothing is stored. Login state and driver id are
 * written to both stores, and their getters write back what they read. Race push logs are kept as
 * LogRacePush records, one per race id.
 */
package com.quaderio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.quaderio.data.Database;
import com.quaderio.data.LogDriver;
import com.quaderio.data.LogRacePush;
import com.quaderio.data.SessionSetting;
import com.quaderio.services.BubbleService;
import com.snappydb.DB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance opens the same preference file and database, so separate instances see one
 * another's saved values.
 */
public class SessionManager {
    // Shared Preferences
    private SharedPreferences         prefs;
    /**
     * Made once at construction and reused by setLoggedIn, setDriverId and setPayInAppPlayer; the
     * other preference writers open a fresh editor with prefs.edit() each time.
     */
    private SharedPreferences.Editor  prefsEditor;
    private Context                   context;
    private Database                  database;
    private static DB                 snappyDb;

    /**
     * The preference file name is this prefix followed directly by the package name, with no
     * separator.
     */
    private static final String PREFS_NAME_PREFIX = "motoristaapp";

    // Constructor
    public SessionManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app's own user id.
        this.prefs = this.context.getSharedPreferences(PREFS_NAME_PREFIX + context.getPackageName(), Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.database = Database.getInstance(context);
        this.snappyDb = Database.getDBInstance();
    }


    /**
     * window needs at least two elements, and a null element throws when it is unboxed. The two
     * values are written by separate apply calls.
     */
    public void saveNightModeWindow(Long[] window) {
        prefs.edit().putLong(AppConstants.nightStart, window[0]).apply();
        prefs.edit().putLong(AppConstants.nightEnd, window[1]).apply();
    }

    /**
     * Each bound defaults to -1 on its own, so a window that was never saved reads as {-1, -1}.
     */
    public Long[] getNightModeWindow() {
        return new Long[] {
                prefs.getLong(AppConstants.nightStart, -1),
                prefs.getLong(AppConstants.nightEnd, -1)
        };
    }

    public void setNightMode(boolean flag) {
        prefs.edit().putBoolean(AppConstants.nightMode, flag).apply();
    }

    public boolean isNightMode() {
        return prefs.getBoolean(AppConstants.nightMode, false);
    }

    public void setSplitterId(String val) {
        prefs.edit().putString(AppConstants.splitterId, val).apply();
    }

    public String getSplitterId() {
        return prefs.getString(AppConstants.splitterId, null);
    }

    public void saveLocation(LatLng latLng) {
        // The LatLng is stored as Gson JSON text, which getLocation parses back to the same type.
        prefs.edit().putString(AppConstants.lastLocation, new Gson().toJson(latLng)).apply();
    }

    /**
     * Looks in three places in order: the JSON preference, then the database setting, then the
     * point (0, 0) when neither exists.
     */
    public LatLng getLocation() {
        String latlngStr = prefs.getString(AppConstants.lastLocation, null);

        // An empty preference string counts as missing and falls through to the database.
        if (latlngStr != null && !latlngStr.isEmpty()) {
            return new Gson().fromJson(latlngStr, LatLng.class);
        } else {
            // Fallback para o valor salvo no banco no formato "lat,lng"
            SessionSetting setting = database.find(SessionSetting.class, AppConstants.lastLocation);

            if (setting != null) {
                // The database value must hold two decimal numbers around a comma, e.g.
                // "-23.5,-46.6" gives latitude -23.5 and longitude -46.6; without a comma indexing
                // throws ArrayIndexOutOfBoundsException, and a non-number throws
                // NumberFormatException.
                String[] latlng = setting.val.split(",");
                return new LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1]));
            } else {
                // Neither store has a location yet, so (0, 0) is returned rather than null.
                return new LatLng(0d, 0d);
            }
        }
    }

    /**
     * Faz a gravacao do estado de login
     */
    public void setLoggedIn(boolean flagLoggedin){
        // Storing login value
        prefsEditor.putBoolean(IS_LOGIN_KEY, flagLoggedin);
        // commit changes
        prefsEditor.commit();

        // The flag is mirrored into the database under AppConstants.isUserLogged, a different key
        // from the preference, as the text AppUtils.booleanToString produces.
        SessionSetting setting = new SessionSetting(AppConstants.isUserLogged, AppUtils.booleanToString(flagLoggedin));
        database.save(setting);
    }

    /**
     * Verifica se o usuario esta logado
     */
    public boolean isLoggedIn() {
        // Defaults to false when the preference was never written.
        boolean loggedInFlag = prefs.getBoolean(IS_LOGIN_KEY, false);
        // Every read writes the value back through setLoggedIn, so the database copy is filled in
        // or refreshed from the preference; the preference is the source, the database only
        // follows it.
        setLoggedIn(loggedInFlag);
        return loggedInFlag;
    }

    /**
     * Faz a gravacao do ID do taxista
     */
    public void setDriverId(String id){
        // commit writes synchronously through the shared editor, so any edits still pending on
        // that editor are written too.
        prefsEditor.putString(DRIVER_ID_KEY, id);
        prefsEditor.commit();

        SessionSetting setting = new SessionSetting(AppConstants.driverId, id);
        database.save(setting);
    }

    /**
     * Retonra o ID do taxitas logado
     */
    public String getDriverId(){
        // An unset id reads as "", and the next line writes that value back to both stores like
        // any other id.
        String id = prefs.getString(DRIVER_ID_KEY, "");
        setDriverId(id);
        return id;
    }

    /**
     * The last race id lives only in the database; getRaceStatus, setRaceStatus and clearChatId
     * all key their data on it.
     */
    public void setLastRaceId(String objectId) {
        SessionSetting setting = new SessionSetting(AppConstants.lastRaceId, objectId);
        database.save(setting);
    }

    public String getLastRaceId() {
        String key = AppConstants.lastRaceId;
        SessionSetting setting = database.find(SessionSetting.class, key);
        String objectId = "";

        if (setting != null) {
            objectId = setting.val;
        }

        return objectId;
    }

    public void setSignupPart1Action(boolean isEnabled) {
        // The signup progress flags are database records, so clearSession resets them to false.
        SessionSetting setting = new SessionSetting(AppConstants.signupPart1Action, AppUtils.booleanToString(isEnabled));
        database.save(setting);
    }

    /**
     * This and most other boolean getters backed by SessionSetting return false when no record
     * exists; the stored text is read back with AppUtils.stringToBoolean.
     */
    public boolean isSignupPart1Action() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.signupPart1Action);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setSignupCompleteAction(boolean isEnabled) {
        SessionSetting setting = new SessionSetting(AppConstants.signupCompleteAction, AppUtils.booleanToString(isEnabled));
        database.save(setting);
    }

    public boolean isSignupCompleteAction() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.signupCompleteAction);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public boolean isStatusDriver() {
        String key = AppConstants.statusDriver;
        SessionSetting setting = database.find(SessionSetting.class, key);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setStatusDriver(boolean isEnabled) {
        String key = AppConstants.statusDriver;
        String val = AppUtils.booleanToString(isEnabled);

        SessionSetting setting = new SessionSetting(key, val);
        database.save(setting);
    }

    public String getStatusDriverId() {
        String key = AppConstants.statusDriverId;
        SessionSetting setting = database.find(SessionSetting.class, key);

        if (setting != null) {
            return setting.val;
        } else {
            return "";
        }
    }

    public void setStatusDriverId(String val) {
        String key = AppConstants.statusDriverId;
        SessionSetting setting = new SessionSetting(key, val);
        database.save(setting);
    }

    /**
     * Clears every preference in this file with a synchronous commit and deletes every
     * SessionSetting record, so getters backed by either store fall back to their defaults.
     */
    public void clearSession() {
        prefs.edit().clear().commit();
        database.deleteAll(SessionSetting.class);
    }

    public void setRetryCount(int count) {
        // The retry count is stored under the AppConstants.credits key.
        SessionSetting setting = new SessionSetting(AppConstants.credits, String.valueOf(count));
        database.save(setting);
    }

    public int getRetryCount() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.credits);

        if (setting != null) {
            // Integer.valueOf needs decimal digits; setRetryCount always writes them, but other
            // text under the same key throws NumberFormatException.
            return Integer.valueOf(setting.val);
        }

        return 0;
    }

    public boolean isRaceOffline() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.raceOffline);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setRaceOffline(boolean isOn) {
        String prefVal = AppUtils.booleanToString(isOn);
        SessionSetting setting = new SessionSetting(AppConstants.raceOffline, prefVal);
        database.save(setting);
    }

    public boolean isInRace() {
        // The in-race flag is kept under AppConstants.meetingRequest; a record whose value is null
        // counts as not in a race.
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.meetingRequest);

        if (setting != null && setting.val != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setInRace(boolean isOn) {
        String prefVal = AppUtils.booleanToString(isOn);
        SessionSetting setting = new SessionSetting(AppConstants.meetingRequest, prefVal);
        database.save(setting);
    }

    public void setProgramedRaceId(String val) {
        SessionSetting setting = new SessionSetting(AppConstants.programedRaceId, val);
        database.save(setting);
    }

    public String getProgramedRaceId() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.programedRaceId);

        if (setting != null) {
            return setting.val;
        } else {
            return "";
        }
    }

    public void setSecondProgramedRace(boolean isOn) {
        String prefVal = AppUtils.booleanToString(isOn);
        SessionSetting setting = new SessionSetting(AppConstants.secondProgramedRace, prefVal);
        database.save(setting);
    }

    public boolean isSecondProgramedRace() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.secondProgramedRace);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public boolean isAcceptingRace() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.acceptingRace);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setAcceptingRace(boolean isOn) {
        String prefVal = AppUtils.booleanToString(isOn);
        SessionSetting setting = new SessionSetting(AppConstants.acceptingRace, prefVal);
        database.save(setting);
    }

    public void setCityId(String val) {
        SessionSetting setting = new SessionSetting(AppConstants.cityId, val);
        database.save(setting);
    }

    public String getCityId() {
        // Unlike most string getters here, a missing city id gives null, not "".
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.cityId);
        String cityId = null;

        if (setting != null) {
            cityId = setting.val;
        }

        return cityId;
    }

    public boolean hasInstallationRecord() {
        // Only whether the record exists counts; its stored value is never read.
        SessionSetting installationPref = database.find(SessionSetting.class, "installation");
        return installationPref != null;
    }

    public void markInstalled(boolean isInstalled) {
        SessionSetting installationPref = new SessionSetting("installation", "true");
        database.save(installationPref);
    }

    public boolean isNotSupported() {
        return false;
    }

    public void setHasNewLastRace(boolean isEnabled) {
        String val = AppUtils.booleanToString(isEnabled);
        SessionSetting setting = new SessionSetting(AppConstants.hasNewLastRace, val);
        database.save(setting);
    }

    public boolean hasNewLastRace() {
        // Unlike the other flags, this one defaults to true, so it reads true before the first
        // save and after clearSession.
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.hasNewLastRace);
        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return true;
    }

    public Long getLastUpdateConfigApp() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.lastUpdateConfigApp);

        if (setting != null) {
            // Returns null, not 0, when the time was never saved, so callers must check before
            // unboxing; the text is parsed with Long.valueOf.
            return Long.valueOf(setting.val);
        }

        return null;
    }

    public void setLastUpdateConfigApp(long lastUpdateConfigApp) {
        SessionSetting setting = new SessionSetting(AppConstants.lastUpdateConfigApp, String.valueOf(lastUpdateConfigApp));
        database.save(setting);
    }

    public Long getLastSaveInstallation() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.lastSaveInstallation);

        if (setting != null) {
            return Long.valueOf(setting.val);
        }

        return null;
    }

    public void setLastSaveInstallation(long lastSaveInstallation) {
        SessionSetting setting = new SessionSetting(AppConstants.lastSaveInstallation, String.valueOf(lastSaveInstallation));
        database.save(setting);
    }

    public void appendRaceLog(String raceId, JSONObject jsonData, boolean exibiu) {
        // Keeps one LogRacePush record per race id, holding JSON text; json starts empty and is
        // filled or replaced below before it is saved.
        LogRacePush pref = database.find(LogRacePush.class, raceId);
        JSONObject json = new JSONObject();

        // First entry for this race: builds {"log": [jsonData], "exibiuCorrida": exibiu,
        // "position": {lat, lng}, "driverId": id}, so position and driver id are captured only
        // once per race.
        if (pref == null) {
            Log.d("LOGPUSH", "N existe p corrida");
            JSONArray array = new JSONArray();
            array.put(jsonData);

            try {
                json.put("log", array);
                json.put("exibiuCorrida", exibiu);

                JSONObject position = new JSONObject();
                // getLocation runs twice here, and each call repeats the lookup through
                // preferences and database.
                position.put("lat", getLocation().latitude);
                position.put("lng", getLocation().longitude);

                json.put("position", position);
                // getDriverId also writes the id back to both stores.
                json.put("driverId", getDriverId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.d("LOGPUSH", "Já existe p corrida");

            try {
                // If the stored text is not valid JSON, the exception skips the rest of this block
                // and json stays the empty object, so "{}" is saved in its place.
                json = new JSONObject(pref.val);

                // A stored object without a "log" array does not get the new entry.
                if (json.has("log")) {
                    json.getJSONArray("log").put(jsonData);
                }

                // exibiuCorrida only ever changes to true: calls with false, false, true, false
                // leave it false, false, true, true.
                if (exibiu) {
                    try {
                        json.put("exibiuCorrida", exibiu);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The whole updated JSON text is written again under the same race id.
        LogRacePush entry = new LogRacePush(raceId, json.toString());

        Log.d("LOGPUSH", json.toString());

        database.save(entry);
    }

    public boolean deleteRacePush(String raceId) {
        return database.delete(LogRacePush.class, raceId);
    }

    public ArrayList<LogRacePush> getAllRacePushes() {
        return database.all(LogRacePush.class);
    }

    public boolean deleteAllRacePushes() {
        return database.deleteAll(LogRacePush.class);
    }

    public void setBillingSystemAction(String val) {
        SessionSetting setting = new SessionSetting(AppConstants.billingSystemAction, val);
        database.save(setting);
    }

    public String getBillingSystemAction() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.billingSystemAction);

        if (setting != null) {
            return setting.val;
        }

        return null;
    }

    public boolean hasBillingSystemFlag() {
        // True only when the saved billing action equals this fixed id, and a missing value gives
        // false; the getter runs twice, so there are two database lookups.
        return getBillingSystemAction() != null && getBillingSystemAction().equals("UFq2OCmG6P");
    }

    public void setRaceDestination(String key, String val) {
        // Each key gets its own record named key + "_" + AppConstants.destinationTextAction, so
        // destinations saved for different keys don't overwrite each other.
        SessionSetting setting = new SessionSetting(
                key + "_" + AppConstants.destinationTextAction,
                val
        );

        database.save(setting);
    }

    public String getRaceDestination(String key) {
        SessionSetting setting = database.find(
                SessionSetting.class,
                key + "_" + AppConstants.destinationTextAction
        );

        if (setting != null) {
            return setting.val;
        }

        return null;
    }

    public void putSetting(String key, String val) {
        // Updates the found record in place when one exists, otherwise creates it; either way the
        // record is saved once.
        SessionSetting setting = database.find(SessionSetting.class, key);

        if (setting != null) {
            setting.val = val;
        } else {
            setting = new SessionSetting(key, val);
        }

        database.save(setting);
    }

    public String getSetting(String key) {
        SessionSetting setting = database.find(SessionSetting.class, key);

        if (setting != null) {
            return setting.val;
        } else {
            // Missing keys give "", while getRaceStatus gives null.
            return "";
        }
    }

    public String getRaceStatus() {
        // The status record is keyed by the last race id itself, so it follows whichever race
        // setLastRaceId stored most recently; a new last race id hides the old status without
        // removing it.
        SessionSetting setting = database.find(SessionSetting.class, getLastRaceId());

        if (setting != null) {
            return setting.val;
        }

        return null;
    }

    public void setRaceStatus(String val) {
        putSetting(getLastRaceId(), val);
    }

    public void setTimeTravel(long currentTime) {
        // Stores the time as decimal text; getTimeTravel parses it back and gives 0 when nothing
        // is saved.
        SessionSetting setting = new SessionSetting(AppConstants.timeTravel, String.valueOf(currentTime));
        database.save(setting);
    }

    public long getTimeTravel() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.timeTravel);

        if (setting != null) {
            return Long.valueOf(setting.val);
        }

        return 0l;
    }

    public void setPayAccountCreated(boolean isEnabled) {
        String val = AppUtils.booleanToString(isEnabled);
        SessionSetting setting = new SessionSetting(AppConstants.payAccountCreatedAction, val);
        database.save(setting);
    }

    public boolean isPayAccountCreated() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.payAccountCreatedAction);

        if (setting != null){
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setCanCreatePayAppAccount(boolean isEnabled) {
        String val = AppUtils.booleanToString(isEnabled);
        SessionSetting setting = new SessionSetting(AppConstants.canCreatePayAppAccount, val);
        database.save(setting);
    }

    public boolean canCreatePayAppAccount() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.canCreatePayAppAccount);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setPayInAppPlayer(String val) {
        // Uses the shared editor with apply, so edits left pending on it by other calls are
        // applied at the same time.
        prefsEditor.putString("payInAppPlayer", val).apply();
    }

    public String getPayInAppPlayer() {
        return prefs.getString("payInAppPlayer", "");
    }

    public void setMessages(String val) {
        SessionSetting setting = new SessionSetting(AppConstants.messages, val);
        database.save(setting);
    }

    public String getMessages() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.messages);

        if (setting != null) {
            return setting.val;
        } else {
            return null;
        }
    }

    public void clearMessages() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.messages);

        if (setting != null) {
            // Deletes the record object found above, and only when one exists.
            database.delete(setting);
        }
    }

    public void setChatId(String raceId, String val) {
        // Chat ids are stored one per race under AppConstants.chatId + "_" + raceId, so race "abc"
        // uses the key chatId + "_abc".
        prefs.edit().putString(AppConstants.chatId + "_" + raceId, val).apply();
    }

    public String getChatId(String raceId) {
        // null when no chat id was saved for that race.
        return prefs.getString(AppConstants.chatId + "_" + raceId, null);
    }

    public void clearChatId() {
        // Removes only the entry for the current last race id, and chat ids of other races stay;
        // call it before setLastRaceId moves to the next race.
        prefs.edit().remove(AppConstants.chatId + "_" + getLastRaceId()).apply();
    }

    public void setForceUpdate(String val) {
        SessionSetting setting = new SessionSetting(AppConstants.forceUpdate, val);
        database.save(setting);
    }

    public String getForceUpdate() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.forceUpdate);

        if (setting != null) {
            return setting.val;
        }

        return null;
    }

    public void setVersionCode(String versionCode) {
        SessionSetting setting = new SessionSetting(AppConstants.versionCode, versionCode);
        database.save(setting);
    }

    public String getVersionCode() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.versionCode);

        if (setting != null) {
            return setting.val;
        }

        return null;
    }

    public boolean isPanicTrigger() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.panicTrigger);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void enablePanicTrigger() {
        // Nothing in this class writes false back; only clearSession removes the flag.
        String val = AppUtils.booleanToString(true);
        SessionSetting setting = new SessionSetting(AppConstants.panicTrigger, val);
        database.save(setting);
    }

    public boolean isBubbleButtonEnabled() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.bubbleButton);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setBubbleButtonEnabled(boolean isEnabled) {
        // Turning the bubble off also stops BubbleService before the flag is saved; turning it on
        // only saves the flag and starts nothing.
        if (!isEnabled) {
            Intent intent = new Intent(context, BubbleService.class);
            context.stopService(intent);
        }

        String val = AppUtils.booleanToString(isEnabled);
        SessionSetting setting = new SessionSetting(AppConstants.bubbleButton, val);
        database.save(setting);
    }

    public boolean isRadarAlwaysOn() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.radarAlwaysOn);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setRadarAlwaysOn(boolean isEnabled) {
        String val = AppUtils.booleanToString(isEnabled);
        SessionSetting setting = new SessionSetting(AppConstants.radarAlwaysOn, val);
        database.save(setting);
    }

    public void setAlertSound(String val) {
        SessionSetting setting = new SessionSetting(AppConstants.alertSound, val);
        database.save(setting);
    }

    public String getAlertSound() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.alertSound);

        if (setting != null) {
            return setting.val;
        }

        return null;
    }

    public void setMockLocation(boolean isEnabled) {
        String val = AppUtils.booleanToString(isEnabled);
        SessionSetting setting = new SessionSetting(AppConstants.mockLocation, val);
        database.save(setting);
    }

    public boolean isMockLocation() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.mockLocation);

        if (setting != null) {
            return AppUtils.stringToBoolean(setting.val);
        }

        return false;
    }

    public void setRatingPending(boolean isPending) {
        String val = AppUtils.booleanToString(isPending);
        // Saved under a literal key rather than an AppConstants name; getSetting("ratingPending")
        // returns the stored text.
        SessionSetting setting = new SessionSetting("ratingPending", val);
        database.save(setting);
    }

    public void saveLogDriver(LogDriver log) {
        // Sets the fixed key on the caller's object before saving, so every saved log uses that
        // one key, the same key getLogDriver looks up.
        log.setKey(AppConstants.driverLogTag);
        database.save(log);
    }

    public LogDriver getLogDriver() {
        return database.find(LogDriver.class, AppConstants.driverLogTag);
    }

    public String getInfoNextRace() {
        SessionSetting setting = database.find(SessionSetting.class, AppConstants.infoNextRace);

        if (setting != null) {
            return setting.val;
        }

        return null;
    }

    public void setInfoNextRace(String val) {
        SessionSetting setting = new SessionSetting(AppConstants.infoNextRace, val);
        database.save(setting);
    }

    public void setCalledBankAccount(boolean isEnabled) {
        // These last flags live in SharedPreferences, not the database, and read false, or null
        // for the key, until they are set.
        prefs.edit().putBoolean(AppConstants.calledBankAccount, isEnabled).apply();
    }

    public boolean isCalledBankAccount() {
        return prefs.getBoolean(AppConstants.calledBankAccount, false);
    }

    public void setNotificationSoundEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(AppConstants.notificationSoundEnabled, isEnabled).apply();
    }

    public boolean isNotificationSoundEnabled() {
        return prefs.getBoolean(AppConstants.notificationSoundEnabled, false);
    }

    public void setFlurryKey(String key) {
        prefs.edit().putString(AppConstants.flurryKey, key).apply();
    }

    public String getFlurryKey() {
        return prefs.getString(AppConstants.flurryKey, null);
    }

    public void setAutoStartXiaomi(boolean isEnabled) {
        prefs.edit().putBoolean(AppConstants.autoStartXiaomi, isEnabled).apply();
    }

    public boolean isAutoStartXiaomi() {
        return prefs.getBoolean(AppConstants.autoStartXiaomi, false);
    }

    //Estado de login
    private static String IS_LOGIN_KEY = "is_login";
    //ID do taxista logado
    private static String DRIVER_ID_KEY = "taxistaId";
}
