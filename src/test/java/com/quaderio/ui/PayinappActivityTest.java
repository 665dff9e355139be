/*
 * Exercises the in-app payment screens for the seeded driver under a Brazilian Portuguese locale,
 * so amounts read like R$ 150,50 and transfer statuses are in Portuguese. Each test first syncs
 * the driver row so the session holds a splitter id, and clears the backend class it counts rows
 * in. It then seeds account, release or transfer rows through Host.master and reaches the screen
 * under test the way a user does, from the earnings screen through PayinappActivity. Pointing the
 * driver row's paggcertoSplitterId at another splitter makes loads and saves fail. Deleting the
 * session row makes token requests fail.
 */
package com.quaderio.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.mobapps.driver.flow.R;
import com.parse.ParseUser;
import com.quaderio.CustomApplication;
import com.quaderio.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class PayinappActivityTest {
    /**
     * Splitter account row that the balance and payout-day assertions read and write; tests update
     * it with PUT rather than recreating it.
     */
    private static final String ACCOUNT = "classes/PaySplitter/splitAcc001";
    /**
     * JSON fragment with every weekday flag false; tests splice it into the account body and flip
     * a single day with replace.
     */
    private static final String DAYS_OFF = "\"isMonday\":false,\"isTuesday\":false,\"isWednesday\":false,\"isThursday\":false,\"isFriday\":false";

    /** The seeded driver logged in, its row synced as the radar screen does (billing, splitter id). */
    public static CustomApplication driver() throws Exception {
        CustomApplication app = Host.logInDriver();
        app.syncTaxistaData(app);
        // syncTaxistaData is not awaited by the call itself, so the splitter id is polled for
        // before any payment screen is opened.
        Host.await("driver row synced", () -> app.getSession().getSplitterId() != null);
        return app;
    }

    /** Deletes the rows of a class matching a where clause, so a test sees only its own rows. */
    public static void clear(String className, String where) throws Exception {
        // The limit caps one GET at 1000 rows, so at most that many matching rows are deleted per
        // call; a where of {} matches every row of the class.
        JSONArray rows = Host.master("GET", "classes/" + className + "?limit=1000&where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        for (int i = 0; i < rows.length(); i++) {
            // Each row is deleted by its objectId in its own request.
            Host.master("DELETE", "classes/" + className + "/" + rows.getJSONObject(i).getString("objectId"), null);
        }
    }

    /** Taps a view and opens the screen it starts. */
    public static <T extends Activity> T open(Activity from, int view, Class<T> type) {
        from.findViewById(view).performClick();
        // getNextStartedActivity takes the intent the tap fired, and the class check fails early
        // if the tap opened a different screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building from that intent hands the new screen the extras the caller put in it.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static PayinappActivity loaded() {
        GanhosActivity earnings = Robolectric.buildActivity(GanhosActivity.class).setup().get();
        PayinappActivity pay = open(earnings, R.id.openPayInApp, PayinappActivity.class);
        // The balances block turns visible only after the account loads, so returning earlier
        // would race the caller's assertions.
        Host.await("balances", () -> pay.findViewById(R.id.infosBalance).getVisibility() == View.VISIBLE);
        return pay;
    }

    private static String day(int days) {
        // Builds a Parse Date value at noon UTC of today plus the given days; day(2) is two days
        // ahead and day(-1) is yesterday.
        return "{\"__type\":\"Date\",\"iso\":\"" + LocalDate.now(ZoneOffset.UTC).plusDays(days) + "T12:00:00.000Z\"}";
    }

    private static String shown(int days) {
        // Formats the same UTC date the way the list rows show it, as dd/MM/yyyy.
        return LocalDate.now(ZoneOffset.UTC).plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    @Test
    public void balancesLoadAndTheSwitchSavesOnlyTheDriversChoice() throws Exception {
        driver();
        clear("PayRelease", "{}");
        // Wednesday is the only payout day set, which the screen must show as the automatic
        // withdraw type with the switch on.
        Host.master("PUT", ACCOUNT, "{\"availableBalance\":150.5,\"currentBalance\":200,\"transferFee\":3.5," + DAYS_OFF.replace("isWednesday\":false", "isWednesday\":true") + "}");
        // This release two days ahead is what the future balance must show, R$ 49,50.
        Host.master("POST", "classes/PayRelease", "{\"splitter\":\"splitDrv001\",\"amount\":49.5,\"day\":" + day(2) + "}");
        // Recreated while its retry layout shows, the screen loads again.
        Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"paggcertoSplitterId\":\"splitOther1\"}");
        // With the driver row pointing at another splitter, this first load fails and the retry
        // layout appears.
        ActivityController<PayinappActivity> failed = Robolectric.buildActivity(PayinappActivity.class).setup();
        Host.await("retry", () -> failed.get().findViewById(R.id.retryLayout).getVisibility() == View.VISIBLE);
        Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"paggcertoSplitterId\":\"splitDrv001\"}");
        // recreate() rebuilds the activity through the same controller, so failed.get() returns
        // the new instance, which loads with the restored splitter id.
        failed.recreate();
        Host.await("balances after recreation", () -> "R$ 150,50".equals(text(failed.get(), R.id.availableBalanceValue)));
        // A fresh screen opened from earnings must show the same values.
        PayinappActivity pay = loaded();
        assertEquals("R$ 150,50", text(pay, R.id.availableBalanceValue));
        assertEquals("R$ 200,00", text(pay, R.id.currentBalanceValue));
        assertEquals("R$ 3,50", text(pay, R.id.transferFeeValue));
        assertEquals("R$ 49,50", text(pay, R.id.futureBalanceValue));
        SwitchCompat automatic = pay.findViewById(R.id.switchWithdrawType);
        assertTrue(automatic.isChecked());
        assertEquals(pay.getString(R.string.automatic_withdraw_type), text(pay, R.id.withdrawTypeText));
        // The manual withdraw button stays hidden while automatic withdrawal is on; it must turn
        // visible once the switch is turned off.
        assertEquals(View.GONE, pay.findViewById(R.id.btWithdraw).getVisibility());
        // Loading the configuration writes nothing back.
        assertEquals(View.GONE, pay.findViewById(R.id.loadingConfig).getVisibility());

        // Turning the switch off saves the account with Wednesday cleared, which is checked after
        // the success toast.
        automatic.performClick();
        // The test expects one more toast per outcome: 1 after this save, 2 after the refusal and
        // 3 after the missing token.
        Host.await("saved", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(pay.getString(R.string.updated_withdraw_type), ShadowToast.getTextOfLatestToast());
        assertFalse(Host.master("GET", ACCOUNT, null).getBoolean("isWednesday"));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.btWithdraw).getVisibility());

        // A refused save turns the switch back once and saves nothing.
        Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"paggcertoSplitterId\":\"splitOther1\"}");
        // This click turns the switch back on; after the refused save it must end unchecked again.
        automatic.performClick();
        Host.await("refused", () -> ShadowToast.shownToastCount() == 2);
        // A fixed 1.5 s wait gives any second save, set off by the switch turning back, time to
        // show a toast; the count must still be 2 afterwards.
        long end = System.currentTimeMillis() + 1500;
        Host.await("no second save", () -> System.currentTimeMillis() > end);
        // The splitter id is restored here so the next section fails only for lack of a token.
        Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"paggcertoSplitterId\":\"splitDrv001\"}");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(pay.getString(R.string.cant_update_withdraw_type), ShadowToast.getTextOfLatestToast());
        assertFalse(automatic.isChecked());
        // The account's Monday flag is unchanged, showing the refused save wrote nothing.
        assertFalse(Host.master("GET", ACCOUNT, null).getBoolean("isMonday"));

        // A save that gets no token turns the switch back as well.
        String token = ParseUser.getCurrentUser().getSessionToken();
        // The session row is found through the sessions endpoint by its token and deleted, so the
        // app's next token request fails.
        Host.master("DELETE", "sessions/" + Host.master("GET", "sessions?where=" + URLEncoder.encode("{\"sessionToken\":\"" + token + "\"}", "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0).getString("objectId"), null);
        automatic.performClick();
        // The third toast marks this outcome; the switch must be off, and neither the loading nor
        // the retry layout may be left showing.
        Host.await("no token", () -> ShadowToast.shownToastCount() == 3);
        assertFalse(automatic.isChecked());
        assertEquals(View.GONE, pay.findViewById(R.id.loadingConfig).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.retryLayout).getVisibility());
    }

    @Test
    public void transfersListEachCashoutOfTheSplitter() throws Exception {
        driver();
        // Clearing first makes the list hold exactly the two transfers posted here.
        clear("PayTransfer", "{}");
        Host.master("POST", "classes/PayTransfer", "{\"splitter\":\"splitDrv001\",\"amount\":80,\"status\":\"approved\"}");
        Host.master("POST", "classes/PayTransfer", "{\"splitter\":\"splitDrv001\",\"amount\":45.5,\"status\":\"pending\"}");
        TransferenciasActivity transfers = open(loaded(), R.id.openTransferences, TransferenciasActivity.class);
        ListView rows = transfers.findViewById(R.id.listViewTransferences);
        // Counting child views waits until the rows are actually laid out, not just loaded.
        Host.await("transfers", () -> rows.getChildCount() == 2);
        // The pending transfer, posted last, is expected as the first row; both rows carry today's
        // date.
        assertEquals(shown(0), text(rows.getChildAt(0), R.id.createdTransference));
        assertEquals("Pendente", text(rows.getChildAt(0), R.id.statusTransference));
        assertEquals("R$ 45,50", text(rows.getChildAt(0), R.id.amountTransference));
        assertEquals("Aprovado", text(rows.getChildAt(1), R.id.statusTransference));
        assertEquals("R$ 80,00", text(rows.getChildAt(1), R.id.amountTransference));
    }

    @Test
    public void futureReleasesListTheComingDaysOrNoItem() throws Exception {
        driver();
        clear("PayRelease", "{}");
        PayinappActivity pay = loaded();
        // With no PayRelease rows, the screen must show its no_item view.
        LancamentosFuturosActivity none = open(pay, R.id.openFutureReleases, LancamentosFuturosActivity.class);
        Host.await("no releases", () -> none.findViewById(R.id.no_item).getVisibility() == View.VISIBLE);

        // Releases are posted out of order and one lies in the past; the list must drop
        // yesterday's and order the others by day, +1 before +3.
        Host.master("POST", "classes/PayRelease", "{\"splitter\":\"splitDrv001\",\"amount\":5,\"day\":" + day(-1) + "}");
        Host.master("POST", "classes/PayRelease", "{\"splitter\":\"splitDrv001\",\"amount\":30.25,\"day\":" + day(3) + "}");
        Host.master("POST", "classes/PayRelease", "{\"splitter\":\"splitDrv001\",\"amount\":20,\"day\":" + day(1) + "}");
        LancamentosFuturosActivity releases = open(pay, R.id.openFutureReleases, LancamentosFuturosActivity.class);
        ListView rows = releases.findViewById(R.id.listViewFutureRelease);
        // Two rows rather than three: the release dated yesterday is excluded.
        Host.await("releases", () -> rows.getChildCount() == 2);
        assertEquals(shown(1), text(rows.getChildAt(0), R.id.dateRelease));
        assertEquals("R$ 20,00", text(rows.getChildAt(0), R.id.amountRelease));
        assertEquals(shown(3), text(rows.getChildAt(1), R.id.dateRelease));
        assertEquals("R$ 30,25", text(rows.getChildAt(1), R.id.amountRelease));
    }

    @Test
    public void withdrawalChecksTheAmountThenIsRecordedOrRefused() throws Exception {
        driver();
        // PayTransfer is cleared so the transfer recorded at the end is the only row the final GET
        // returns.
        clear("PayTransfer", "{}");
        // Balance 100 with no payout day set, so the withdraw button is shown and can open the
        // withdrawal screen.
        Host.master("PUT", ACCOUNT, "{\"availableBalance\":100,\"currentBalance\":100," + DAYS_OFF + "}");
        SaqueActivity saque = open(loaded(), R.id.btWithdraw, SaqueActivity.class);
        assertEquals("R$ 100,00", text(saque, R.id.availableBalanceValue));
        EditText amount = saque.findViewById(R.id.withdrawValue);
        View withdraw = saque.findViewById(R.id.btWithdraw);
        withdraw.performClick();
        assertEquals(saque.getString(R.string.please_insert_value), ShadowToast.getTextOfLatestToast());
        // The field reads typed digits as cents: 2999 shows as R$ 29,99, which is below the
        // minimum.
        amount.setText("2999");
        assertEquals("R$ 29,99", amount.getText().toString());
        withdraw.performClick();
        assertEquals(saque.getString(R.string.withdraw_minimum_amount), ShadowToast.getTextOfLatestToast());
        // 10001 is R$ 100,01, one cent over the R$ 100,00 available.
        amount.setText("10001");
        withdraw.performClick();
        assertEquals(saque.getString(R.string.withdraw_amount_more_than_available), ShadowToast.getTextOfLatestToast());

        // The processor checks its own stored balance.
        Host.master("PUT", ACCOUNT, "{\"availableBalance\":40}");
        // R$ 50,00 passes the screen's check against the R$ 100,00 it loaded, but the stored
        // balance is now 40, so the refusal comes from the backend.
        amount.setText("5000");
        withdraw.performClick();
        Host.await("refused", () -> saque.getString(R.string.withdraw_error_amount).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog opened for the request must be closed after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A token request that fails closes the progress dialog.
        String token = ParseUser.getCurrentUser().getSessionToken();
        JSONObject session = Host.master("GET", "sessions?where=" + URLEncoder.encode("{\"sessionToken\":\"" + token + "\"}", "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        Host.master("DELETE", "sessions/" + session.getString("objectId"), null);
        // The dialog is checked right after the click, while the failing token request is still
        // pending.
        withdraw.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Host.await("dialog closed", () -> !dialog.isShowing());
        assertEquals(saque.getString(R.string.withdraw_error), ShadowToast.getTextOfLatestToast());

        // Logging in again gives a valid session for the withdrawal that succeeds.
        Host.logInDriver();
        Host.master("PUT", ACCOUNT, "{\"availableBalance\":100}");
        // 3000 is R$ 30,00: success must reopen PayinappActivity, leave 70 of the restored 100 and
        // record a pending PayTransfer of 30.
        amount.setText("3000");
        withdraw.performClick();
        Host.await("withdrawn", () -> saque.getString(R.string.withdraw_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PayinappActivity.class.getName(), shadowOf(saque).getNextStartedActivity().getComponent().getClassName());
        assertEquals(70, Host.master("GET", ACCOUNT, null).getDouble("availableBalance"), 0.001);
        JSONObject transfer = Host.master("GET", "classes/PayTransfer", null).getJSONArray("results").getJSONObject(0);
        assertEquals(30, transfer.getDouble("amount"), 0.001);
        assertEquals("pending", transfer.getString("status"));
    }
}
