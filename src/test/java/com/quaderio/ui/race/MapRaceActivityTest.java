package com.quaderio.ui.race;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ServiceListenerChat;
import com.quaderio.services.LocationService;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.RideStatuses;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    private static String status(String raceId) throws Exception {
        return AcceptedRace.row("Corrida", raceId).getJSONObject("status").getString("objectId");
    }

    /** The first start (or bind) of that service the app asked the host for. */
    static Intent started(Application app, Class<?> service) {
        return shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(service.getName())).findFirst().get();
    }

    @Test
    public void startedAfterAcceptRunsTheRaceThroughItsStatusesToTheFinish() throws Exception {
        CustomApplication app = Host.logInDriver();
        String raceId = AcceptedRace.start(app);
        app.getSession().setMainSetting("");
        Intent start = new Intent(app, MapRaceActivity.class).putExtra(AppConstants.raceObjectId, raceId);
        ActivityController<MapRaceActivity> controller = Robolectric.buildActivity(MapRaceActivity.class, start).setup();
        MapRaceActivity map = controller.get();
        assertTrue(MapRaceActivity.raceActivityOpen);
        assertEquals(raceId, app.getSession().getMainSetting());
        assertEquals(raceId, started(app, LocationService.class).getStringExtra(AppConstants.currentRaceId));

        TextView passenger = map.findViewById(R.id.textPassageiro);
        Host.await("passenger shown", () -> passenger.getText().toString().equals("Maria Passageira"));
        assertEquals("11955554444", started(app, ServiceListenerChat.class).getStringExtra("telPassageiro"));

        map.findViewById(R.id.btChat).performClick();
        Intent chatScreen = shadowOf(map).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chatScreen.getComponent().getClassName());
        assertEquals("Maria Passageira", chatScreen.getStringExtra("nome"));

        TextView statusButton = map.findViewById(R.id.btStatusCorrida);
        String[] steps = {RideStatuses.RIDE_ID_D, RideStatuses.RIDE_ID_I};
        for (String step : steps) {
            statusButton.performClick();
            Host.await("status saved", () -> step.equals(app.getSession().getSetting(raceId)));
            assertEquals(step, status(raceId));
        }
        assertEquals("Finalizar corrida", statusButton.getText().toString());
        statusButton.performClick();
        Intent finish = shadowOf(map).getNextStartedActivity();
        assertEquals(FinalizarCorrida.class.getName(), finish.getComponent().getClassName());
        assertEquals(RideStatuses.RIDE_ID_B, app.getSession().getSetting(raceId));
        assertTrue(map.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(MapRaceActivity.raceActivityOpen);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("cancelamentRace")).isEmpty());
    }
}
