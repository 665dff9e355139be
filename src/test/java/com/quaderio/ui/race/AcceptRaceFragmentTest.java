/*
 * Tests how the race screen handles a second race offer that arrives during a race. The test
 * starts an accepted race, opens MapRaceActivity and pushes the passenger's cancellation, which
 * leaves a notice open. While that notice is unconfirmed, new offers reach the fragment in
 * frameSegundaCorrida. One new race is offered three times: refused with the close button, left to
 * time out, and accepted. The accepted race must be queued in the session and on the backend, and
 * confirming the notice must lead through the radar to a race screen for the queued race.
 */
package com.quaderio.ui.race;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.RaceOffer;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcceptRaceFragmentTest {

    /** The backend outlives the test: a race it left in progress would send the next radar to it. */
    @After
    public void endRaces() throws Exception {
        Host.endRaces();
    }

    private static AcceptRaceFragment shown(MapRaceActivity map) {
        // Returns null when the frame holds no fragment, which the waits below use to tell that an
        // offer was closed.
        return (AcceptRaceFragment) map.getSupportFragmentManager().findFragmentById(R.id.frameSegundaCorrida);
    }

    /** A new offer pushed while the race screen is open, once the screen shows it. */
    private static View offer(MapRaceActivity map, String raceId) {
        RaceOffer.push(raceId);
        // The wait passes only once the fragment's view shows the pickup address, not merely once
        // the fragment is attached, so the clicks below land on a filled view.
        Host.await("second offer shown", () -> shown(map) != null && shown(map).getView() != null
                && ((TextView) shown(map).getView().findViewById(R.id.textEndereco)).getText().toString().startsWith("Av. Paulista"));
        // Runs the main-thread work still pending from showing the offer before the view is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return shown(map).getView();
    }

    @Test
    public void secondOfferIsDroppedOnRefuseOrTimeoutAndQueuedOnAccept() throws Exception {
        CustomApplication app = RaceOffer.start();
        String current = AcceptedRace.start(app);
        MapRaceActivity map = Robolectric.buildActivity(MapRaceActivity.class).setup().get();
        // The passenger cancels: until the driver confirms the notice, RaceNotifier hands new offers to the race screen.
        CancelouActivityTest.pushCancellation(current);
        Host.await("notice shown", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // One new race id is reused for all three offers below.
        String second = RaceOffer.newRace("");

        offer(map, second).findViewById(R.id.close_aceitar).performClick();
        Host.await("refused offer closed", () -> shown(map) == null);
        // A refused offer must leave the session no longer accepting a race.
        assertFalse(app.getSession().isAcceptingRace());

        offer(map, second);
        // Advances the looper by exactly the helper's timeout, so the offer's timer fires without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getAppHelper().getTimeoutMs()));
        Host.await("timed out offer closed", () -> shown(map) == null);
        assertEquals(View.GONE, map.findViewById(R.id.frameSegundaCorrida).getVisibility());
        assertFalse(app.getSession().isAcceptingRace());
        // A timed-out offer must not be queued, unlike the accepted one below.
        assertFalse(app.getSession().isSecondProgramedRace());

        offer(map, second).findViewById(R.id.btAceitarCorrida).performClick();
        Host.await("accepted offer closed", () -> shown(map) == null);
        assertTrue(app.getSession().isSecondProgramedRace());
        assertEquals(second, app.getSession().getProgramedRaceId());
        // The accepted row must be marked as a second race, with the accepted status, this driver
        // and a chat whose id the session also stores for that race.
        JSONObject row = AcceptedRace.row("Corrida", second);
        assertTrue(row.getBoolean("segundaCorrida"));
        assertEquals(RideStatuses.ACCEPTED_ID, row.getJSONObject("status").getString("objectId"));
        assertEquals(Host.DRIVER_ID, row.getJSONObject("taxista").getString("objectId"));
        assertEquals(row.getJSONObject("chat").getString("objectId"), app.getSession().getChatId(second));
        // The toast joins the queued-race title, pickup address, payment label and price, one per
        // line.
        assertEquals(map.getString(R.string.programed_race_title) + "\nAv. Paulista, 1578 - Bela Vista, São Paulo\nPagamento em Dinheiro\nR$ 18,50",
                ShadowToast.getTextOfLatestToast());
        // The session's driver status changes after the accept finishes, so it is polled.
        Host.await("driver in the queued race", () -> DriverStatuses.IN_RACE_ID.equals(app.getSession().getStatusDriverId()));

        // The driver confirms the notice; the radar opens the queued race.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The race screen starts the radar, and building the radar from that intent makes it start
        // a race screen for the queued race.
        Intent radar = shadowOf(map).getNextStartedActivity();
        Intent queued = shadowOf(Robolectric.buildActivity(RadarActivity.class, radar).setup().get()).getNextStartedActivity();
        assertEquals(MapRaceActivity.class.getName(), queued.getComponent().getClassName());
        MapRaceActivity next = Robolectric.buildActivity(MapRaceActivity.class, queued).setup().get();
        Host.await("queued race shown", () -> ((TextView) next.findViewById(R.id.textPassageiro)).getText().length() > 0);
        // The new race screen must have made the queued race the session's last race.
        assertEquals(second, app.getSession().getLastRaceId());
        assertEquals("Av. Paulista, 1578 - Bela Vista, São Paulo", ((TextView) next.findViewById(R.id.textEndereco)).getText().toString());
    }
}
