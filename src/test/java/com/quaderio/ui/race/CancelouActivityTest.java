/*
 * Tests race cancellation from both sides. pushCancellation hands FBPushService a data message
 * naming the race, the way a push from the passenger arrives. The first test cancels with the race
 * screen open, with no screen open (the app then starts one carrying the cancellation extra), and
 * for a race queued behind the current one; assertToldAndBackOnRadar checks the notice, confirms
 * it and tears the screen down. The second test cancels from the race screen, then takes
 * CancelouActivity through two validation errors, a listed reason and a typed reason.
 * availableSaved clears the session status after each available save, so the next wait cannot pass
 * on an old value.
 */
package com.quaderio.ui.race;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.services.FBPushService;
import com.quaderio.ui.RadarActivity;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CancelouActivityTest {

    /** The backend outlives the test: a race it left in progress would send the next radar to it. */
    @After
    public void endRaces() throws Exception {
        Host.endRaces();
    }

    /** FCM delivers the passenger's cancellation (the host's part). */
    static void pushCancellation(String raceId) {
        // The payload is a JSON string under the data key, whose action and idCorrida pick the
        // cancellation handling for that race.
        RemoteMessage message = new RemoteMessage.Builder("driver@fcm.googleapis.com").addData("data",
                "{\"action\":\"com.quaderio.CancelamentRace\",\"idCorrida\":\"" + raceId + "\"}").build();
        // Calls onMessageReceived directly on a newly created service instead of going through FCM
        // delivery.
        Robolectric.buildService(FBPushService.class).create().get().onMessageReceived(message);
    }

    /** The save of the available driver that onRaceCancelled starts has run its callback; the next one is told apart. */
    private static void availableSaved(CustomApplication app) {
        Host.await("driver available", () -> DriverStatuses.AVAILABLE_ID.equals(app.getSession().getStatusDriverId()));
        // Emptying the status makes the next call wait for a new save rather than match the value
        // already there.
        app.getSession().setStatusDriverId("");
    }

    /** The race screen tells the driver and, on OK, goes back to the radar with the race ended. */
    private static void assertToldAndBackOnRadar(CustomApplication app, ActivityController<MapRaceActivity> screen) {
        MapRaceActivity map = screen.get();
        Host.await("notice shown", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(map.getString(R.string.canceled_race_title), shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that the OK click posts, so the radar start is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RadarActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSession().isInRace());
        // Resetting the dialog shadow stops the next getLatestDialog from returning this notice.
        ShadowAlertDialog.reset();
        // Tearing the screen down stops it from reacting to the next cancellation pushed in the
        // same test.
        screen.pause().stop().destroy();
    }

    @Test
    public void passengerCancelsByPushWithTheRaceScreenOpenOrClosedOrAScheduledRace() throws Exception {
        CustomApplication app = Host.logInDriver();
        String raceId = AcceptedRace.start(app);
        ActivityController<MapRaceActivity> open = Robolectric.buildActivity(MapRaceActivity.class).setup();
        pushCancellation(raceId);
        // The race's stored status is checked without waiting, so it must already read
        // cancelled-by-client when the push returns.
        assertEquals(RideStatuses.CANCELED_BY_CLIENT_ID, app.getSession().getSetting(raceId));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.canceled_race_body),
                shadowOf(notifications).getNotification(320).extras.getCharSequence("android.text").toString());
        assertToldAndBackOnRadar(app, open);
        // The backend's free flag is set later, so the test waits for it before starting the next
        // race.
        Host.await("driver available", () -> AcceptedRace.row("Taxista", Host.DRIVER_ID).optBoolean("livre"));

        raceId = AcceptedRace.start(app);
        pushCancellation(raceId);
        // With no race screen open, the push starts one itself, marked with the cancellation
        // extra.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertTrue(start.getBooleanExtra(AppConstants.extraCancellation, false));
        assertToldAndBackOnRadar(app, Robolectric.buildActivity(MapRaceActivity.class, start).setup());

        // A race queued behind the current one is cancelled: the race screen drops it and goes on.
        AcceptedRace.start(app);
        open = Robolectric.buildActivity(MapRaceActivity.class).setup();
        // The session queues corridaW01 behind the current race, and that is the id the push
        // cancels.
        app.getSession().setSecondProgramedRace(true);
        app.getSession().setProgramedRaceId("corridaW01");
        pushCancellation("corridaW01");
        Host.await("queued race dropped", () -> !app.getSession().isSecondProgramedRace());
        // The queue is cleared to an empty id while the current race stays in progress.
        assertEquals("", app.getSession().getProgramedRaceId());
        assertTrue(app.getSession().isInRace());
        open.pause().stop().destroy();
    }

    @Test
    public void driverCancelsFromTheRaceScreenAndGivesAReason() throws Exception {
        CustomApplication app = Host.logInDriver();
        String raceId = AcceptedRace.start(app);
        ActivityController<MapRaceActivity> screen = Robolectric.buildActivity(MapRaceActivity.class).setup();
        MapRaceActivity map = screen.get();
        map.findViewById(R.id.btCancelarCorrida).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("race cancelled", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent reasonScreen = shadowOf(map).getNextStartedActivity();
        // Taken after the reason screen's intent, this wait also proves that the cancellation
        // saved the driver as available.
        availableSaved(app);
        assertEquals(raceId, reasonScreen.getStringExtra(AppConstants.raceIdValue));
        // The backend row must now hold the cancelled-by-driver status.
        assertEquals(RideStatuses.CANCELED_BY_DRIVER_ID, AcceptedRace.row("Corrida", raceId).getJSONObject("status").getString("objectId"));
        assertFalse(app.getSession().isInRace());
        screen.pause().stop().destroy();

        CancelouActivity cancel = Robolectric.buildActivity(CancelouActivity.class, reasonScreen).setup().get();
        cancel.findViewById(R.id.btEnviar).performClick();
        // Sending with no option selected is refused with a toast.
        assertEquals("Selecione uma opção", ShadowToast.getTextOfLatestToast());
        cancel.findViewById(R.id.other_reason).performClick();
        cancel.findViewById(R.id.btEnviar).performClick();
        // The other-reason option needs text in the justification field, so sending it empty is
        // refused.
        assertEquals("Preencha a justificativa", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) cancel.findViewById(R.id.radioGroupcancelou)).getChildAt(0).performClick();
        cancel.findViewById(R.id.btEnviar).performClick();
        Host.await("reason saved", () -> "Passageiro não apareceu".equals(
                AcceptedRace.row("Corrida", raceId).optString(AppConstants.driverCancelReason)));
        availableSaved(app);
        assertEquals(RadarActivity.class.getName(), shadowOf(cancel).getNextStartedActivity().getComponent().getClassName());

        // A new screen from the same intent sends a second reason for the same race, which
        // replaces the first in the row.
        cancel = Robolectric.buildActivity(CancelouActivity.class, reasonScreen).setup().get();
        cancel.findViewById(R.id.other_reason).performClick();
        ((EditText) cancel.findViewById(R.id.editJustificativa)).setText("Pneu furado");
        cancel.findViewById(R.id.btEnviar).performClick();
        Host.await("typed reason saved", () -> "Pneu furado".equals(
                AcceptedRace.row("Corrida", raceId).optString(AppConstants.driverCancelReason)));
        availableSaved(app);
        assertTrue(AcceptedRace.row("Taxista", Host.DRIVER_ID).optBoolean("livre"));
    }
}
