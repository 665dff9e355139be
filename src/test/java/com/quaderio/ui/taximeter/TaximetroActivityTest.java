/*
 * Tests of the offline taximeter. The location service is set up by hand and bound for the
 * activity, and fixes are fed straight into it. The meter ticks on the main looper until it shows
 * a fare. Finishing saves a CorridaOffline row, which finish reads back. The first test opens the
 * meter from the radar with the taximeter enabled. It checks the distance, then checks that the
 * fare falls between two recomputations of the backend price rules, and that history lists the
 * ride. The second shows a short ride is charged the minimum and leaves no track behind.
 */
package com.quaderio.ui.taximeter;

import android.Manifest;
import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.services.LocationService;
import com.quaderio.ui.HistoricoActivity;
import com.quaderio.ui.RadarActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.quaderio.ui.GanhosActivityTest.clearRaces;
import static com.quaderio.ui.GanhosActivityTest.taximeter;
import static com.quaderio.ui.PayinappActivityTest.open;
import static com.quaderio.ui.PayinappActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * pt-BR makes Locale.getDefault use a comma decimal, so the expected distance and price strings
 * use a comma too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class TaximetroActivityTest {
    // From Av. Paulista, about 1.1 km north three times.
    private static final double[][] ROUTE = {{-23.561414, -46.655881}, {-23.551414, -46.655881}, {-23.541414, -46.655881}, {-23.531414, -46.655881}};

    @Test
    public void radarTaximeterChargesTheFedRideAndOfflineHistoryListsIt() throws Exception {
        CustomApplication app = Host.logInDriver();
        // finish reads the first CorridaOffline row for the driver, so this ride's row must be the
        // only one.
        clearRaces();
        // Enabled on the backend for this test and switched off again in the finally block,
        // whatever the outcome.
        taximeter(app, true);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
            Host.await("taximeter offered", () -> radar.findViewById(R.id.openTaximetro).getVisibility() == View.VISIBLE);
            // The radar syncs the driver's row: the driver's city, whose prices the taximeter charges.
            Host.await("city synced", () -> app.getSession().getCityId() != null);
            // The city row holds the pointer to the price configuration read after the finish.
            String city = "classes/Cidade/" + app.getSession().getCityId();
            // Registered before the meter opens, so the meter's bind gets the service's binder.
            LocationService service = bindableService(app);
            TaximetroActivity meter = open(radar, R.id.openTaximetro, TaximetroActivity.class);
            assertTrue(app.getSession().isRaceOffline());

            // The ride starts between these two readings. The shortest possible ride time is
            // beforeFinish − afterFirst and the longest is now − beforeFirst.
            long beforeFirst = new Date().getTime();
            feed(service, ROUTE[0]);
            long afterFirst = new Date().getTime();
            double meters = 0;
            for (int i = 1; i < ROUTE.length; i++) {
                feed(service, ROUTE[i]);
                // Legs are measured with Location.distanceTo, the same measure as over the points
                // fed to the service.
                meters += at(ROUTE[i - 1]).distanceTo(at(ROUTE[i]));
            }
            awaitFare(meter);
            // For about 3300 m this is a string like "3,32 km": two decimals with a comma.
            assertEquals(String.format(Locale.getDefault(), "%.2f km", meters / 1000), text(meter, R.id.taximeterDistance));

            long beforeFinish = new Date().getTime();
            // The hour is read before the finish for the low bound and read again afterwards for
            // the high one. The two bounds then cover a flag change at the turn of an hour, and
            // min and max below accept either order.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            JSONObject race = finish(meter);
            // Follows the city's configuracoesPreco pointer to the price row.
            JSONObject prices = Host.master("GET", "classes/ConfiguracoesPreco/"
                    + Host.master("GET", city, null).getJSONObject("configuracoesPreco").getString("objectId"), null);
            double low = fare(prices, meters, beforeFinish - afterFirst, hour);
            double high = fare(prices, meters, new Date().getTime() - beforeFirst, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            double total = race.getDouble("total");
            assertTrue(total + " within " + low + ".." + high, Math.min(low, high) <= total && total <= Math.max(low, high));
            // A ride of about 3.3 km must cost more than the flag-2 minimum, so the distance and
            // time terms really count.
            assertTrue(total > prices.getDouble("tarifa_minima_2"));
            // Origin and destination are the first and last fixes, written as "lat, lng".
            assertEquals("-23.561414, -46.655881", race.getString("origem"));
            assertEquals("-23.531414, -46.655881", race.getString("destino"));
            // Finishing stops the location service and returns to the radar.
            assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(RadarActivity.class.getName(), shadowOf(meter).getNextStartedActivity().getComponent().getClassName());

            HistoricoActivity history = Robolectric.buildActivity(HistoricoActivity.class).setup().get();
            history.findViewById(R.id.checkOfflineRaces).performClick();
            history.findViewById(R.id.btVisualizar).performClick();
            ListView rows = history.findViewById(R.id.listViewHistorico);
            Host.await("offline race listed", () -> rows.getChildCount() == 1);
            assertEquals("-23.561414, -46.655881", ((TextView) rows.getChildAt(0).findViewById(R.id.textEndereco)).getText().toString());
            // The listed price uses the default pt-BR locale, so it reads like "R$ 16,60".
            assertEquals(String.format("R$ %.2f", total), ((TextView) rows.getChildAt(0).findViewById(R.id.valorCorrida)).getText().toString());
        } finally {
            // Restores the backend's taximeter setting for other tests.
            taximeter(app, false);
        }
    }

    @Test
    public void aShortRideIsChargedTheMinimumFareAndClearsTheTrack() throws Exception {
        CustomApplication app = Host.logInDriver();
        clearRaces();
        LocationService service = bindableService(app);
        TaximetroActivity meter = Robolectric.buildActivity(TaximetroActivity.class).setup().get();
        feed(service, ROUTE[0]);
        // The second fix is 0.001 degrees north, about 111 m, well short of any fare above the
        // minimum.
        feed(service, new double[]{-23.560414, -46.655881});
        awaitFare(meter);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        JSONObject race = finish(meter);
        // No city synced into the session: the default prices.
        JSONObject prices = Host.master("GET", "classes/ConfiguracoesPreco/precoPadr1", null);
        // The minimum is picked by the hour, just as fare picks it, and compared exactly.
        assertEquals(prices.getDouble(secondFlag(prices, hour) ? "tarifa_minima_2" : "tarifa_minima"), race.getDouble("total"), 0);
        // After the finish no track point is left in Room, and the offline flag is off.
        assertNull(AppRoomDatabase.getInstance(app).trackDao().getFirst());
        assertFalse(app.getSession().isRaceOffline());
    }

    /** The service the system would bind: Robolectric hands a null binder unless told. */
    private static LocationService bindableService(CustomApplication app) {
        // No time server answers here; TrackingRace asks one while the track is empty.
        System.setProperty("truetime.timeout", "50");
        LocationService service = Robolectric.setupService(LocationService.class);
        // After this, binding to LocationService delivers this instance's binder instead of null.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
        return service;
    }

    private static Location at(double[] latLng) {
        Location location = new Location("fused");
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        // Each fix gets a 10 m accuracy and the current time, as a fused provider would stamp it.
        location.setAccuracy(10);
        location.setTime(new Date().getTime());
        return location;
    }

    /** A fix as Google Play services delivers it. */
    private static void feed(LocationService service, double[] latLng) {
        service.onLocationChanged(at(latLng));
    }

    /** The meter ticks each second; it shows the fare once the service is bound and the prices loaded. */
    private static void awaitFare(TaximetroActivity meter) {
        Host.await("fare shown", () -> {
            // Each poll advances the main looper by one second, so one meter tick runs per check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !text(meter, R.id.taximeterPrice).isEmpty();
        });
    }

    /** Taps finish and returns the CorridaOffline row it saved for the driver. */
    private static JSONObject finish(TaximetroActivity meter) throws Exception {
        meter.findViewById(R.id.btFinalizar).performClick();
        Host.await("race saved", meter::isFinishing);
        // The where filter is the driver pointer as JSON, URL-encoded into the query; the first
        // result is taken.
        String where = URLEncoder.encode("{\"taxista\":{\"__type\":\"Pointer\",\"className\":\"Taxista\",\"objectId\":\"" + Host.DRIVER_ID + "\"}}", "UTF-8");
        return Host.master("GET", "classes/CorridaOffline?where=" + where, null).getJSONArray("results").getJSONObject(0);
    }

    /** The seeded fare rules: flag fee, per km and per minute, never below the minimum; flag 2 outside flag 1's hours. */
    private static double fare(JSONObject prices, double meters, long millis, int hour) throws Exception {
        String two = secondFlag(prices, hour) ? "_2" : "";
        // Example with made-up rates: a 5.00 flag fee, 2.00 per km over 3300 m and 0.50 per minute
        // over 10 minutes give 5 + 6.6 + 5 = 16.6.
        double fare = prices.getDouble("bandeirada" + two) + meters / 1000 * prices.getDouble(two.isEmpty() ? "bandeira_1" : "bandeira_2")
                + millis / 60000.0 * prices.getJSONObject("minutos").getDouble(two.isEmpty() ? "minutos_bandeira_1" : "minutos_bandeira_2");
        // The minimum is applied first, then the fare is rounded to cents: Math.round(1660.4) /
        // 100.0 gives 16.6.
        return Math.round(Math.max(fare, prices.getDouble("tarifa_minima" + two)) * 100) / 100.0;
    }

    private static boolean secondFlag(JSONObject prices, int hour) throws Exception {
        // Flag 1 covers hours in [horario_bandeira_1, horario_bandeira_2). With 6 and 20, hour 5
        // or 20 is flag 2 and hour 12 is flag 1.
        return hour < prices.getInt("horario_bandeira_1") || hour >= prices.getInt("horario_bandeira_2");
    }
}
