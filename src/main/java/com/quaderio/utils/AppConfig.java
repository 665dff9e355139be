/*
 * Keeps one shared set of app settings read from a Parse settings row, with the field defaults in
 * force until a load succeeds. loadConfig first applies the copy pinned in the local datastore. It
 * then starts a server query whose result is pinned for the next start and applied again, plus two
 * cloud-function lookups: one stores pay options in SessionManager, the other starts Flurry using
 * a hash of the signing certificate. Apart from setCancelDriverHidden, the settings fields are
 * written only by applyConfig. All of this work runs in asynchronous callbacks, so getters return
 * defaults or cached values until the server answer arrives; callers can check isLoaded or turn on
 * the configUpdate local broadcast.
 */
package com.quaderio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    /**
     * The single instance, created by the first getInstance call and kept for the life of the
     * process.
     */
    private static AppConfig instance = null;

    /**
     * Can only be raised by applyConfig, never lowered below its current value; see the Math.max
     * step.
     */
    private int timeoutMs = 12000;
    private String registrationMessage;
    private long pollIntervalMs = 180000;
    private long requestIntervalMs = 12 * 1000;
    private boolean paymentMethodHidden = false;
    private String contactPhone;
    private long idleIntervalMs = 7 * 60 * 1000;
    private boolean priceEditable = false;
    /**
     * Static and set only when the instance is first created, so the Context passed to any later
     * getInstance call is ignored. It backs prefs, the network check, the package manager lookup
     * and every broadcast sent here.
     */
    private static Context context;
    private boolean priceShownBefore = false;
    private boolean cancelDriverHidden = false;
    private JSONArray driverDocuments;
    /**
     * False until the first applyConfig completes, from either the pinned copy or the server.
     */
    private boolean loaded = false;
    /**
     * When true, each applyConfig ends with the configUpdate local broadcast.
     */
    private boolean notifyOnLoad = false;
    private boolean destinationShownBefore = false;
    private boolean ratesHidden = false;
    private boolean randomBannerEnabled  = false;
    private boolean passengerNumberHidden= false;
    /**
     * Only a matrixMode key inside driverAppSettings changes it.
     */
    private String matrixMode ="";
    private boolean cancelNewRaceShown  = false;
    private boolean taximeterAvailable  = false;
    private boolean vehicleDataLocked  = false;
    private String termsLink;
    private boolean chatHidden = false;

    private SessionManager prefs;


    /**
     * Reads the static context, so it relies on getInstance storing it before construction.
     */
    private AppConfig() {
        prefs = new SessionManager(context);
    }

    /**
     * Synchronized so that two threads cannot both see a null instance and build two copies.
     */
    public static synchronized AppConfig getInstance(Context c) {
        if (instance == null) {
            context = c;
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * The three network fetches start inside the local callback, after any pinned copy has been
     * applied, so an older pinned row can never overwrite a server answer applied later.
     */
    public void loadConfig() {
        ParseQuery<ParseObject> singleQuery = ParseQuery.getQuery(AppConstants.appSettingsClass);
        // Reads from the local datastore under the label centralName, the same label
        // fetchConfigFromServer pins to.
        singleQuery.fromPin(AppConstants.centralName);
        singleQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // A failed or empty local read is not treated as an error: the defaults stay and
                // the fetches below still start.
                if (e == null && object != null) {
                    applyConfig(object);
                }
                fetchConfigFromServer();
                fetchPayConfig();
                fetchIntegrations();
            }
        });
    }

    public boolean isSignupHidden() {
        return signupHidden;
    }

    /**
     * Only a hideSignupApp key in driverAppSettings can set it; it stays false otherwise.
     */
    private boolean signupHidden = false;

    /**
     * Does nothing while offline, and nothing here schedules a retry.
     */
    public void fetchConfigFromServer() {
        if (AppUtils.isNetworkAvailable(context)) {
            ParseQuery<ParseObject> carQuery = ParseQuery.getQuery(AppConstants.appSettingsClass);
            // Matches the settings row whose centralName pointer references the centralTag object
            // with id getServerConfig()[0].
            carQuery.whereEqualTo(AppConstants.centralName, ParseObject.createWithoutData(AppConstants.centralTag, AppConstants.getServerConfig()[0]));
            carQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(final ParseObject object, ParseException e) {
                    if (e == null) {
                        if (object != null) {
                            // This pin is what loadConfig reads on the next start. Its outcome is
                            // only logged, and applyConfig below runs without waiting for it.
                            object.pinInBackground(AppConstants.centralName, new SaveCallback() {
                                public void done(ParseException e) {
                                    if (e != null) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // The update time is recorded only when a row actually came back.
                            prefs.setLastUpdateConfigApp(new Date().getTime());
                            applyConfig(object);
                        }
                    }
                }
            });
        }
    }

    /**
     * Top-level columns are read first. driverAppSettings then overrides the same flags, but only
     * for keys it contains; absent keys keep the column value. A missing boolean column reads as
     * false, and a missing string column makes contactPhone null.
     */
    private void applyConfig(ParseObject object) {
        contactPhone = object.getString(AppConstants.contactPhone);
        driverDocuments = object.getJSONArray(AppConstants.driverDocuments);
        priceEditable = object.getBoolean(AppConstants.editPriceOption);
        priceShownBefore = object.getBoolean(AppConstants.showPriceBefore);
        destinationShownBefore = object.getBoolean(AppConstants.showDestinationBefore);
        paymentMethodHidden = object.getBoolean(AppConstants.hidePaymentMethod);
        cancelDriverHidden = object.getBoolean(AppConstants.hideCancelDriver);
        chatHidden = object.getBoolean(AppConstants.hideChat);
        // A missing column keeps the previous registrationMessage instead of clearing it. The
        // settings key checked further down still wins when present.
        if (object.getString(AppConstants.driverRegistrationMessage) != null) {
            registrationMessage = object.getString(AppConstants.driverRegistrationMessage);
        }

        // A null settings object skips every override below.
        JSONObject settings = object.getJSONObject(AppConstants.driverAppSettings);
        if (settings != null) {
            try {
                // Keys are read in this order; a value org.json cannot read as the needed type
                // throws JSONException, which ends the block, so every later key keeps its old
                // value. Keys that exist only here, such as rates, signup, matrix mode, taximeter,
                // terms link and vehicle lock, keep the value from an earlier apply, or the
                // default, when absent.
                if (settings.has(AppConstants.driverRandomBanner)) {
                    randomBannerEnabled = settings.getBoolean(AppConstants.driverRandomBanner);
                }
                if(settings.has(AppConstants.hideSignupApp)){
                    signupHidden = settings.getBoolean(AppConstants.hideSignupApp);
                }
                if (settings.has(AppConstants.editPriceOption)) {
                    priceEditable = settings.getBoolean(AppConstants.editPriceOption);
                }
                if (settings.has(AppConstants.showPriceBefore)) {
                    priceShownBefore = settings.getBoolean(AppConstants.showPriceBefore);
                }
                if(settings.has(AppConstants.showDestinationBefore)){
                    destinationShownBefore = settings.getBoolean(AppConstants.showDestinationBefore);
                }
                if(settings.has(AppConstants.hidePaymentMethod)){
                    paymentMethodHidden = settings.getBoolean(AppConstants.hidePaymentMethod);
                }
                if(settings.has(AppConstants.hideRates)){
                    ratesHidden = settings.getBoolean(AppConstants.hideRates);
                }
                if (settings.has(AppConstants.hideCancelDriver)) {
                    cancelDriverHidden = settings.getBoolean(AppConstants.hideCancelDriver);
                }
                if (settings.has(AppConstants.hidePassengerNumber)) {
                    passengerNumberHidden = settings.getBoolean(AppConstants.hidePassengerNumber);
                }
                if (settings.has(AppConstants.matrixMode)) {
                    matrixMode = settings.getString(AppConstants.matrixMode);
                }
                if (settings.has(AppConstants.taximeterAvailable)) {
                    taximeterAvailable = settings.getBoolean(AppConstants.taximeterAvailable);
                }

                // When both are present, this settings value replaces the column value read above.
                if (settings.has(AppConstants.driverRegistrationMessage)) {
                    registrationMessage = settings.getString(AppConstants.driverRegistrationMessage);
                }

                if(settings.has(AppConstants.driverTermsLink)) {
                    termsLink = settings.getString(AppConstants.driverTermsLink);
                }

                if (settings.has(AppConstants.showCancelNewRace)) {
                    cancelNewRaceShown = settings.getBoolean(AppConstants.showCancelNewRace);
                }
                if (settings.has(AppConstants.lockVehicleData)) {
                    vehicleDataLocked = settings.getBoolean(AppConstants.lockVehicleData);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // For each numeric column, an absent value keeps the current field.
        if (object.getNumber(AppConstants.acceptRaceTimeout) != null) {

            // With the default 12000, a column value of 8000 leaves 12000 and 20000 sets 20000. A
            // later apply with 15000 then still leaves 20000, because the comparison uses the
            // current field, not the default.
            timeoutMs = Math.max(object.getNumber(AppConstants.acceptRaceTimeout).intValue(), timeoutMs);
        }
        if (object.getNumber(AppConstants.idleUpdateInterval) != null) {
            // Interval values are used as given, with no bounds; the getters name them as
            // milliseconds.
            idleIntervalMs = object.getNumber(AppConstants.idleUpdateInterval).longValue();
        }
        if (object.getNumber(AppConstants.defaultUpdateInterval) != null) {
            pollIntervalMs = object.getNumber(AppConstants.defaultUpdateInterval).longValue();
        }
        if (object.getNumber(AppConstants.realtimeUpdateInterval) != null) {
            requestIntervalMs = object.getNumber(AppConstants.realtimeUpdateInterval).longValue();
        }

        // Fires once per apply, so a cached apply followed by a server apply sends two broadcasts.
        if (notifyOnLoad) {
            // Notify listeners that the configuration was updated
            Intent intent = new Intent(AppConstants.configUpdate);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        // Any successful apply sets loaded, whether it came from the pin or from the server.
        setLoaded(true);
    }

    /**
     * Chains two cloud calls: requestToken turns the current user's id into a token, and
     * getPayAppConfig takes that token and returns a map holding splitEnabled and player. Without
     * a logged-in user it returns before any call.
     */
    private void fetchPayConfig() {
        HashMap<String, String> params = new HashMap<String, String>();
        if (ParseUser.getCurrentUser() == null) return;
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("requestToken", params, new FunctionCallback<String>() {
            public void done(String result, ParseException e) {
                if(e == null) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", result);
                    ParseCloud.callFunctionInBackground("getPayAppConfig", params, new FunctionCallback<HashMap>() {
                        public void done(HashMap result, ParseException e) {
                            if(e == null) {
                                // Boolean.valueOf on the text is true only for "true", in any
                                // letter case; any other text, such as "1" or "yes", counts as
                                // disabled.
                                Boolean enabled = Boolean.valueOf(result.get("splitEnabled").toString());
                                if (enabled) {
                                    prefs.setCanCreatePayAppAccount(true);
                                    // Notify listeners that the pay configuration changed
                                    Intent intent = new Intent(AppConstants.payAppConfig);
                                    // Only the enabled case broadcasts; turning the option off
                                    // only updates prefs.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                } else {
                                    prefs.setCanCreatePayAppAccount(false);
                                }

                                // player is stored whichever branch ran above.
                                String player = String.valueOf(result.get("player"));
                                prefs.setPayInAppPlayer(player);

                            }
                        }
                    });
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Produces the SHA-1 digest of the encoded first signing certificate, formatted by
     * toHexString. A 20-byte digest becomes 59 characters: 40 hex digits plus 19 colons. A hashing
     * or encoding failure returns null.
     */
    public String getSignatureHash() {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = toHexString(publicKey);
            return hexString;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes each byte as two uppercase hex digits, joined by colons; for example, the bytes 0x0A
     * and 0xFF give "0A:FF".
     */
    public static String toHexString(byte[] block) {
        StringBuilder buf = new StringBuilder(block.length * 2);
        int len = block.length;
        for (int i = 0; i < len; i++) {
            // A negative byte is sign-extended, so -1 yields "ffffffff" and the substring keeps
            // the last two digits, "ff". A value below 16, such as 10, yields "a" and is padded to
            // "0a".
            String byteString = Integer.toHexString(block[i]);
            int length = byteString.length();
            if (length == 1) {
                byteString = "0" + byteString;
            }
            if (length > 2) {
                byteString = byteString.substring(length - 2, length);
            }
            buf.append(byteString.toUpperCase());
            // No colon is added after the last pair.
            if (i < len - 1) {
                buf.append(':');
            }
        }
        return buf.toString();
    }

    /**
     * Sends a fixed package name and the certificate hash to getIntegrationsConfig. The reply is
     * walked as integrations, then flurry, then key; a missing level ends the callback with no
     * action.
     */
    private void fetchIntegrations() {
        getSignatureHash();
        HashMap<String, String> params = new HashMap<>();
        params.put("pacote", "com.mobapps.driver.flow");
        params.put("hashkey", getSignatureHash());

        ParseCloud.callFunctionInBackground("getIntegrationsConfig", params, new FunctionCallback<HashMap>() {
            public void done(HashMap map, ParseException e) {
                if (e == null && map.containsKey("integrations")) {
                    HashMap integrationMap = (HashMap) map.get("integrations");
                    if (integrationMap.containsKey("flurry")) {
                        HashMap flurryMap = (HashMap) integrationMap.get("flurry");

                        if (flurryMap.containsKey("key")) {
                            String flurryKey = flurryMap.get("key").toString();
                            // The key is saved first, and the builder below then takes its key
                            // from getFlurryKey, which reads prefs rather than this local
                            // variable.
                            saveFlurryKey(flurryKey);

                            // Setup Flurry
                            // Configure the Flurry Session
                            new FlurryAgent.Builder()
                                    .withLogEnabled(true)
                                    .withCaptureUncaughtExceptions(true)
                                    .withContinueSessionMillis(10000)
                                    .withLogLevel(Log.VERBOSE)
                                    .build(context, getFlurryKey());
                        }
                    }
                }
            }
        });
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public long getPollIntervalMs() {
        return pollIntervalMs;
    }

    public long getRequestIntervalMs() {
        return requestIntervalMs;
    }

    public long getIdleIntervalMs() {
        return idleIntervalMs;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Public, so callers can reset it to false and then wait for the next apply to set it again.
     */
    public void setLoaded(boolean r) {
        loaded = r;
    }

    /**
     * Affects only applies that run after this call; an apply that already finished is not
     * broadcast again.
     */
    public void enableNotifyOnLoad() {
        notifyOnLoad = true;
    }

    public void disableNotifyOnLoad() {
        notifyOnLoad = false;
    }
    public JSONArray getDriverDocuments() {
        return driverDocuments;
    }
    public boolean isPriceEditable() {
        return priceEditable;
    }

    public boolean isPriceShownBefore() {
        return priceShownBefore;
    }

    public boolean isDestinationShownBefore() {
        return destinationShownBefore;
    }

    public String getRegistrationMessage() {
        return registrationMessage;
    }

    /**
     * Boxes a primitive field, so the result is never null.
     */
    public Boolean isPaymentMethodHidden() {
        return paymentMethodHidden;
    }

    public String getTermsLink(){
        return termsLink;
    }

    public boolean isRatesHidden() {
        return ratesHidden;
    }
    public boolean isRandomBannerEnabled() {
        return randomBannerEnabled;
    }

    public boolean isCancelDriverHidden() {
        return cancelDriverHidden;
    }

    /**
     * The next applyConfig overwrites this value from the hideCancelDriver column and settings
     * key.
     */
    public void setCancelDriverHidden(boolean cancelDriverHidden) {
        this.cancelDriverHidden = cancelDriverHidden;
    }

    public  boolean isPassengerNumberHidden() {
        return passengerNumberHidden;
    }

    /**
     * Never returns null; a null matrixMode becomes "".
     */
    public String getMatrixMode(){
        if(matrixMode == null) {
            return "";
        } else {
            return matrixMode;
        }
    }

    public boolean isCancelNewRaceShown() {
        return cancelNewRaceShown;
    }

    public boolean isTaximeterAvailable(){
        return taximeterAvailable;
    }

    public boolean isVehicleDataLocked() {
        return vehicleDataLocked;
    }

    /**
     * The Flurry key is kept in SessionManager, not in a field of this class.
     */
    public void saveFlurryKey(String key) {
        this.prefs.setFlurryKey(key);
    }

    public String getFlurryKey() {
        return this.prefs.getFlurryKey();
    }

    public boolean isChatHidden(){
        return chatHidden;
    }

}
