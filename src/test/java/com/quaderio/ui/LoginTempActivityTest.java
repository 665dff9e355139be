/*
 * Tests recovery from a revoked session end to end under Robolectric. The test logs a driver in
 * and deletes that session's row on the backend, then opens the documents screen, which must
 * notice the dead token, clear the current user and ask for a new login. Confirming that prompt
 * starts the login screen. A wrong password must be refused with a toast before the right one
 * succeeds, and the login screen must then finish with result code 17 and a true logged extra.
 */
package com.quaderio.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.mobapps.driver.flow.R;
import com.parse.ParseUser;
import com.quaderio.CustomApplication;
import com.quaderio.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTempActivityTest {

    @Test
    public void revokedSessionOnDocumentsLogsInAgainAndReturns() throws Exception {
        CustomApplication app = Host.logIn("taxistaIn1", "11912345678");
        app.getSession().setSignupPart1Action(true);
        // The session row is found by its token, so the where clause is built as JSON and
        // URL-encoded before it goes into the query string.
        String token = URLEncoder.encode("{\"sessionToken\":\"" + ParseUser.getCurrentUser().getSessionToken() + "\"}", "UTF-8");
        String session = Host.master("GET", "classes/_Session?where=" + token, null).getJSONArray("results").getJSONObject(0).getString("objectId");
        // Deleting the row revokes the token on the server while the device still holds it, which
        // is the state the documents screen has to detect.
        Host.master("DELETE", "classes/_Session/" + session, null);

        DocumentosActivity docs = Robolectric.buildActivity(DocumentosActivity.class).setup().get();
        // Both conditions are awaited together, since the dialog alone does not show that the
        // local user was cleared.
        Host.await("login again", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ParseUser.getCurrentUser() == null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(docs.getString(R.string.login_again), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent opened = shadowOf(docs).getNextStartedActivity();
        LoginTempActivity login = Robolectric.buildActivity(LoginTempActivity.class, opened).setup().get();
        ((EditText) login.findViewById(R.id.editEmail)).setText("novo@driverflow.com.br");
        ((EditText) login.findViewById(R.id.editPass)).setText("errada");
        login.findViewById(R.id.btLogin).performClick();
        // The wrong password is tried first so the refusal toast is checked on the same screen
        // that then logs in.
        Host.await("refusal", () -> login.getString(R.string.dados_incorretos).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.editPass)).setText(Host.PASSWORD);
        login.findViewById(R.id.btLogin).performClick();
        Host.await("login", login::isFinishing);
        assertEquals("userDrvIn1", ParseUser.getCurrentUser().getObjectId());
        assertEquals(17, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("logged", false));
    }
}
