/*
 * Robolectric tests drive the race offer screen against a live backend reached through Host. A
 * race row is created with RaceOffer.newRace and pushed, and the activity the app starts in answer
 * is built from the started intent and awaited until it shows the race. Backend rows are read and
 * changed through Host.master. Setting changes go through the ConfiguracoesApp row and are
 * re-fetched by the app before the test goes on. Tests that change settings or driver credits put
 * them back in a finally block, and the @After hook ends races, so each test starts from the same
 * backend state.
 */
package com.quaderio.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.RaceOffer;
import com.quaderio.services.LocationService;
import com.quaderio.ui.creditos.SemCreditos;
import com.quaderio.ui.race.MapRaceActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AceitarActivityTest {

    /** The backend outlives the test: a race it left in progress would send the next radar to it. */
    @After
    public void endRaces() throws Exception {
        // JUnit runs this after every test, failed ones included, so no test leaves a race running
        // for the next.
        Host.endRaces();
    }

    /**
     * The address the offer shows in textEndereco once the pushed race has loaded; seeing it is
     * how tests know the screen is ready.
     */
    private static final String ORIGIN = "Av. Paulista, 1578 - Bela Vista, São Paulo";

    /** The offer pushed and opened as RaceNotifier starts it, once it shows the race. */
    private static AceitarActivity offer(CustomApplication app, String raceId) {
        RaceOffer.push(raceId);
        // Peeking leaves the started intent queued, so getNextStartedActivity below can still take
        // it.
        Host.await("offer started", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Built from the very intent the push produced, so the offer gets the same extras; setup
        // runs create, start and resume.
        AceitarActivity offer = Robolectric.buildActivity(AceitarActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The race loads asynchronously, so the test waits for the origin text rather than
        // asserting right away.
        Host.await("race shown", () -> ORIGIN.equals(text(offer, R.id.textEndereco)));
        // Runs whatever the load posted to the main looper, so callers assert against a settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return offer;
    }

    private static String text(AceitarActivity offer, int id) {
        return ((TextView) offer.findViewById(id)).getText().toString();
    }

    private static JSONObject race(String raceId) {
        // Read through Host.master rather than through the app, so assertions check what the
        // backend actually stored.
        return Host.master("GET", "classes/Corrida/" + raceId, null);
    }

    /** Changes one of the settings' driverAppSettings and waits until the app has them. */
    private static void setting(CustomApplication app, String key, Object value, BooleanSupplier applied) throws Exception {
        // The whole driverAppSettings object is read and written back with one key changed, so the
        // other settings keep their values.
        JSONObject settings = Host.master("GET", "classes/ConfiguracoesApp/appSetFlw1", null).getJSONObject("driverAppSettings");
        Host.master("PUT", "classes/ConfiguracoesApp/appSetFlw1", new JSONObject().put("driverAppSettings", settings.put(key, value)).toString());
        // The app sees the change only after re-fetching, and the fetch finishes later; the
        // applied predicate confirms the new value arrived before the caller continues.
        app.getAppHelper().fetchConfigFromServer();
        Host.await("settings applied", applied);
    }

    /** A location fix, delivered as the location client delivers it. */
    private static void fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // A freshly built LocationService receives the fix directly, through the same callback the
        // location client would call.
        Robolectric.buildService(LocationService.class).create().get().onLocationChanged(location);
    }

    private static void assertRadar(AceitarActivity offer, CustomApplication app) {
        // The shared end state of every path that drops an offer: the radar starts, the offer
        // finishes, and the session is neither accepting nor in a race.
        assertEquals(RadarActivity.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offer.isFinishing());
        assertFalse(app.getSession().isAcceptingRace());
        assertFalse(app.getSession().isInRace());
    }

    @Test
    public void offerShowsTheRaceWithItsAlertAndTheSettingsCountdown() throws Exception {
        CustomApplication app = RaceOffer.start();
        List<MediaPlayer> players = new ArrayList<>();
        // Each media source reports 4000 ms and no preparation delay, so the offer's alert sound
        // can be prepared and found playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Collects every player created from here on, so players.get(0) is the first one the offer
        // opens.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app.getAppHelper().fetchConfigFromServer();
        // Waits until the app holds a 15000 ms timeout and an empty matrix mode, the settings the
        // assertions below rely on.
        Host.await("settings", () -> app.getAppHelper().getTimeoutMs() == 15000 && app.getAppHelper().getMatrixMode().isEmpty());
        fix(-23.5505, -46.6333);
        // The extra text is appended to the race row's JSON, giving it a dynamic price factor of
        // 1.5 that textDinamic must show.
        String raceId = RaceOffer.newRace(",\"precoDinamico\":1.5");
        AceitarActivity offer = offer(app, raceId);

        assertEquals("Pagamento em Dinheiro", text(offer, R.id.methodPayment));
        assertEquals("R$ 18,50", text(offer, R.id.priceRace));
        assertEquals("Rua Augusta, 2690 - Jardins, São Paulo", text(offer, R.id.textDestino));
        assertEquals(View.VISIBLE, ((View) offer.findViewById(R.id.textDestino).getParent()).getVisibility());
        assertEquals(offer.getString(R.string.preco_dinamico, "1.5"), text(offer, R.id.textDinamic));
        // With the matrix mode empty, this distance comes from the fix given above, not from a
        // matrix service.
        assertEquals("2.6 km", text(offer, R.id.distanciaKm));
        assertTrue(players.get(0).isPlaying());
        // Past the default 12 s, the settings' 15 s still run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("Aceitar 1s", text(offer, R.id.btAceitarCorrida));
        assertFalse(offer.isFinishing());
        // Selects LogPushCorrida rows pointing at this race, with the where JSON URL-encoded as a
        // query parameter.
        String logs = "classes/LogPushCorrida?where=" + java.net.URLEncoder.encode("{\"corrida\":" + RaceOffer.ptr("Corrida", raceId) + "}", "UTF-8");
        // Exactly one log row must appear, so logging the same offer twice would also fail here.
        Host.await("offer log sent", () -> Host.master("GET", logs, null).optJSONArray("results").length() == 1);
    }

    @Test
    public void distanceComesFromTheMatrixServiceWhenTheSettingsSaySo() throws Exception {
        CustomApplication app = RaceOffer.start();
        // Turns the matrix mode on; the finally block below restores the empty mode the other
        // tests expect.
        setting(app, "matrixMode", "mapbox", () -> app.getAppHelper().getMatrixMode().equals("mapbox"));
        try {
            // Farther than the straight line shows (500 km): only the matrix answer gives a distance.
            fix(-15.7939, -47.8828);
            AceitarActivity offer = offer(app, RaceOffer.newRace(""));
            // The matrix answer arrives asynchronously, so the test waits for the exact value
            // instead of asserting once.
            Host.await("matrix distance", () -> text(offer, R.id.distanciaKm).equals("873.19 km"));
        } finally {
            setting(app, "matrixMode", "", () -> app.getAppHelper().getMatrixMode().isEmpty());
        }
    }

    @Test
    public void acceptPassesTheCreditGateThenClaimsTheRaceWithItsChat() throws Exception {
        CustomApplication app = RaceOffer.start();
        String raceId = RaceOffer.newRace("");
        AceitarActivity offer = offer(app, raceId);
        // The radar syncs the driver row: credit billing, no credits.
        app.syncTaxistaData(offer);
        // The credit gate depends on this synced flag, so the click waits for it.
        Host.await("billing synced", () -> app.getSession().hasBillingSystemFlag());
        offer.findViewById(R.id.btAceitarCorrida).performClick();
        // With no credits, accept opens SemCreditos and leaves the race untouched: no concurrence
        // field is written.
        assertEquals(SemCreditos.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
        assertFalse(race(raceId).has("concurrence"));

        // Gives the driver 5 credits; the finally block sets them back to 0 so later tests again
        // meet the no-credit gate.
        Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"creditos\":5}");
        try {
            // The same race is offered again, since the first offer went to SemCreditos.
            offer = offer(app, raceId);
            app.syncTaxistaData(offer);
            // The wait ends when getRetryCount equals the 5 credits just stored, which shows the
            // sync has landed.
            Host.await("credits synced", () -> app.getSession().getRetryCount() == 5);
            offer.findViewById(R.id.btAceitarCorrida).performClick();
            // An effectively final copy of offer is needed for the lambda, because offer is
            // reassigned.
            AceitarActivity accepting = offer;
            Host.await("race screen", () -> shadowOf(accepting).peekNextStartedActivity() != null);
        } finally {
            Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"creditos\":0}");
        }
        // Read after the finally block, so the credits are reset even if the wait for the race
        // screen fails.
        Intent map = shadowOf(offer).getNextStartedActivity();
        assertEquals(MapRaceActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(raceId, map.getStringExtra(AppConstants.raceObjectId));

        JSONObject row = race(raceId);
        // A successful claim moves concurrence from absent to 1 and sets the accepted status and
        // this driver.
        assertEquals(1, row.getInt("concurrence"));
        assertEquals(RideStatuses.ACCEPTED_ID, row.getJSONObject("status").getString("objectId"));
        assertEquals(Host.DRIVER_ID, row.getJSONObject("taxista").getString("objectId"));
        JSONObject acl = row.getJSONObject("ACL");
        // The ACL is narrowed to exactly two users, the driver's and the passenger's, each with
        // read and write.
        assertEquals(2, acl.length());
        for (String user : new String[]{"userDrvAt1", "userPass01"}) {
            assertTrue(acl.getJSONObject(user).getBoolean("read") && acl.getJSONObject(user).getBoolean("write"));
        }
        // The chat created for the race is stored in the session under the race id and carries the
        // same ACL as the race.
        String chatId = row.getJSONObject("chat").getString("objectId");
        assertEquals(chatId, app.getSession().getChatId(raceId));
        assertEquals(acl.toString(), Host.master("GET", "classes/ChatCorrida/" + chatId, null).getJSONObject("ACL").toString());
        assertTrue(app.getSession().isInRace());
        assertEquals(RideStatuses.ACCEPTED_ID, app.getSession().getSetting(raceId));
        assertFalse(app.getSession().isAcceptingRace());
        // The driver status changes asynchronously, so it is awaited; the backend row is then
        // checked for the same status.
        Host.await("driver in race", () -> DriverStatuses.IN_RACE_ID.equals(app.getSession().getStatusDriverId()));
        assertEquals(DriverStatuses.IN_RACE_ID, Host.master("GET", "classes/Taxista/" + Host.DRIVER_ID, null)
                .getJSONObject("statusCondutor").getString("objectId"));
    }

    @Test
    public void aRecreatedOfferKeepsItsRaceAndAnAcceptedOneOpensTheRaceScreen() throws Exception {
        CustomApplication app = RaceOffer.start();
        String raceId = RaceOffer.newRace("");
        RaceOffer.push(raceId);
        Host.await("offer started", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Unlike offer(), this keeps the controller, so the activity can be recreated.
        ActivityController<AceitarActivity> controller = Robolectric.buildActivity(AceitarActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Host.await("race shown", () -> ORIGIN.equals(text(controller.get(), R.id.textEndereco)));
        // Recreation saves state and rebuilds the activity; controller.get() then returns the new
        // instance, which must show the race again.
        controller.recreate();
        Host.await("race shown again", () -> ORIGIN.equals(text(controller.get(), R.id.textEndereco)));
        // A pending offer that is recreated starts no other screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // A saved state marked accepted, with the race id, given to an activity built without an
        // intent, goes straight to the race screen for that race.
        Bundle accepted = new Bundle();
        accepted.putBoolean(AppConstants.savedInstanceRaceAccept, true);
        accepted.putString(AppConstants.savedInstanceRaceId, raceId);
        AceitarActivity restored = Robolectric.buildActivity(AceitarActivity.class).setup(accepted).get();
        Intent map = shadowOf(restored).getNextStartedActivity();
        assertEquals(MapRaceActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(raceId, map.getStringExtra(AppConstants.raceObjectId));
    }

    @Test
    public void aRaceAnotherDriverClaimedFirstIsUnavailable() throws Exception {
        CustomApplication app = RaceOffer.start();
        String raceId = RaceOffer.newRace("");
        AceitarActivity offer = offer(app, raceId);
        // An atomic Increment before the click, as if another driver had claimed the race first.
        Host.master("PUT", "classes/Corrida/" + raceId, "{\"concurrence\":{\"__op\":\"Increment\",\"amount\":1}}");
        offer.findViewById(R.id.btAceitarCorrida).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the waiting dialog shown during the
        // claim is skipped to reach the real answer.
        Host.await("refusal shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offer.getString(R.string.corrida_indisponivel), shadowOf(dialog).getMessage().toString());
        JSONObject row = race(raceId);
        // The app's own increment took the counter from 1 to 2; since the result was not 1, the
        // race stays pending with no driver.
        assertEquals(2, row.getInt("concurrence"));
        assertEquals(RideStatuses.PENDING_ID, row.getJSONObject("status").getString("objectId"));
        assertFalse(row.has("taxista"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before checking the radar end state.
        shadowOf(Looper.getMainLooper()).idle();
        assertRadar(offer, app);
    }

    @Test
    public void refusingOrLettingTheOfferRunOutGoesBackToTheRadarSearching() throws Exception {
        CustomApplication app = RaceOffer.start();
        String raceId = RaceOffer.newRace("");
        // The close button appears only while showCancelNewRace is on; the second offer below,
        // after the reset, checks that it is hidden.
        setting(app, "showCancelNewRace", true, () -> app.getAppHelper().isCancelNewRaceShown());
        try {
            AceitarActivity offer = offer(app, raceId);
            offer.findViewById(R.id.close_aceitar).performClick();
            assertRadar(offer, app);
        } finally {
            setting(app, "showCancelNewRace", false, () -> !app.getAppHelper().isCancelNewRaceShown());
        }
        // Refusing unpins the race from the local Parse datastore. ParseException is rethrown
        // unchecked because the supplier cannot throw a checked exception.
        Host.await("race unpinned", () -> {
            try { return ParseQuery.getQuery(AppConstants.raceClassName).fromLocalDatastore().count() == 0; } catch (ParseException e) { throw new IllegalStateException(e); }
        });
        // The driver's livre flag turning true in the backend shows the app went back to
        // searching.
        Host.await("searching again", () -> Host.master("GET", "classes/Taxista/" + Host.DRIVER_ID, null).optBoolean("livre"));

        AceitarActivity offer = offer(app, raceId);
        assertEquals(View.GONE, offer.findViewById(R.id.close_aceitar).getVisibility());
        // Idling exactly the settings timeout lets the countdown run out, which returns to the
        // radar without any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getAppHelper().getTimeoutMs()));
        assertRadar(offer, app);
    }
}
