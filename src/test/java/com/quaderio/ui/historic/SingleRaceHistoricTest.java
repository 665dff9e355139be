/*
 * Checks a single race opened from the history list, in its online and offline forms. The test
 * seeds two races for the driver: a finished online one with passenger and cash payment pointers,
 * and an offline one holding only a total and two addresses. fromHistory opens the history screen
 * and, for offline races, ticks the offline filter. It then requests the list, clicks its only row
 * and builds the detail screen from the intent the list started. The online detail must show
 * passenger, status, payment, promotion, price and addresses; the offline detail shows addresses
 * and price but hides the passenger, status, payment and promotion blocks.
 */
package com.quaderio.ui.historic;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ui.HistoricoActivity;
import com.quaderio.utils.PaymentLabels;
import com.quaderio.utils.RideStatuses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.quaderio.ui.GanhosActivityTest.clearRaces;
import static com.quaderio.ui.GanhosActivityTest.pointer;
import static com.quaderio.ui.GanhosActivityTest.race;
import static com.quaderio.ui.GanhosActivityTest.taximeter;
import static com.quaderio.ui.PayinappActivityTest.driver;
import static com.quaderio.ui.PayinappActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class SingleRaceHistoricTest {

    @Test
    public void aPastRaceShowsItsDetailsAndAnOfflineOneHidesThePassenger() throws Exception {
        CustomApplication app = driver();
        // Clearing first limits the history to the seeded rows, which fromHistory relies on when
        // it waits for a single row.
        clearRaces();
        taximeter(app, true);
        // The online race gets the finished status and pointers to the seeded passenger and the
        // cash payment form.
        race(Host.DRIVER_ID, "Corrida", RideStatuses.FINISHED_ID, "\"total\":31.9,\"origem\":\"Av. Paulista, 1000\",\"destino\":\"Rua Augusta, 500\","
                + "\"passageiro\":" + pointer("Passageiro", "passag0001") + ",\"formaPagamento\":" + pointer("FormaPagamento", PaymentLabels.payCash));
        // The offline race goes into its own class with a null status, so it carries no passenger
        // or payment.
        race(Host.DRIVER_ID, "CorridaOffline", null, "\"total\":15,\"origem\":\"Praça da Sé\",\"destino\":\"Pinheiros\"");

        SingleRaceHistoric race = fromHistory(false);
        // The passenger's name appears only after its pointer is fetched, so the screen is polled
        // for it before the other fields are read.
        Host.await("passenger", () -> "Maria Passageira".equals(text(race, R.id.textNamePassenger)));
        assertEquals("Finalizada", text(race, R.id.textStatus));
        assertEquals("Pagamento em Dinheiro", text(race, R.id.textPagamento));
        assertEquals(race.getString(R.string.No), text(race, R.id.textPromotion));
        // Under the pt-rBR qualifier, 31.9 is shown as R$ 31,90, with a decimal comma and two
        // decimals.
        assertEquals("R$ 31,90", text(race, R.id.textPrice));
        assertEquals("Av. Paulista, 1000", text(race, R.id.textAddress));
        assertEquals("Rua Augusta, 500", text(race, R.id.textAddressDestiny));

        SingleRaceHistoric offline = fromHistory(true);
        Host.await("offline race", () -> "Praça da Sé".equals(text(offline, R.id.textAddress)));
        assertEquals("Pinheiros", text(offline, R.id.textAddressDestiny));
        assertEquals("R$ 15,00", text(offline, R.id.textPrice));
        for (int part : new int[]{R.id.layoutInfoPassenger, R.id.statusField, R.id.typePaymentField, R.id.layoutPromotions}) {
            assertEquals(View.GONE, offline.findViewById(part).getVisibility());
        }
        // Turns off the taximeter setting that was switched on at the start.
        taximeter(app, false);
    }

    private static SingleRaceHistoric fromHistory(boolean offline) {
        HistoricoActivity history = Robolectric.buildActivity(HistoricoActivity.class).setup().get();
        if (offline) {
            history.findViewById(R.id.checkOfflineRaces).performClick();
        }
        history.findViewById(R.id.btVisualizar).performClick();
        ListView rows = history.findViewById(R.id.listViewHistorico);
        // Each mode matches one seeded race, so the wait is for exactly one row before position 0
        // is clicked.
        Host.await("history row", () -> rows.getChildCount() == 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // A one-slot array lets the lambda keep the started intent, because a lambda can capture
        // only effectively final locals.
        Intent[] next = new Intent[1];
        Host.await("race opened", () -> (next[0] = shadowOf(history).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(SingleRaceHistoric.class, next[0]).setup().get();
    }
}
