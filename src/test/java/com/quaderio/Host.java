package com.quaderio;

import android.os.Looper;

import com.parse.ParseUser;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do in the host's and the backend operator's place: run the main looper while the
 * backend answers, call the backend with the master key (the only way a test gives credits or
 * balance), and log in the seeded driver for jobs that start behind the login.
 */
public final class Host {
    public static final String DRIVER_ID = "taxistaAt1";
    public static final String DRIVER_PHONE = "11987654321";
    public static final String PASSWORD = "123456";
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Host() {
    }

    /** Runs the main looper until the condition holds; Parse callbacks land there. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** A REST call to the backend with the master key, e.g. master("PUT", "classes/Taxista/taxistaAt1", "{...}"). */
    public static JSONObject master(String method, String path, String json) {
        String server = System.getProperty("server.url", "http://127.0.0.1:1337/parse");
        Request.Builder request = new Request.Builder().url(server + "/" + path)
                .header("X-Parse-Application-Id", "driverflow")
                .header("X-Parse-Master-Key", "driverflowMasterKey");
        request.method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts back what a race test changed on the backend, which the whole run shares: the driver's races
     * left in progress are aborted (his next radar would reopen one) and he is busy again, as seeded.
     */
    public static void endRaces() throws Exception {
        String inProgress = "[" + RaceOffer.ptr("StatusCorrida", RideStatuses.ACCEPTED_ID) + "," + RaceOffer.ptr("StatusCorrida", RideStatuses.WAITING_PASSENGER_ID)
                + "," + RaceOffer.ptr("StatusCorrida", RideStatuses.IN_PROGRESS_ID) + "]";
        String where = "{\"taxista\":" + RaceOffer.ptr("Taxista", DRIVER_ID) + ",\"status\":{\"$in\":" + inProgress + "}}";
        JSONArray races = master("GET", "classes/Corrida?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        for (int i = 0; i < races.length(); i++) {
            master("PUT", "classes/Corrida/" + races.getJSONObject(i).getString("objectId"),
                    "{\"status\":" + RaceOffer.ptr("StatusCorrida", RideStatuses.ABORTED_ID) + "}");
        }
        master("PUT", "classes/Taxista/" + DRIVER_ID, "{\"livre\":false,\"statusCondutor\":" + RaceOffer.ptr("StatusCondutor", DriverStatuses.BUSY_ID) + "}");
    }

    /** Logs in the seeded active driver as the login screen leaves the session, unbinding the device of an earlier test. */
    public static CustomApplication logInDriver() throws Exception {
        CustomApplication app = logIn(DRIVER_ID, DRIVER_PHONE);
        app.getSession().setLoggedIn(true);
        return app;
    }

    /** Logs in a seeded driver's user and stores the driver id, unbinding the device of an earlier test. */
    public static CustomApplication logIn(String driverId, String phone) throws Exception {
        master("PUT", "classes/Taxista/" + driverId, "{\"installation\":{\"__op\":\"Delete\"}}");
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        // The login screen was created before the login: the app's callback enabled revocable sessions then.
        app.onActivityCreated(null, null);
        ParseUser.logIn(phone, PASSWORD);
        app.getSession().setDriverId(driverId);
        return app;
    }
}
