/*
 * Drives the login screen against the shared backend by typing into its two fields and clicking
 * its button. One test checks that an accepted login starts the radar screen with the after-login
 * extra and leaves the driver id and the logged-in flag in the session. The other checks that each
 * rejected input gives its own toast and leaves no current user and no started screen. Backend
 * answers arrive on the main looper, so those checks go through Host.await.
 */
package com.quaderio;

import android.content.Intent;
import android.widget.EditText;

import com.mobapps.driver.flow.R;
import com.parse.ParseUser;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity login;

    @Test
    public void loginByCpfOpensRadarWithTheDriverInTheSession() {
        // Clears the installation pointer on the seeded driver's record before the screen exists,
        // as Host.logIn does, since the backend and its records are shared across the whole run.
        Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"installation\":{\"__op\":\"Delete\"}}");
        login = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn("52998224725", Host.PASSWORD);
        // Peeking leaves the intent in the queue until the login's backend calls finish; the next
        // line then takes it.
        Host.await("radar opened", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent radar = shadowOf(login).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertTrue(radar.getBooleanExtra(AppConstants.afterLoginAction, false));
        assertEquals(Host.DRIVER_ID, login.getApp().getSession().getDriverId());
        assertTrue(login.getApp().getSession().isLoggedIn());
        // The current user's objectId is the backend user object, not the text typed into the
        // field.
        assertEquals("userDrvAt1", ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void theFourCheckedMistakesEachGiveTheirMessage() {
        login = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn("motorista@", Host.PASSWORD);
        // This toast is read straight after the click, with no wait, so the malformed input has to
        // be turned down before the click returns.
        assertEquals(login.getString(R.string.emvail_valido), ShadowToast.getTextOfLatestToast());

        // Reached only after logIn has returned, so each later case awaits its toast.
        assertToast("ninguem@driverflow.com.br", Host.PASSWORD, login.getString(R.string.dados_incorretos));
        assertToast("52998224725", "errada", login.getString(R.string.dados_incorretos));
        assertToast("11144477735", Host.PASSWORD, login.getString(R.string.cadastro_nao_ativado));
        // With lixeira set on taxistaIn1, the same input that gave the not-activated message must
        // give the deactivated one.
        Host.master("PUT", "classes/Taxista/taxistaIn1", "{\"lixeira\":true}");
        try {
            assertToast("11144477735", Host.PASSWORD, login.getString(R.string.alert_desativado) + ". "
                    + login.getString(R.string.alert_msg_desativado));
        } finally {
            // Restored in finally because the flag would otherwise stay on the shared backend for
            // later tests.
            Host.master("PUT", "classes/Taxista/taxistaIn1", "{\"lixeira\":false}");
        }
        // None of the five attempts left a logged-in user or started a screen.
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private void assertToast(String input, String password, String message) {
        // Without the reset, a toast with the same text from the previous case would end the wait
        // at once; the two dados_incorretos cases follow each other.
        ShadowToast.reset();
        logIn(input, password);
        Host.await(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns as soon as the click is dispatched; callers wait for the outcome themselves.
     */
    private void logIn(String input, String password) {
        ((EditText) login.findViewById(R.id.editEmail)).setText(input);
        ((EditText) login.findViewById(R.id.editPass)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
    }
}
