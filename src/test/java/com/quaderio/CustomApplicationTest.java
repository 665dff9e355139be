/*
 * Runs CustomApplication under Robolectric against a real backend reached through Host, which logs
 * the driver in, polls conditions and calls the REST API with the master key. The tests check
 * three things: the radar screen registers this device's installation and shows a refusal once
 * another device owns the account; a sync copies the driver row into the session and logs out a
 * blocked, inactive or trashed driver; and the app stays in the foreground while one screen hands
 * over to another. The tests change the shared driver row, so each one restores it in a finally
 * block, leaving the next test with the default row.
 */
package com.quaderio;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import com.mobapps.driver.flow.R;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quaderio.services.FBPushService;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {
    /**
     * REST path of the driver row that Host.logInDriver signs into.
     */
    private static final String DRIVER = "classes/Taxista/" + Host.DRIVER_ID;

    @Test
    public void radarRegistersTheDeviceAndASecondDeviceIsRefused() throws Exception {
        CustomApplication app = Host.logInDriver();
        Robolectric.buildActivity(RadarActivity.class).setup();
        // The city must be in the session before the next radar start, because the wait below
        // expects the saved installation to carry the city id as well as the token.
        Host.await("city synced", () -> "cidadeSP01".equals(app.getSession().getCityId()));
        Robolectric.setupService(FBPushService.class).onNewToken("fcm-token-1");
        Robolectric.buildActivity(RadarActivity.class).setup();
        Host.await("installation saved", () -> installation().toString().contains("\"cidadeSP01\"")
                && installation().toString().contains("fcm-token-1"));
        JSONObject saved = installation();
        assertEquals("userDrvAt1", saved.getJSONObject("user").getString("objectId"));
        assertTrue(saved.getJSONArray("channels").toString().contains("taxistaAtivo"));
        assertEquals(app.getString(R.string.gcm_id), saved.getString("GCMSenderId"));
        assertTrue(saved.getJSONObject("deviceInfo").has("model"));
        JSONObject driver = Host.master("GET", DRIVER, null);
        assertEquals(saved.getString("objectId"), driver.getJSONObject("installation").getString("objectId"));
        assertEquals("fcm-token-1", driver.getString("deviceToken"));

        // Another device takes the account: this one's save is refused and the radar says so.
        String other = Host.master("POST", "installations", "{\"installationId\":\"other-device\",\"deviceType\":\"android\"}")
                .getString("objectId");
        Host.master("PUT", DRIVER, "{\"installation\":{\"__type\":\"Pointer\",\"className\":\"_Installation\",\"objectId\":\""
                + other + "\"}}");
        try {
            Robolectric.buildActivity(RadarActivity.class).setup();
            // Once the session records the refusal, a new radar start must show the refusal
            // dialog.
            Host.await("device refused", () -> app.getSession().hasInstallationRecord());
            Robolectric.buildActivity(RadarActivity.class).setup();
            assertEquals("Instalação não é válida", title(ShadowAlertDialog.getLatestAlertDialog()));
        } finally {
            // Removing the pointer even after a failure keeps the driver row free for the other
            // tests.
            Host.master("PUT", DRIVER, "{\"installation\":{\"__op\":\"Delete\"}}");
        }
    }

    @Test
    public void syncReadsTheDriverAndLogsOutABlockedInactiveOrTrashedOne() throws Exception {
        CustomApplication app = Host.logInDriver();
        // Credits are set before the sync so the retry count can be checked against 5.
        Host.master("PUT", DRIVER, "{\"creditos\":5}");
        try {
            Robolectric.buildActivity(RadarActivity.class).setup();
            Host.await("driver synced", () -> "splitDrv001".equals(app.getSession().getSplitterId()));
            assertEquals("cidadeSP01", app.getSession().getCityId());
            assertTrue(app.getSession().hasBillingSystemFlag());
            assertEquals(5, app.getSession().getRetryCount());
            assertFalse(app.getSession().isPayAccountCreated());

            expectLoggedOut(app, "{\"bloqueado\":true}", "Conta bloqueada");
            expectLoggedOut(app, "{\"ativo\":false}", app.getString(R.string.alert_desativado));
            expectLoggedOut(app, "{\"lixeira\":true}", app.getString(R.string.alert_desativado));
        } finally {
            Host.master("PUT", DRIVER, "{\"creditos\":0,\"bloqueado\":false,\"ativo\":true,\"lixeira\":false}");
        }
    }

    @Test
    public void aScreenOpeningAnotherLeavesTheAppInTheForeground() {
        ActivityController<WebViewActivity> first = Robolectric.buildActivity(WebViewActivity.class).setup();
        first.pause();
        ActivityController<WebViewActivity> next = Robolectric.buildActivity(WebViewActivity.class).setup();
        // The first screen's stop arrives after the next one has resumed.
        first.stop();
        // The stop arrives while the next screen is resumed, so the app must not be reported as in
        // the background yet.
        assertFalse(CustomApplication.isInBackground());
        next.pause().stop();
        assertTrue(CustomApplication.isInBackground());
    }

    private void expectLoggedOut(CustomApplication app, String row, String title) throws Exception {
        // Flags are cleared first so the login succeeds; only then is the single column under test
        // set.
        Host.master("PUT", DRIVER, "{\"bloqueado\":false,\"ativo\":true,\"lixeira\":false}");
        Host.logInDriver();
        Host.master("PUT", DRIVER, row);
        // Reset so the latest dialog found can only come from this radar.
        ShadowAlertDialog.reset();
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        Host.await(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        assertNull(ParseUser.getCurrentUser());
        assertFalse(app.getSession().isLoggedIn());
        // Cleared so the next started activity read below is the one launched by the dialog
        // button.
        shadowOf(radar).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(radar, MainActivity.class), shadowOf(radar).getNextStartedActivity().getComponent());
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static JSONObject installation() {
        try {
            JSONArray rows = Host.master("GET", "installations?where=" + URLEncoder.encode("{\"installationId\":\""
                    + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}", "UTF-8"), null).getJSONArray("results");
            // An empty object when no row exists yet, so the wait's contains check returns false
            // instead of throwing.
            return rows.length() == 0 ? new JSONObject() : rows.getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
