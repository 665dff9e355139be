/*
 * Covers the driver's radar screen: the online/offline switch and its failure paths, the daily
 * online-time log and its upload, and the heat map of race origins. It also covers the ad banner,
 * the last finished race, force-update pushes, leaving through back and the bank form. Each test
 * logs the seeded driver in and builds RadarActivity through open(), optionally as if just after a
 * login. It then checks the screen, the intents and service stops the shadow app recorded, and the
 * driver row read back through Host.master. Google Play services' map is replaced by a reflective
 * proxy that records added tile overlays.
 */
package com.quaderio.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.messaging.RemoteMessage;
import com.mobapps.driver.flow.R;
import com.parse.ParseQuery;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.data.LogDriver;
import com.quaderio.services.FBPushService;
import com.quaderio.services.LocationService;
import com.quaderio.ui.account.CadastroBancoActivity;
import com.quaderio.ui.historic.SingleRaceHistoric;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    /**
     * REST path of the seeded driver's row, read by the status assertions and written to change
     * its ACL.
     */
    private static final String DRIVER = "classes/Taxista/" + Host.DRIVER_ID;

    @Test
    public void switchTakesTheDriverOnlineAndOfflineAndShowsFailures() throws Exception {
        CustomApplication app = Host.logInDriver();
        // Opened as after a login, the radar must take the driver online by itself and start
        // LocationService.
        RadarActivity radar = open(app, true).get();
        Host.await("online", () -> app.getSession().isStatusDriver());
        assertStatus(radar, R.string.status_livre, R.color.status_bar_enabled, true, DriverStatuses.AVAILABLE_ID);
        // getNextStartedService takes the service start the app asked for, which must be the
        // location service.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        View status = radar.findViewById(R.id.switchStatus);
        status.performClick();
        Host.await("offline", () -> !app.getSession().isStatusDriver() && status.isEnabled());
        // Offline must show the busy text on a black status bar and write livre false with the
        // busy status.
        assertStatus(radar, R.string.status_ocupado, R.color.black, false, DriverStatuses.BUSY_ID);
        // stops drains the stop queue, so any count above zero proves the location service was
        // stopped.
        assertTrue(stops(app, LocationService.class) > 0);

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after the offline check.
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the switch must stay unchecked
        // and the no-internet text appear.
        shadowOf(network).setActiveNetworkInfo(null);
        status.performClick();
        Host.await("no network", () -> shows(radar, R.string.status_sem_internet));
        assertFalse(((android.widget.Checkable) status).isChecked());

        shadowOf(network).setActiveNetworkInfo(connected);
        // Leaving that user only read access to the driver row makes the status save fail on the
        // server.
        Host.master("PUT", DRIVER, "{\"ACL\":{\"userDrvAt1\":{\"read\":true}}}");
        status.performClick();
        // Waiting for the switch to be enabled again ensures the refused save has finished before
        // the ACL is restored.
        Host.await("save refused", () -> shows(radar, R.string.problema_alterar_status) && status.isEnabled());
        Host.master("PUT", DRIVER, "{\"ACL\":{\"userDrvAt1\":{\"read\":true,\"write\":true}}}");
        // After the refused save, both the session and the row must still be offline.
        assertFalse(app.getSession().isStatusDriver());
        assertFalse(Host.master("GET", DRIVER, null).getBoolean("livre"));
    }

    @Test
    public void eachSwitchKeepsTheDayLogAndUploadsThePreviousDay() throws Exception {
        CustomApplication app = Host.logInDriver();
        LogDriver yesterday = new LogDriver(LogDriver.class, AppConstants.driverLogTag);
        // One day earlier in milliseconds, 24 × 3600 × 1000 = 86,400,000, so the saved log belongs
        // to yesterday.
        long dayBefore = System.currentTimeMillis() - 24 * 3600 * 1000L;
        yesterday.setData(String.valueOf(dayBefore));
        // Totals are milliseconds held as strings: 3600000 is one hour online.
        yesterday.setTotal("3600000");
        // Two races offered and one accepted, to be found later in the uploaded row's
        // quantidadeCorridas.
        yesterday.addRaces();
        yesterday.addRaces();
        yesterday.addRacesAccepted();
        app.getSession().saveLogDriver(yesterday);

        RadarActivity radar = open(app, true).get();
        // A total of "0" in the session log marks that yesterday's log was uploaded and a new day
        // started.
        Host.await("day uploaded", () -> "0".equals(app.getSession().getLogDriver().getTotal()));
        // The uploaded row is found by its Taxista pointer, URL-encoded for the query string.
        String where = URLEncoder.encode("{\"taxista\":{\"__type\":\"Pointer\",\"className\":\"Taxista\",\"objectId\":\"taxistaAt1\"}}", "UTF-8");
        JSONObject row = Host.master("GET", "classes/LogCondutor?where=" + where, null).getJSONArray("results").getJSONObject(0);
        assertEquals(3600000L, row.getLong("tempoTotalDia"));
        assertEquals(2, row.getJSONObject("quantidadeCorridas").getInt("corridas"));
        assertEquals(1, row.getJSONObject("quantidadeCorridas").getInt("corridasAceitas"));
        // The row's date must equal the stored millisecond value exactly.
        assertEquals(dayBefore, Instant.parse(row.getJSONObject("data").getString("iso")).toEpochMilli());
        LogDriver today = app.getSession().getLogDriver();
        assertEquals(0, today.getRaces() + today.getRacesAccepted());

        // Moving the mark two hours back makes switching off add about 7,200,000 ms to the total.
        today.setMark(String.valueOf(System.currentTimeMillis() - 2 * 3600 * 1000L));
        app.getSession().saveLogDriver(today);
        radar.findViewById(R.id.switchStatus).performClick();
        Host.await("offline", () -> !app.getSession().isStatusDriver());
        long online = Long.parseLong(app.getSession().getLogDriver().getTotal());
        // The range allows up to one minute past the two hours for the time between setting the
        // mark and the save.
        assertTrue(online >= 2 * 3600 * 1000L && online < 2 * 3600 * 1000L + 60000);
        // Still one row: a switch within the same day adds no second uploaded log.
        assertEquals(1, Host.master("GET", "classes/LogCondutor?where=" + where, null).getJSONArray("results").length());
    }

    @Test
    public void mapReadyDrawsTheHeatMapOfRecentRaceOrigins() throws Exception {
        CustomApplication app = Host.logInDriver();
        RadarActivity radar = open(app, false).get();
        List<Object> overlays = new ArrayList<>();
        // onMapReady is called by hand with a GoogleMap wrapping the proxy, which keeps each
        // TileOverlayOptions passed to addTileOverlay.
        radar.onMapReady(new GoogleMap(playServicesMap("addTileOverlay", overlays)));
        // The overlay list is polled because the heat map is drawn only after the race origins
        // load.
        Host.await("heat map drawn", () -> !overlays.isEmpty());
        // The seeded waiting race starts at (-23.561414, -46.655881): its tile at zoom 13 is hot.
        TileProvider heat = ((TileOverlayOptions) overlays.get(0)).getTileProvider();
        // Web Mercator tile column at zoom 13, where 2^13 = 8192 tiles span 360 degrees:
        // (−46.655881 + 180) / 360 × 8192 ≈ 3034.3, truncated to 3034.
        int x = (int) ((-46.655881 + 180) / 360 * 8192);
        double lat = Math.toRadians(-23.561414);
        // Web Mercator tile row from the latitude's tangent and secant; south of the equator it
        // lands in the lower half, above 4096.
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 8192);
        assertTrue(heat.getTile(x, y, 13) != TileProvider.NO_TILE);
        // Twenty tiles east, about 0.88 degrees of longitude away, there must be no heat, so the
        // tile is NO_TILE.
        assertTrue(heat.getTile(x + 20, y, 13) == TileProvider.NO_TILE);
    }

    @Test
    public void adBannerShowsTheDriversAdAndATapOpensItsLink() throws Exception {
        CustomApplication app = Host.logInDriver();
        RadarActivity radar = open(app, false).get();
        ImageView ad = radar.findViewById(R.id.adsMap);
        // Both visibility and a drawable are awaited, since the banner image is set only after it
        // loads.
        Host.await("ad image", () -> ad.getVisibility() == View.VISIBLE && ad.getDrawable() != null);
        ad.performClick();
        Intent link = shadowOf(radar).getNextStartedActivity();
        // A tap must start a view intent carrying the ad's link.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/promocao", link.getDataString());
    }

    @Test
    public void lastFinishedRaceIsPinnedShownAndOpensItsHistory() throws Exception {
        CustomApplication app = Host.logInDriver();
        // A finished race of this driver is posted so the radar has a last race; the finally block
        // deletes it whatever the outcome.
        String race = Host.master("POST", "classes/Corrida", "{\"taxista\":{\"__type\":\"Pointer\",\"className\":\"Taxista\",\"objectId\":\"taxistaAt1\"},"
                + "\"status\":{\"__type\":\"Pointer\",\"className\":\"StatusCorrida\",\"objectId\":\"" + RideStatuses.FINISHED_ID + "\"},"
                + "\"origem\":\"Rua Vergueiro, 100\",\"total\":25.5}").getString("objectId");
        try {
            RadarActivity radar = open(app, false).get();
            View fab = radar.findViewById(R.id.openLastRace);
            // The dialog is opened and dismissed on each poll until it shows the last-race view,
            // since the race is found only after the screen starts.
            Host.await("last race shown", () -> {
                fab.performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                boolean shown = dialog.findViewById(R.id.viewLastRace).getVisibility() == View.VISIBLE;
                dialog.dismiss();
                return shown;
            });
            // The race must also have been pinned locally under the newLastRace label.
            assertEquals(race, ParseQuery.getQuery(AppConstants.raceClassName).fromPin(AppConstants.newLastRace).getFirst().getObjectId());
            fab.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Rua Vergueiro, 100", ((TextView) dialog.findViewById(R.id.lastRaceAdress)).getText().toString());
            assertEquals("R$ 25,50", ((TextView) dialog.findViewById(R.id.priceLastRace)).getText().toString());
            // The dialog's open button must start SingleRaceHistoric with the race id as an extra.
            dialog.findViewById(R.id.openLastace).performClick();
            Intent history = shadowOf(radar).getNextStartedActivity();
            assertEquals(SingleRaceHistoric.class.getName(), history.getComponent().getClassName());
            assertEquals(race, history.getStringExtra(AppConstants.raceIdValue));
        } finally {
            Host.master("DELETE", "classes/Corrida/" + race, null);
        }
    }

    @Test
    public void forceUpdatePushPromptsToUpdateAsDemanded() throws Exception {
        CustomApplication app = Host.logInDriver();
        RadarActivity radar = open(app, false).get();
        // setupService creates the push service so messages can be fed to onMessageReceived
        // directly.
        FBPushService push = Robolectric.setupService(FBPushService.class);

        push.onMessageReceived(forceUpdate("reminder", "200"));
        // Idling the main looper runs the posted work that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reminder = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(radar.getString(R.string.titulo_atualizar), shadowOf(reminder).getTitle().toString());
        // The reminder can be dismissed with its negative button.
        click(reminder, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(reminder.isShowing());

        push.onMessageReceived(forceUpdate("force", "200"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog blocking = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The force intensity must show a dialog that cannot be cancelled and has its negative
        // button hidden.
        assertTrue(blocking.isShowing() && !shadowOf(blocking).isCancelable());
        assertEquals(View.GONE, blocking.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(blocking, DialogInterface.BUTTON_POSITIVE);
        // The positive button must open the store page for this package through a market: URI.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(radar).getNextStartedActivity().getDataString());

        push.onMessageReceived(forceUpdate("off", "200"));
        shadowOf(Looper.getMainLooper()).idle();
        // The off intensity shows no new dialog and closes the blocking one.
        assertEquals(blocking, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(blocking.isShowing());
    }

    @Test
    public void backAsksThenTakesTheDriverOfflineAndCloses() throws Exception {
        CustomApplication app = Host.logInDriver();
        RadarActivity radar = open(app, true).get();
        Host.await("online", () -> app.getSession().isStatusDriver());
        // Back must ask first, with the close-app title.
        radar.onBackPressed();
        AlertDialog leave = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(radar.getString(R.string.title_close_app), shadowOf(leave).getTitle().toString());
        // Drains the stops recorded so far so the count below covers only the leave.
        stops(app, LocationService.class);
        click(leave, DialogInterface.BUTTON_POSITIVE);
        assertTrue(radar.isFinishing());
        // Both saves of the leave (the switch's and setAvailability's) end by stopping the location service.
        int[] stopped = {0};
        // Each stops call drains the queue, so counts are summed across polls until both stops
        // have been seen.
        Host.await("both saves done", () -> (stopped[0] += stops(app, LocationService.class)) == 2);
        assertFalse(Host.master("GET", DRIVER, null).optBoolean("livre"));
        assertEquals(DriverStatuses.BUSY_ID, Host.master("GET", DRIVER, null).getJSONObject("statusCondutor").getString("objectId"));
    }

    @Test
    public void payAppConfigOpensTheBankFormOnce() throws Exception {
        CustomApplication app = Host.logInDriver();
        ActivityController<RadarActivity> radar = open(app, false);
        // The radar starts the bank form through the application context; the first matching
        // intent is awaited.
        Host.await("bank form", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && CadastroBancoActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The session remembers the form was opened, so a later payAppConfig broadcast must start
        // nothing.
        assertTrue(app.getSession().isCalledBankAccount());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppConstants.payAppConfig));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.getSession().setCalledBankAccount(false);
        // With the flag cleared but the radar destroyed, a broadcast must still start nothing.
        radar.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppConstants.payAppConfig));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds and sets up the radar with GET_ACCOUNTS granted; afterLogin adds the afterLoginAction
     * extra, which the tests needing the driver online pass as true.
     */
    private static ActivityController<RadarActivity> open(CustomApplication app, boolean afterLogin) {
        // The driver grants the radar's permissions when asked.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Intent intent = new Intent(app, RadarActivity.class);
        if (afterLogin) {
            intent.putExtra(AppConstants.afterLoginAction, true);
        }
        return Robolectric.buildActivity(RadarActivity.class, intent).setup();
    }

    /**
     * Checks the shown status text, the status-bar color, and the backend row's livre flag and
     * statusCondutor pointer together.
     */
    private static void assertStatus(RadarActivity radar, int text, int color, boolean free, String statusId) throws Exception {
        assertEquals(radar.getString(text), ((TextView) radar.findViewById(R.id.textAvaliable)).getText().toString());
        assertEquals(ContextCompat.getColor(radar, color), radar.getWindow().getStatusBarColor());
        JSONObject row = Host.master("GET", DRIVER, null);
        assertEquals(free, row.getBoolean("livre"));
        assertEquals(statusId, row.getJSONObject("statusCondutor").getString("objectId"));
    }

    /**
     * Clicks a dialog button and runs the main looper so the click's work is done before the
     * caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many stops of that service the app asked the host for since the last call. */
    private static int stops(CustomApplication app, Class<?> service) {
        int count = 0;
        // getNextStoppedService removes each stop it returns, so the loop empties the whole queue
        // and drops stops of other services too.
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service.getName().equals(next.getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    private static boolean shows(RadarActivity radar, int text) {
        // Resolves the string resource and searches the activity window's whole view tree for it.
        return shows(radar.getWindow().getDecorView(), radar.getString(text));
    }

    /**
     * Depth-first search that returns true at the first TextView whose text is exactly equal; the
     * loop condition skips views that are not ViewGroups.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static RemoteMessage forceUpdate(String intensity, String versionCode) {
        // Builds a push whose data JSON carries the forceUpdate action plus intensity and
        // versionCode keys; tests pass reminder, force or off with version 200.
        return new RemoteMessage.Builder("driver").addData("data", "{\"action\":\"forceUpdate\"}")
                .addData("intensity", intensity).addData("versionCode", versionCode).build();
    }

    /** Google Play services' map, which Robolectric lacks: every call answers emptily; what the named call adds is kept until clear(). */
    public static IGoogleMapDelegate playServicesMap(String added, List<Object> kept) {
        // A one-slot array lets the lambda hand itself to the nested proxies it creates.
        InvocationHandler[] handler = new InvocationHandler[1];
        handler[0] = (proxy, method, args) -> {
            // Records the first argument of the named call; a clear() call empties the list.
            if (method.getName().equals(added)) {
                kept.add(args[0]);
            } else if (method.getName().equals("clear")) {
                kept.clear();
            }
            Class<?> type = method.getReturnType();
            // Interface results get a proxy with the same handler, so chained calls keep working
            // and record into the same list.
            if (type.isInterface()) {
                return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler[0]);
            }
            // Primitive results get their default zero, read from a new one-element array; void
            // and object results get null.
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        };
        return (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, handler[0]);
    }
}
