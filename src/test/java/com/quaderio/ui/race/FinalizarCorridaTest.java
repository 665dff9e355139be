/*
 * Robolectric tests of the race-finishing screen, run against the backend that Host reaches. open
 * logs a driver in, starts an accepted race and sets it in progress. It then feeds six GPS fixes
 * about 1 km apart so the race has a tracked distance, marks the race finished and launches the
 * screen, waiting until a price is visible. savedRace waits for the hand-off to the rating screen
 * and for the driver to be available again, then reads the race row back from the backend. The
 * tests cover the backend's price, a typed price with its confirmation outside 1 to 50, and a
 * screen recreated with no race id.
 */
package com.quaderio.ui.race;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FinalizarCorridaTest {

    /**
     * Set by open, or directly by the recreation test, and read by savedRace; they carry the
     * logged-in app and the race between helper and test.
     */
    private CustomApplication app;
    private String raceId;

    /** The race with the passenger on board, as MapRaceActivity hands it to FinalizarCorrida. */
    private FinalizarCorrida open() throws Exception {
        app = Host.logInDriver();
        raceId = AcceptedRace.start(app);
        // The city decides which prices the backend applies to the automatic price; the first
        // test's check against São Paulo's minimum fares depends on it.
        app.getSession().setCityId("cidadeSP01");
        // The status is stored per race id in the session settings, the same place the status
        // button writes it, before any fix arrives.
        app.getSession().putSetting(raceId, RideStatuses.IN_PROGRESS_ID);
        // Six fixes, km 0 to 5, give five legs. A longitude step of 0.0098 degrees at this
        // latitude is about 0.0098 × 111.3 km × cos 23.56° ≈ 1.0 km, so the ride is about 5 km.
        for (int km = 0; km <= 5; km++) {
            Location fix = new Location("gps");
            fix.setLatitude(-23.561414);
            fix.setLongitude(-46.655881 + km * 0.0098);
            AcceptedRace.location.onLocationChanged(fix);
        }
        // Finished is stored before launch, as MapRaceActivity leaves it when the driver taps
        // finish.
        app.getSession().putSetting(raceId, RideStatuses.FINISHED_ID);
        Intent intent = new Intent(app, FinalizarCorrida.class).putExtra(AppConstants.raceIdValue, raceId);
        // setup runs create, start and resume; the price arrives asynchronously, so the screen is
        // only returned once the price view is visible.
        FinalizarCorrida finish = Robolectric.buildActivity(FinalizarCorrida.class, intent).setup().get();
        Host.await("price shown", () -> finish.findViewById(R.id.viewPrice).getVisibility() == View.VISIBLE);
        return finish;
    }

    /**
     * Confirms the finish went all the way through: rating screen started, driver available,
     * backend row finished. It returns that row for the caller's checks.
     */
    private JSONObject savedRace(FinalizarCorrida finish) throws Exception {
        // peek leaves the intent queued, so the get on the next line still finds it.
        Host.await("race saved", () -> shadowOf(finish).peekNextStartedActivity() != null);
        Intent next = shadowOf(finish).getNextStartedActivity();
        assertEquals(AvaliarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(AppConstants.finishedRaceAction, false));
        // The driver's save (available again) has run its callback.
        Host.await("driver available", () -> DriverStatuses.AVAILABLE_ID.equals(finish.getApp().getSession().getStatusDriverId()));
        JSONObject race = AcceptedRace.row("Corrida", raceId);
        assertEquals(RideStatuses.FINISHED_ID, race.getJSONObject("status").getString("objectId"));
        return race;
    }

    @Test
    public void finishesAtTheBackendsPriceForTheTrackedDistance() throws Exception {
        List<MediaPlayer> sounds = new ArrayList<>();
        // Every sound is given a 1000 ms duration and no preparation delay, and each player
        // created is collected in sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        FinalizarCorrida finish = open();
        assertEquals(View.VISIBLE, finish.findViewById(R.id.viewAutomaticPrice).getVisibility());
        // Drops the three-character "R$ " prefix; the rest must parse as a dot-decimal number.
        double shown = Double.parseDouble(((TextView) finish.findViewById(R.id.totalRace)).getText().toString().substring(3));
        // 5 km in São Paulo cost more than either minimum fare (9.50, 11.50).
        assertTrue(shown > 11.5);

        finish.findViewById(R.id.btFinalizar).performClick();
        // The backend row keeps exactly the price the screen showed, within 0.001.
        assertEquals(shown, savedRace(finish).getDouble("total"), 0.001);
        assertFalse(app.getSession().isInRace());
        // Polls the driver's backend row until its livre flag is true before checking its status
        // pointer.
        Host.await("driver available", () -> AcceptedRace.row("Taxista", Host.DRIVER_ID).optBoolean("livre"));
        assertEquals(DriverStatuses.AVAILABLE_ID, AcceptedRace.row("Taxista", Host.DRIVER_ID)
                .getJSONObject("statusCondutor").getString("objectId"));

        assertTrue(sounds.get(0).isPlaying());
        // Two seconds on the main looper outlast the 1000 ms sound, and END shows the player was
        // released once it had played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds.get(0)).getState());
    }

    @Test
    public void anIncompletePriceAsksForTheValueAndConfirmsItOutsideOneToFifty() throws Exception {
        FinalizarCorrida finish = open();
        // A price map holding only the price key counts as incomplete, so the screen switches to
        // manual entry.
        HashMap<String, Object> partial = new HashMap<>();
        partial.put(AppConstants.priceRace, 12);
        finish.showPrice(partial);
        assertEquals(View.VISIBLE, finish.findViewById(R.id.viewManualPrice).getVisibility());

        EditText value = finish.findViewById(R.id.editValor);
        // The field reads typed digits as cents and formats them in pt-BR: 1000000 becomes R$
        // 10.000,00.
        value.setText("1000000");
        assertEquals("R$ 10.000,00", value.getText().toString());
        finish.findViewById(R.id.btFinalizar).performClick();
        // A value above 50 asks for confirmation, printing the amount as a Java double; the
        // negative button closes it and saves nothing.
        AlertDialog large = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Esta corrida custou R$ 10000.0", shadowOf(large).getMessage().toString());
        large.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // 6000 cents is R$ 60,00, still above 50, so it is confirmed again and declined again.
        value.setText("6000");
        assertEquals("R$ 60,00", value.getText().toString());
        finish.findViewById(R.id.btFinalizar).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Esta corrida custou R$ 60.0", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // 2500 cents is 25.00, inside 1 to 50, so the tap saves at once with no dialog.
        value.setText("2500");
        finish.findViewById(R.id.btFinalizar).performClick();
        assertEquals(25.0, savedRace(finish).getDouble("total"), 0.001);
    }

    /**
     * Built with an empty saved-state Bundle and no intent extra, so the screen has neither a
     * price nor a race id.
     */
    @Test
    public void recreatedBeforeItsRaceLoadedItStillFinishesAtTheTypedValue() throws Exception {
        app = Host.logInDriver();
        raceId = AcceptedRace.start(app);
        // The state was saved while the price and the race were loading: no price and no race id.
        FinalizarCorrida finish = Robolectric.buildActivity(FinalizarCorrida.class).setup(new Bundle()).get();
        // The progress dialog of the local read must close before the typed value is used.
        Host.await("local read given up", () -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) finish.findViewById(R.id.editValor)).setText("2500");
        // savedRace reads the race that AcceptedRace.start created, so the finish has to reach
        // that race without an id extra.
        finish.findViewById(R.id.btFinalizar).performClick();
        assertEquals(25.0, savedRace(finish).getDouble("total"), 0.001);
    }
}
