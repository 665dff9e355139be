/*
 * Drives driver sign-up from the login screen. It meets each local validation message in turn,
 * works the state and city dialog, and is refused by the backend for a used phone, e-mail and CPF,
 * then signs up and checks the rows the backend stored. Local checks answer with a toast read
 * through toastAfterSend, while backend answers come as alerts read through alertAfterSend. Both
 * helpers and type work on the form field, so the test must set form before calling them. A second
 * test checks that a phone mask keeps each digit in place around its space.
 */
package com.quaderio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.mobapps.driver.flow.R;
import com.parse.ParseUser;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.MainActivity;
import com.quaderio.utils.MaskUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CadastroActivityTest {
    /**
     * Set by the sign-up test before type, toastAfterSend or alertAfterSend use it.
     */
    private CadastroActivity form;

    @Test
    public void newDriverSignsUpAfterEachMistakeGetsItsMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomApplication app = (CustomApplication) main.getApplication();
        // The terms link being non-null shows the app settings have loaded.
        Host.await("app settings", () -> app.getAppHelper().getTermsLink() != null);
        main.findViewById(R.id.btCadastrar).performClick();
        form = Robolectric.buildActivity(CadastroActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The form opens the state and city dialog at once, so it is the latest dialog shown.
        Dialog place = ShadowDialog.getLatestDialog();
        Spinner states = place.findViewById(R.id.selectEstado);
        // Waits for the three state entries to arrive from the backend.
        Host.await("states", () -> states.getAdapter() != null && states.getAdapter().getCount() == 3);

        // An empty form gets the fill-all-fields message first.
        assertEquals(form.getString(R.string.preencha_todos_campos), toastAfterSend());
        int[] fields = {R.id.editNome, R.id.editCelular, R.id.editRG, R.id.editDate, R.id.editModeloVeiculo,
                R.id.editAnoMoto, R.id.editPlaca, R.id.editEmail, R.id.editCPF, R.id.editSenha};
        // The e-mail has no domain, and the first CPF and password are refused, so each send below
        // fixes one field and meets the next message.
        String[] values = {"Novo Motorista", "11987654321", "123456", "01021990", "Honda CG", "2018", "ABC1D23",
                "novo.motorista", "12345678900", "12345"};
        for (int i = 0; i < fields.length; i++) {
            type(fields[i], values[i]);
        }
        assertEquals(form.getString(R.string.emvail_valido), toastAfterSend());
        type(R.id.editEmail, "motorista@driverflow.com.br");
        assertEquals(form.getString(R.string.cpf_valido), toastAfterSend());
        type(R.id.editCPF, "52998224725");
        assertEquals(form.getString(R.string.senha_fraca), toastAfterSend());
        type(R.id.editSenha, "segredo");
        // A mismatched confirmation is refused before the state is checked.
        type(R.id.confirmarSenha, "segredx");
        assertEquals(form.getString(R.string.senha_nao_confere), toastAfterSend());
        type(R.id.confirmarSenha, "segredo");
        assertEquals(form.getString(R.string.select_state), toastAfterSend());

        // Selecting position 2 loads that state's cities, with Campinas shown first.
        states.setSelection(2);
        Spinner cities = place.findViewById(R.id.selectCidade);
        Host.await("cities of São Paulo", () -> cities.getAdapter() != null);
        assertEquals("Campinas", cities.getSelectedItem());
        // A state without cities drops the previous state's: continuing is refused.
        Host.master("PUT", "classes/Cidade/cidadeBH01", "{\"status\":false}");
        try {
            // Cleared first, so only a toast caused by this selection can match.
            ShadowToast.reset();
            states.setSelection(1);
            Host.await("no cities", () -> form.getString(R.string.no_cities_avaliable).equals(ShadowToast.getTextOfLatestToast()));
            place.findViewById(R.id.btContinuarCidade).performClick();
            assertTrue(place.isShowing());
        } finally {
            // Restores the city as active so later runs find it.
            Host.master("PUT", "classes/Cidade/cidadeBH01", "{\"status\":true}");
        }
        states.setSelection(2);
        // The city adapter is already set from the earlier state, so the test waits for the
        // spinner's parent to become visible instead.
        Host.await("cities of São Paulo again", () -> ((View) cities.getParent()).getVisibility() == View.VISIBLE);
        place.findViewById(R.id.btContinuarCidade).performClick();
        // With the place chosen, the terms checkbox is the last local check.
        assertEquals(form.getString(R.string.aceite_os_termos), toastAfterSend());
        ((CheckBox) form.findViewById(R.id.checkBoxTerms)).setChecked(true);

        // From here the answers come from the backend: first the phone is already used, then the
        // e-mail.
        assertEquals(form.getString(R.string.cadastro_telefone_usado), alertAfterSend());
        type(R.id.editCelular, "11999998888");
        assertEquals(form.getString(R.string.cadastro_email_usado), alertAfterSend());
        type(R.id.editEmail, "novo.motorista@driverflow.com.br");
        // The driver row is refused for the CPF: the sign-up is undone, so the phone can be used again.
        assertEquals(form.getString(R.string.cpf_existe), alertAfterSend());
        // Both the local current user and the backend _User row for the phone must be gone before
        // retrying with another CPF.
        Host.await("sign-up undone", () -> ParseUser.getCurrentUser() == null
                && Host.master("GET", "classes/_User?where=" + where("{\"username\":\"11999998888\"}"), null).optJSONArray("results").length() == 0);
        type(R.id.editCPF, "12345678909");
        form.findViewById(R.id.btCadastrar).performClick();
        Host.await("documents screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(DocumentosActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        ParseUser user = ParseUser.getCurrentUser();
        // The account's username is the phone number.
        assertEquals("11999998888", user.getUsername());
        JSONObject driver = Host.master("GET", "classes/Taxista?where=" + where("{\"cpf\":\"12345678909\"}"), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals(driver.getString("objectId"), app.getSession().getDriverId());
        assertFalse(driver.getBoolean("ativo"));
        // Joins the fields into one string, so a mismatch shows them all at once: name, phone, the
        // chosen city, the central and the new user.
        assertEquals("Novo Motorista|11999998888|cidadeCP01|centralFlow01|" + user.getObjectId(),
                driver.getString("nome") + "|" + driver.getString("celular") + "|"
                        + driver.getJSONObject("cidade").getString("objectId") + "|"
                        + driver.getJSONObject("central").getString("objectId") + "|"
                        + driver.getJSONObject("user").getString("objectId"));
        // The driver row is readable and writable only by its own user.
        assertEquals("{\"" + user.getObjectId() + "\":{\"read\":true,\"write\":true}}", driver.getJSONObject("ACL").toString());
        String installations = "classes/_Installation?where=" + where("{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + user.getObjectId() + "\"},\"channels\":{\"$all\":[\"cidadeCP01\"]}}");
        // The installation gets the chosen city's channel and is saved asynchronously, so it is
        // awaited.
        Host.await("installation with the city channel", () -> Host.master("GET", installations, null).optJSONArray("results").length() == 1);

        // Reopening the form while signed up goes on to the documents.
        CadastroActivity again = Robolectric.buildActivity(CadastroActivity.class).setup().get();
        assertEquals(DocumentosActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMaskWithASpaceKeepsEachDigitInItsPlace() {
        EditText phone = new EditText(RuntimeEnvironment.getApplication());
        // The mask has a space after ")". Typing ten digits one at a time must still place each
        // one in the next # slot.
        phone.addTextChangedListener(MaskUtils.createMaskWatcher("(##) ####-####", phone));
        for (char digit : "1234567890".toCharArray()) {
            phone.append(String.valueOf(digit));
        }
        assertEquals("(12) 3456-7890", phone.getText().toString());
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Resets toasts so a stale one cannot match; the local checks show their toast during the
     * click itself, so no wait is needed.
     */
    private String toastAfterSend() {
        ShadowToast.reset();
        form.findViewById(R.id.btCadastrar).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private String alertAfterSend() {
        // Remembers the previous alert so only a new one counts.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.btCadastrar).performClick();
        Host.await("an answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String where(String json) {
        // Encodes the JSON for use as the where query parameter.
        return URLEncoder.encode(json, StandardCharsets.UTF_8);
    }
}
