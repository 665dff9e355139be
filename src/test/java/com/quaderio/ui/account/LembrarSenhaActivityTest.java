/*
 * Checks the password reset flows. One is a web page opened from the login screen, which moves
 * between static server pages and then returns to login. The other two are native forms that ask
 * the backend to send a reset mail. Delivery is confirmed by polling the mail log in the stub
 * server's data directory.
 */
package com.quaderio.ui.account;

import android.os.Build;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.mobapps.driver.flow.R;
import com.quaderio.Host;
import com.quaderio.MainActivity;
import com.quaderio.ui.RecuperarSenhar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LembrarSenhaActivityTest {
    /**
     * Server root without /parse, with a local default when the property is unset.
     */
    private static final String SERVER = System.getProperty("server.url", "http://127.0.0.1:1337/parse").replace("/parse", "");

    @Test
    public void resetPageFromTheLoginScreenReturnsToLoginWhenDone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.esqueciSenha).performClick();
        ActivityController<LembrarSenhaActivity> reset = Robolectric.buildActivity(LembrarSenhaActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        WebView web = reset.get().findViewById(R.id.webReset);
        // The reset page gets the server root as its addr query parameter.
        assertEquals(SERVER + "/public/web/send_email_reset.html?&addr=" + SERVER, shadowOf(web).getLastLoadedUrl());
        // The WebView loads nothing here: the test goes through the pages as they navigate.
        String newPassword = SERVER + "/public/web/new_password.html?email=novo%40driverflow.com.br";
        // Returning false lets the WebView load the page itself. After recreate, the screen loads
        // that last page again rather than the start page.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(newPassword)));
        reset.recreate();
        web = reset.get().findViewById(R.id.webReset);
        assertEquals(newPassword, shadowOf(web).getLastLoadedUrl());
        // Reaching the return page makes the screen start the login activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(SERVER + "/public/web/return_main.html"));
        assertEquals(MainActivity.class.getName(), shadowOf(reset.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mailFormsSendTheResetMailAndTellAnUnknownAddress() {
        LembrarSenhaActivity form;
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 23 only while the activity is created, then restored in finally so
        // the rest of the test sees the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            form = Robolectric.buildActivity(LembrarSenhaActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        EditText email = form.findViewById(R.id.editEmail);
        // An address without a domain is rejected with a toast.
        email.setText("novo@");
        form.findViewById(R.id.btReenviar).performClick();
        assertEquals("Informe um e-mail válido", ShadowToast.getTextOfLatestToast());
        email.setText("ninguem@driverflow.com.br");
        form.findViewById(R.id.btReenviar).performClick();
        // An unknown address gets the not-found message in an alert. The await label only names
        // the case.
        Host.await("205", () -> alertSays(form.getString(R.string.email_nao_encotrado)));
        email.setText("novo@driverflow.com.br");
        form.findViewById(R.id.btReenviar).performClick();
        Host.await("reset sent", () -> alertSays(form.getString(R.string.msg_sucesso_email)));
        // The reset request is confirmed by a log entry sent to that address.
        Host.await("reset mail", () -> mails().contains("\"to\":\"novo@driverflow.com.br\""));

        // A second reset form, a separate activity, reports success with a toast instead of an
        // alert.
        RecuperarSenhar other = Robolectric.buildActivity(RecuperarSenhar.class).setup().get();
        ((EditText) other.findViewById(R.id.editEmail)).setText("motorista@driverflow.com.br");
        other.findViewById(R.id.buttonEnviar).performClick();
        Host.await("sent", () -> "E-mail enviado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        Host.await("second mail", () -> mails().contains("\"to\":\"motorista@driverflow.com.br\""));
    }

    /**
     * Builds a WebResourceRequest proxy that answers every method call with the URL's Uri, so only
     * getUrl gives a meaningful value.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * False while no alert has been shown. String.valueOf turns a null message into text instead
     * of failing.
     */
    private static boolean alertSays(String message) {
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * Reads the mail log from PARSE_DATA_DIR, or from stubs/data when that is unset. Any read
     * error, such as a log not written yet, yields "" so the polling keeps going.
     */
    private static String mails() {
        try {
            return new String(Files.readAllBytes(Paths.get(System.getenv().getOrDefault("PARSE_DATA_DIR", "stubs/data"), "mails.log")));
        } catch (Exception e) {
            return "";
        }
    }
}
