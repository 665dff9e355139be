/*
 * Tests of the in-race map screen against the backend. The first launches it for an accepted race.
 * It checks the tracking and chat services started, the pickup marker and the chat screen. It then
 * steps the status button through waiting, in progress and finish, and checks what the teardown
 * undoes. The second has the radar reopen a race after a fresh login. It checks that a fix lands
 * in the Room track table and that a pushed cancellation shows the notice and frees the driver.
 * endRaces runs after each test, since backend state carries over between tests.
 */
package com.quaderio.ui.race;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ServiceListenerChat;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.services.LocationService;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.RadarActivityTest;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapRaceActivityTest {

    /** The backend outlives the test: a race it left in progress would send the next radar to it. */
    @After
    public void endRaces() throws Exception {
        Host.endRaces();
    }

    /**
     * Reads the objectId of the race row's status pointer, the backend's copy of the step.
     */
    private static String status(String raceId) throws Exception {
        return AcceptedRace.row("Corrida", raceId).getJSONObject("status").getString("objectId");
    }

    /** The first start (or bind) of that service the app asked the host for. */
    static Intent started(Application app, Class<?> service) {
        // Matches on the component's class name. get throws NoSuchElementException when the
        // service was never started, failing the test there.
        return shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(service.getName())).findFirst().get();
    }

    @Test
    public void startedAfterAcceptRunsTheRaceThroughItsStatusesToTheFinish() throws Exception {
        CustomApplication app = Host.logInDriver();
        String raceId = AcceptedRace.start(app);
        // Cleared so that the later check shows the screen itself stores the race as the last one.
        app.getSession().setLastRaceId("");
        Intent start = new Intent(app, MapRaceActivity.class).putExtra(AppConstants.raceObjectId, raceId);
        ActivityController<MapRaceActivity> controller = Robolectric.buildActivity(MapRaceActivity.class, start).setup();
        MapRaceActivity map = controller.get();
        // A static flag, true while the screen is alive and reset on destroy.
        assertTrue(MapRaceActivity.raceActivityOpen);
        assertEquals(raceId, app.getSession().getLastRaceId());
        // The location service is started with the race id, so its fixes belong to this race.
        assertEquals(raceId, started(app, LocationService.class).getStringExtra(AppConstants.currentRaceId));

        // Google Play services hands over the map: the pickup point is marked.
        List<Object> markers = new ArrayList<>();
        // markers collects the options passed to addMarker, which is what the casts below read.
        map.onMapReady(new GoogleMap(RadarActivityTest.playServicesMap("addMarker", markers)));
        TextView passenger = map.findViewById(R.id.textPassageiro);
        Host.await("passenger shown", () -> passenger.getText().toString().equals("Maria Passageira"));
        assertEquals(new LatLng(-23.561414, -46.655881), ((MarkerOptions) markers.get(0)).getPosition());
        // Only the pickup is marked at this stage.
        assertEquals(1, markers.size());
        // The chat listener service gets the passenger's phone as an extra.
        assertEquals("11955554444", started(app, ServiceListenerChat.class).getStringExtra("telPassageiro"));

        map.findViewById(R.id.btChat).performClick();
        // getNextStartedActivity consumes the intent, so later reads see only newer starts.
        Intent chatScreen = shadowOf(map).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chatScreen.getComponent().getClassName());
        assertEquals("Maria Passageira", chatScreen.getStringExtra("nome"));

        TextView statusButton = map.findViewById(R.id.btStatusCorrida);
        // Each tap advances one status. The wait is on the session setting, and the backend row is
        // then expected to already hold the same step.
        String[] steps = {RideStatuses.WAITING_PASSENGER_ID, RideStatuses.IN_PROGRESS_ID};
        for (String step : steps) {
            statusButton.performClick();
            Host.await("status saved", () -> step.equals(app.getSession().getSetting(raceId)));
            assertEquals(step, status(raceId));
        }
        // Once in progress, the same button becomes the finish action.
        assertEquals("Finalizar corrida", statusButton.getText().toString());
        // With the passenger on board the destination takes the pickup's place, on the screen and on the map.
        assertEquals("Rua Augusta, 2690", ((TextView) map.findViewById(R.id.textEndereco)).getText().toString());
        // The destination is the second marker added, after the pickup.
        assertEquals(new LatLng(-23.565732, -46.668021), ((MarkerOptions) markers.get(1)).getPosition());
        // The finish tap only records FINISHED in the session, opens FinalizarCorrida with the
        // race and closes the map.
        statusButton.performClick();
        Intent finish = shadowOf(map).getNextStartedActivity();
        assertEquals(FinalizarCorrida.class.getName(), finish.getComponent().getClassName());
        assertEquals(RideStatuses.FINISHED_ID, app.getSession().getSetting(raceId));
        assertTrue(map.isFinishing());
        // Destroy resets the open flag and unregisters the receiver for the cancellation action,
        // as the two checks below confirm.
        controller.pause().stop().destroy();
        assertFalse(MapRaceActivity.raceActivityOpen);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("cancelamentRace")).isEmpty());
    }

    @Test
    public void aRaceReopenedFromTheRadarIsTrackedAndTakesTheCancellation() throws Exception {
        CustomApplication app = Host.logInDriver();
        String raceId = AcceptedRace.start(app);
        // Logged in again in the middle of the race: the radar finds it as the driver's last race.
        app.getSession().clearSession();
        Host.logInDriver();
        app.getSession().setCalledBankAccount(true);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        // The radar looks for the last race asynchronously, so the test waits for it to start the
        // map screen.
        Host.await("race reopened", () -> shadowOf(radar).peekNextStartedActivity() != null);
        Intent reopen = shadowOf(radar).getNextStartedActivity();
        assertEquals(MapRaceActivity.class.getName(), reopen.getComponent().getClassName());
        // The map screen is built from the radar's own intent, as the system would launch it.
        ActivityController<MapRaceActivity> screen = Robolectric.buildActivity(MapRaceActivity.class, reopen).setup();
        Host.await("passenger shown", () -> ((TextView) screen.get().findViewById(R.id.textPassageiro)).getText().length() > 0);

        // The fix goes through the listener AcceptedRace captured and should be stored under
        // track1 with the same latitude, within 1e-9.
        Location fix = new Location("gps");
        fix.setLatitude(-23.5612);
        fix.setLongitude(-46.6558);
        AcceptedRace.location.onLocationChanged(fix);
        assertEquals(-23.5612, AppRoomDatabase.getInstance(app).trackDao().getByTrackId(AppConstants.track1).get(0).latitude, 1e-9);

        // A cancellation for this race, delivered as a push, must reach the open screen.
        CancelouActivityTest.pushCancellation(raceId);
        Host.await("notice shown", () -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.canceled_race_title), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        // The cancellation also sets the driver's session status back to available.
        Host.await("driver available", () -> DriverStatuses.AVAILABLE_ID.equals(app.getSession().getStatusDriverId()));
        // Destroying the screen unregisters its receivers before the next test.
        screen.pause().stop().destroy();
    }
}
