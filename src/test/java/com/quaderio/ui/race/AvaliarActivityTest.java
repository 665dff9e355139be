/*
 * Covers rating the passenger after a finished race, and the radar that follows. The test starts
 * an accepted race and sets the session as the race-finishing step leaves it. rate builds the
 * rating screen, fills in the stars and an optional comment, clicks save and returns the intent
 * the screen starts. Rating twice must leave one rating row for the race, holding the second
 * rating's stars and the first rating's comment. Opening the radar from the returned intent must
 * turn the driver online, mark the driver free on the backend and drop the race's chat id.
 */
package com.quaderio.ui.race;

import android.Manifest;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ServiceListenerChat;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.AppConstants;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvaliarActivityTest {

    /** The backend outlives the test: a race it left in progress would send the next radar to it. */
    @After
    public void endRaces() throws Exception {
        Host.endRaces();
    }

    /** Rates with the given stars (and comment, when not null) and returns the radar it opens. */
    private static Intent rate(Intent start, float stars, String comment) {
        AvaliarActivity rating = Robolectric.buildActivity(AvaliarActivity.class, start).setup().get();
        ((RatingBar) rating.findViewById(R.id.ratingCorrida)).setRating(stars);
        if (comment != null) {
            ((EditText) rating.findViewById(R.id.editComment)).setText(comment);
        }
        rating.findViewById(R.id.btAvaliar).performClick();
        // Peeking leaves the intent in place, so the next line can take it.
        Host.await("rating saved", () -> shadowOf(rating).peekNextStartedActivity() != null);
        return shadowOf(rating).getNextStartedActivity();
    }

    @Test
    public void ratesThePassengerThenTheRadarPutsTheDriverOnline() throws Exception {
        CustomApplication app = Host.logInDriver();
        String raceId = AcceptedRace.start(app);
        // As FinalizarCorrida leaves the session.
        app.getSession().setInRace(false);
        app.getSession().setRatingPending(true);
        Intent start = new Intent(app, AvaliarActivity.class).putExtra(AppConstants.finishedRaceAction, true);
        Intent radar = rate(start, 4, "Muito educada");
        // Saving the rating stops the chat listener service.
        assertEquals(ServiceListenerChat.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertTrue(radar.getBooleanExtra(AppConstants.finishedRaceAction, false));

        // A second rating of the race finds and updates the same row.
        rate(start, 5, null);
        // Rating rows are matched by a pointer to this race; the where JSON is URL-encoded because
        // it travels as a query parameter.
        String where = URLEncoder.encode("{\"corrida\":" + AcceptedRace.ptr("Corrida", raceId) + "}", "UTF-8");
        JSONArray ratings = Host.master("GET", "classes/AvaliacaoPassageiro?where=" + where, null).getJSONArray("results");
        // A single row proves that the second rating updated the first instead of adding another.
        assertEquals(1, ratings.length());
        assertEquals(5, ratings.getJSONObject(0).getInt(AppConstants.mototaxiPassengerRating));
        assertEquals("Muito educada", ratings.getJSONObject(0).getString(AppConstants.mototaxiComments));

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        RadarActivity screen = Robolectric.buildActivity(RadarActivity.class, radar).setup().get();
        // The status switch is already on when setup ends, before the backend save has finished.
        assertTrue(((CompoundButton) screen.findViewById(R.id.switchStatus)).isChecked());
        // The radar's save has run its callback, which marks the driver online and starts tracking.
        Host.await("driver online", () -> app.getSession().isStatusDriver());
        // The backend row must show the driver as free once the radar's save completes.
        assertTrue(AcceptedRace.row("Taxista", Host.DRIVER_ID).optBoolean("livre"));
        assertNull(app.getSession().getChatId(raceId));
    }
}
