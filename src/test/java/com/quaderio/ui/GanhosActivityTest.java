/*
 * Tests the earnings screen and the monthly history against race rows posted to the backend during
 * the test. Its public static helpers build pointer JSON, post race rows, clear the driver's
 * online and offline races and switch the taximeter setting, waiting until the app has read it.
 * Rows the backend creates are always dated now. So the earnings test expects today's races to be
 * left out of its seven-day window, and the history test finds them in the current month and year.
 */
package com.quaderio.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ui.creditos.CreditosActivity;
import com.quaderio.utils.RideStatuses;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import static com.quaderio.ui.PayinappActivityTest.clear;
import static com.quaderio.ui.PayinappActivityTest.driver;
import static com.quaderio.ui.PayinappActivityTest.open;
import static com.quaderio.ui.PayinappActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pt-BR qualifier sets the locale the expected texts assume, such as "R$ 12,00" with a comma
 * decimal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class GanhosActivityTest {

    public static String pointer(String className, String id) {
        // The backend's pointer JSON, referring to the row id in className.
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /** A race row made by the backend now (createdAt cannot be set), with a status when given. */
    public static void race(String driver, String className, String status, String fields) {
        // Builds raw JSON by concatenation. fields must be key:value text that is not empty,
        // because a comma is always put before it, and a null status leaves the status key out.
        Host.master("POST", "classes/" + className, "{\"taxista\":" + pointer("Taxista", driver)
                + (status == null ? "" : ",\"status\":" + pointer("StatusCorrida", status)) + "," + fields + "}");
    }

    public static void clearRaces() throws Exception {
        // Both race classes are passed a where filter on this driver's pointer.
        clear("Corrida", "{\"taxista\":" + pointer("Taxista", Host.DRIVER_ID) + "}");
        clear("CorridaOffline", "{\"taxista\":" + pointer("Taxista", Host.DRIVER_ID) + "}");
    }

    /** Turns the taximeter (offline races) on or off in the app settings and lets the app read them. */
    public static void taximeter(CustomApplication app, boolean on) throws Exception {
        // The whole driverAppSettings object is rewritten with only taximeterAvailable changed.
        JSONObject settings = Host.master("GET", "classes/ConfiguracoesApp/appSetFlw1", null).getJSONObject("driverAppSettings");
        settings.put("taximeterAvailable", on);
        Host.master("PUT", "classes/ConfiguracoesApp/appSetFlw1", "{\"driverAppSettings\":" + settings + "}");
        app.getAppHelper().fetchConfigFromServer();
        // The flag matching the requested value shows the asynchronous fetch has finished.
        Host.await("settings read", () -> app.getAppHelper().isTaximeterAvailable() == on);
    }

    @Test
    public void earningsTotalAndChartTheSevenDaysBeforeToday() throws Exception {
        Host.logInDriver();
        // Built before driver() runs, while the pay-in-app link is still hidden.
        GanhosActivity before = Robolectric.buildActivity(GanhosActivity.class).setup().get();
        assertEquals(View.GONE, before.findViewById(R.id.openPayInApp).getVisibility());
        driver();
        clearRaces();
        // Rows with several statuses and a row of another driver, all created today, so none of
        // them falls in the window below.
        race(Host.DRIVER_ID, "Corrida", RideStatuses.FINISHED_ID, "\"total\":20.5");
        race(Host.DRIVER_ID, "Corrida", RideStatuses.FINISHED_ID, "\"total\":10");
        race(Host.DRIVER_ID, "Corrida", RideStatuses.CANCELED_BY_CLIENT_ID, "\"total\":99");
        race("taxistaIn1", "Corrida", RideStatuses.FINISHED_ID, "\"total\":50");

        GanhosActivity earnings = open(Robolectric.buildActivity(CreditosActivity.class).setup().get(), R.id.btGanhos, GanhosActivity.class);
        Host.await("chart", () -> earnings.findViewById(R.id.graphContainer).getVisibility() == View.VISIBLE);
        // Today's races count neither in the total nor in the chart of the seven days before today.
        assertEquals("R$ 0,00", text(earnings, R.id.lastWeekValue));
        BarGraphSeries<?> series = (BarGraphSeries<?>) ((GraphView) earnings.findViewById(R.id.graph)).getSeries().get(0);
        SimpleDateFormat day = new SimpleDateFormat("dd");
        Calendar expected = Calendar.getInstance();
        // Starts eight days back, so the loop's first step lands on seven days ago and its seventh
        // on yesterday.
        expected.add(Calendar.DAY_OF_MONTH, -8);
        Iterator<?> points = series.getValues(series.getLowestValueX(), series.getHighestValueX());
        for (int i = 0; i < 7; i++) {
            DataPoint point = (DataPoint) points.next();
            expected.add(Calendar.DAY_OF_MONTH, 1);
            // Only the day of the month is compared; each point's x holds a date in milliseconds.
            assertEquals(day.format(expected.getTime()), day.format(new Date((long) point.getX())));
            assertEquals(0, point.getY(), 0);
        }
        // Exactly seven points: today has no bar.
        assertFalse(points.hasNext());
        assertEquals(View.VISIBLE, earnings.findViewById(R.id.openPayInApp).getVisibility());
        open(earnings, R.id.openHistoric, HistoricoActivity.class);
    }

    @Test
    public void monthHistoryListsTheMonthsRacesOrOfflineRaces() throws Exception {
        CustomApplication app = driver();
        clearRaces();
        // With the taximeter on, the history shows the offline-races option.
        taximeter(app, true);
        race(Host.DRIVER_ID, "Corrida", RideStatuses.FINISHED_ID, "\"total\":25.5,\"origem\":\"Av. Paulista, 1000\"");
        race(Host.DRIVER_ID, "Corrida", RideStatuses.CANCELED_BY_CLIENT_ID, "\"origem\":\"Rua Augusta, 500\"");
        race("taxistaIn1", "Corrida", RideStatuses.FINISHED_ID, "\"total\":99,\"origem\":\"Outro motorista\"");
        // An offline row gets no status, which is why its history row shows none.
        race(Host.DRIVER_ID, "CorridaOffline", null, "\"total\":12,\"origem\":\"Praça da Sé\"");

        HistoricoActivity history = Robolectric.buildActivity(HistoricoActivity.class).setup().get();
        assertEquals(View.VISIBLE, history.findViewById(R.id.layoutOfflineRaces).getVisibility());
        Spinner year = history.findViewById(R.id.spinnerYear);
        // Calendar.MONTH is zero-based, so it matches the month spinner's position directly.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), ((Spinner) history.findViewById(R.id.spinnerMonth)).getSelectedItemPosition());
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), year.getSelectedItem());
        ListView rows = history.findViewById(R.id.listViewHistorico);

        history.findViewById(R.id.checkOfflineRaces).performClick();
        history.findViewById(R.id.btVisualizar).performClick();
        // With the option checked, only offline races are listed: the single row of 12.
        Host.await("offline races", () -> rows.getChildCount() == 1);
        assertRow(rows.getChildAt(0), "Praça da Sé", "R$ 12,00", null);
        assertEquals("Total do mês: R$ 12,00", text(history, R.id.valueTotal));

        // The rows are recycled: a race without a total shows no price, and the status shows again.
        history.findViewById(R.id.btBack).performClick();
        history.findViewById(R.id.checkOfflineRaces).performClick();
        history.findViewById(R.id.btVisualizar).performClick();
        Host.await("races", () -> rows.getChildCount() == 2);
        // Rows come in reverse of posting order: the canceled race, posted second, comes first.
        // The total counts only the row that has a total, and the other driver's race is not
        // listed.
        assertRow(rows.getChildAt(0), "Rua Augusta, 500", null, "Cancelada pelo passageiro");
        assertRow(rows.getChildAt(1), "Av. Paulista, 1000", "R$ 25,50", "Finalizada");
        assertEquals("Total do mês: R$ 25,50", text(history, R.id.valueTotal));

        history.findViewById(R.id.btBack).performClick();
        // Moves the year spinner to its next position, a year that holds none of today's rows.
        year.setSelection(year.getSelectedItemPosition() + 1);
        history.findViewById(R.id.btVisualizar).performClick();
        Host.await("empty month", () -> history.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.valueTotal).getVisibility());
        // Turns the taximeter setting back off for later tests.
        taximeter(app, false);
    }

    private static void assertRow(View row, String origin, String price, String status) {
        // Checks one history row. Its date must start with today's "dd MMM". A null price means
        // the value view is GONE, while a null status means the status view is INVISIBLE rather
        // than GONE.
        assertTrue(((TextView) row.findViewById(R.id.dataCorrida)).getText().toString()
                .startsWith(new SimpleDateFormat("dd MMM").format(new Date())));
        assertEquals(origin, ((TextView) row.findViewById(R.id.textEndereco)).getText().toString());
        TextView value = row.findViewById(R.id.valorCorrida);
        assertEquals(price == null ? View.GONE : View.VISIBLE, value.getVisibility());
        if (price != null) {
            assertEquals(price, value.getText().toString());
        }
        TextView statusView = row.findViewById(R.id.textStatus);
        assertEquals(status == null ? View.INVISIBLE : View.VISIBLE, statusView.getVisibility());
        if (status != null) {
            assertEquals(status, statusView.getText().toString());
        }
    }
}
