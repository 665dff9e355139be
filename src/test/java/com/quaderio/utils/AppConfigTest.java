/*
 * Tests that central settings kept in backend rows reach the app. The first writes a settings row
 * that hides signup and sets a contact phone. It opens the login screen and checks the hidden
 * button, the shown phone, the signup-received message and a 15000 ms request timeout. The second
 * writes an integration key, logs a driver in and starts the radar. It waits for the pay settings
 * and the key to reach the session. Each test restores the row it changed in a finally block.
 */
package com.quaderio.utils;

import android.view.View;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.MainActivity;
import com.quaderio.ui.RadarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * One shared row; the first test changes it and restores the values other tests expect.
     */
    private static final String SETTINGS = "classes/ConfiguracoesApp/appSetFlw1";

    @Test
    public void loginScreenAppliesTheCentralSettingsOnTheirBroadcast() {
        // The dotted key changes only that nested field of driverAppSettings.
        Host.master("PUT", SETTINGS, "{\"driverAppSettings.hideSignupApp\":true,\"contactPhone\":\"(11) 3000-0000\"}");
        try {
            CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
            // With this flag set, the login screen shows the signup-received notice.
            app.getSession().setSignupCompleteAction(true);
            MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The settings are applied when their broadcast arrives, after the screen is built, so
            // the test waits for them.
            Host.await("settings applied", () -> login.findViewById(R.id.btCadastrar).getVisibility() == View.GONE);
            assertEquals("(11) 3000-0000", ((TextView) login.findViewById(R.id.contactPhone)).getText().toString());
            assertEquals("Recebemos seu cadastro. Ele será analisado e avisaremos quando for aprovado.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(15000, app.getAppHelper().getTimeoutMs());
        } finally {
            Host.master("PUT", SETTINGS, "{\"driverAppSettings.hideSignupApp\":false,\"contactPhone\":\"(11) 4000-1234\"}");
        }
    }

    @Test
    public void loggedInStartLoadsThePayAndIntegrationSettings() throws Exception {
        Host.master("PUT", "classes/Integracoes/integrFlw1", "{\"integrations\":{\"flurry\":{\"key\":\"flurry-key-1\"}}}");
        try {
            CustomApplication app = Host.logInDriver();
            Robolectric.buildActivity(RadarActivity.class).setup();
            // The pay settings come in asynchronously after the radar starts, and the integration
            // key follows in the same way.
            Host.await("pay settings", () -> "paggcerto".equals(app.getSession().getPayInAppPlayer()));
            assertTrue(app.getSession().canCreatePayAppAccount());
            Host.await("integrations", () -> "flurry-key-1".equals(app.getSession().getFlurryKey()));
        } finally {
            Host.master("PUT", "classes/Integracoes/integrFlw1", "{\"integrations\":{}}");
        }
    }
}
