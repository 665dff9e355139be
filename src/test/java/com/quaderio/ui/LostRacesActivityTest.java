/*
 * Checks that the lost-races screen lists only those races pinned on the device whose backend
 * status is lost. Two offers are created, one is marked lost on the backend, and both are fetched
 * and pinned. The screen must then hide its progress bar and show a single row with the lost
 * race's address.
 */
package com.quaderio.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.parse.ParseQuery;
import com.quaderio.Host;
import com.quaderio.RaceOffer;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.RideStatuses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LostRacesActivityTest {

    @Test
    public void listsOnlyThePinnedRacesThatWereLost() throws Exception {
        RaceOffer.start();
        // The argument is appended inside the new race's JSON body, so it adds an origem field
        // that the list row later shows.
        String lost = RaceOffer.newRace(",\"origem\":\"Rua da Consolação, 100\"");
        Host.master("PUT", "classes/Corrida/" + lost, "{\"status\":" + RaceOffer.ptr("StatusCorrida", RideStatuses.LOST_ID) + "}");
        // Offers stay pinned on the device; the lost one has its status from the backend.
        ParseQuery.getQuery(AppConstants.raceClassName).get(lost).pin();
        // This second offer is pinned with the status it was created with, so the list must leave
        // it out.
        ParseQuery.getQuery(AppConstants.raceClassName).get(RaceOffer.newRace("")).pin();

        LostRacesActivity screen = Robolectric.buildActivity(LostRacesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // The adapter is only checked once present, so its presence marks that loading has ended.
        Host.await("lost races listed", () -> list.getAdapter() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Rua da Consolação, 100", ((TextView) item.findViewById(R.id.textEndereco)).getText().toString());
    }
}
