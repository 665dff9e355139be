/*
 * Drives the account screens under Robolectric against a backend reached through Host: the menu,
 * profile, vehicle options, local settings, fares and bank account form. Each test logs a driver
 * in and builds the screen. It then polls with Host.await until the asynchronous loads or saves
 * finish. It checks the views and the driver row, read back with master requests. Backend flags,
 * prices, ACLs and the server address changed by a test are put back in finally blocks, so later
 * tests see the defaults. Private helpers press dialog buttons, wait for content views, and read
 * list entries and fare texts.
 */
package com.quaderio.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ui.creditos.CreditosActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quaderio.ui.PayinappActivityTest.open;
import static com.quaderio.ui.PayinappActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {
    /**
     * Menu labels in display order. The seventh appears only when a bank account may be
     * registered, and its label changes to an edit label once an account exists.
     */
    private static final List<String> MENU = Arrays.asList("Perfil", "Opcionais do veículo", "Configurações",
            "Tarifas", "Avaliar o aplicativo", "Sobre o app", "Cadastrar conta bancária");
    /**
     * REST path of the logged-in driver's row, used for master GET and PUT requests.
     */
    private static final String DRIVER = "classes/Taxista/" + Host.DRIVER_ID;

    @Test
    public void menuFollowsTheSettingsAndOpensEachEntry() throws Exception {
        CustomApplication app = Host.logInDriver();
        // With the right to create an account off, the menu has only the first six entries. The
        // created flag set here makes the later seventh entry read as an edit entry.
        app.getSession().setCanCreatePayAppAccount(false);
        app.getSession().setPayAccountCreated(true);
        ContaActivity conta = open(Robolectric.buildActivity(CreditosActivity.class).setup().get(), R.id.btConta, ContaActivity.class);
        assertEquals(MENU.subList(0, 6), entries(conta));
        // The settings loaded on the first screen give the right to register one (splitEnabled).
        Host.await("pay config", () -> app.getSession().canCreatePayAppAccount());
        // A new instance is built so the menu is read again with the right now granted.
        conta = Robolectric.buildActivity(ContaActivity.class).setup().get();
        assertEquals("Editar conta bancária", entries(conta).get(6));
        // Indexes follow MENU. Null marks the rate and about entries, which start no screen of
        // this app and are checked separately below.
        Class<?>[] screens = {PerfilActivity.class, OpcionaisActivity.class, ConfigActivity.class,
                TarifasActivity.class, null, null, CadastroBancoActivity.class};
        for (int i = 0; i < 7; i++) {
            if (screens[i] != null) {
                assertEquals(screens[i].getName(), click(conta, i).getComponent().getClassName());
            }
        }
        // Entry 4 opens the store listing for this package.
        assertEquals("market://details?id=" + conta.getPackageName(), click(conta, 4).getDataString());
        click(conta, 5);
        // Entry 5 shows a dialog with the version instead of starting an activity.
        assertEquals("Versão do aplicativo 2.0.8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // hideRates removes the fares entry. With no account created, the seventh entry keeps its
        // register label, so the list is MENU without Tarifas.
        setAppSetting(app, "hideRates", true);
        try {
            app.getSession().setPayAccountCreated(false);
            conta = Robolectric.buildActivity(ContaActivity.class).setup().get();
            List<String> expected = new ArrayList<>(MENU);
            expected.remove("Tarifas");
            assertEquals(expected, entries(conta));
        } finally {
            setAppSetting(app, "hideRates", false);
        }
    }

    @Test
    public void profileLoadsSavesVehicleAndPhotoCopiesTheIdAndHonoursTheLock() throws Exception {
        CustomApplication app = Host.logInDriver();
        // loaded returns only after the profile view becomes visible, that is, once the driver row
        // has been fetched.
        PerfilActivity perfil = loaded(PerfilActivity.class, R.id.viewPerfil);
        assertEquals(Arrays.asList("João Motorista", "motorista@driverflow.com.br", "11987654321", "4567",
                "ABC1D23", "Honda CG 160", "2020", Host.DRIVER_ID), Arrays.asList(text(perfil, R.id.editNome),
                text(perfil, R.id.editEmail), text(perfil, R.id.editCelular), text(perfil, R.id.numeroAlvara),
                text(perfil, R.id.textPlaca), text(perfil, R.id.textModeloMoto), text(perfil, R.id.textAno),
                text(perfil, R.id.idDriver)));
        // The copy button puts the driver id on the system clipboard.
        perfil.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) perfil.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Host.DRIVER_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Fields stay read-only until the edit button is pressed. The same button later saves them
        // and locks them again.
        assertFalse(perfil.findViewById(R.id.textPlaca).isEnabled());
        perfil.findViewById(R.id.btEditData).performClick();
        assertTrue(perfil.findViewById(R.id.textPlaca).isEnabled());
        ((TextView) perfil.findViewById(R.id.textPlaca)).setText("DEF4G56");
        ((TextView) perfil.findViewById(R.id.textAno)).setText("2021");
        // The first item of the photo dialog starts the camera for a result. The bitmap returned
        // in the data extra becomes the new photo.
        perfil.findViewById(R.id.viewChangePhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(perfil).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(perfil).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888)));
        perfil.findViewById(R.id.btEditData).performClick();
        // Saving is asynchronous, so the test polls the stored row until the new year shows up.
        Host.await("profile saved", () -> Host.master("GET", DRIVER, null).optInt("ano") == 2021);
        JSONObject row = Host.master("GET", DRIVER, null);
        assertEquals("DEF4G56", row.getString("placa"));
        // The photo is stored on the row as a file object, not as inline data.
        assertEquals("File", row.getJSONObject("foto").getString("__type"));
        assertFalse(perfil.findViewById(R.id.textPlaca).isEnabled());
        // A cleared year keeps the stored one.
        perfil.findViewById(R.id.btEditData).performClick();
        ((TextView) perfil.findViewById(R.id.textAno)).setText("");
        ((TextView) perfil.findViewById(R.id.textPlaca)).setText("GHI7J89");
        perfil.findViewById(R.id.btEditData).performClick();
        // The test waits on the plate rather than the year, since the year is expected to stay
        // 2021.
        Host.await("saved without a year", () -> "GHI7J89".equals(Host.master("GET", DRIVER, null).optString("placa")));
        assertEquals(2021, Host.master("GET", DRIVER, null).getInt("ano"));

        // With lockVehicleData on, the edit button is gone, a notice shows, and the fields stay
        // disabled. The photo saved above still loads into the image view.
        setAppSetting(app, "lockVehicleData", true);
        try {
            PerfilActivity locked = loaded(PerfilActivity.class, R.id.viewPerfil);
            assertEquals(View.GONE, locked.findViewById(R.id.btEditData).getVisibility());
            assertEquals(View.VISIBLE, locked.findViewById(R.id.cant_edit_info).getVisibility());
            assertFalse(locked.findViewById(R.id.textPlaca).isEnabled());
            Host.await("saved photo", () -> ((ImageView) locked.findViewById(R.id.fotoMototaxista)).getDrawable() != null);
        } finally {
            setAppSetting(app, "lockVehicleData", false);
        }
    }

    @Test
    public void vehicleOptionsLoadSaveAndExplain() throws Exception {
        Host.logInDriver();
        // Seeds the row with only the cap option and vouchers on, so the loaded state is known:
        // cap and vouchers checked, both card machines unchecked.
        Host.master("PUT", DRIVER, "{\"opcionais\":[\"touca\"],\"vales\":true}");
        OpcionaisActivity screen = Robolectric.buildActivity(OpcionaisActivity.class).setup().get();
        Host.await("options", () -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        CheckBox cap = screen.findViewById(R.id.checkBoxCap);
        CheckBox debit = screen.findViewById(R.id.checkMaquinaDebito);
        assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(cap.isChecked(), debit.isChecked(),
                checked(screen, R.id.checkMaquinaCredito), checked(screen, R.id.checkBoxVouchers)));
        // The pets option's whole row is hidden.
        assertEquals(View.GONE, ((View) screen.findViewById(R.id.checkboxPets).getParent()).getVisibility());
        assertFalse(cap.isEnabled());
        // The first press enables editing. The second, after cap is cleared and debit is set,
        // saves.
        screen.findViewById(R.id.btUpdateInfo).performClick();
        cap.performClick();
        debit.performClick();
        screen.findViewById(R.id.btUpdateInfo).performClick();
        // The test polls until the debit flag is stored. The options array is then empty and
        // vouchers stay true.
        Host.await("options saved", () -> Host.master("GET", DRIVER, null).optBoolean("maquinaDebito"));
        JSONObject row = Host.master("GET", DRIVER, null);
        assertEquals(0, row.getJSONArray("opcionais").length());
        assertTrue(row.getBoolean("vales"));
        assertFalse(debit.isEnabled());

        // Each help icon shows a dialog whose message is the string resource at the same index.
        int[] help = {R.id.helpCap, R.id.helpMaquinaDebito, R.id.helpMaquinaCredito, R.id.helpVouchers};
        int[] texts = {R.string.help_touca, R.string.help_maquina_debito, R.string.help_maquina_credito, R.string.help_vouchers};
        for (int i = 0; i < help.length; i++) {
            screen.findViewById(help[i]).performClick();
            assertEquals(screen.getString(texts[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void localSettingsAreStoredAndReadBack() throws Exception {
        CustomApplication app = Host.logInDriver();
        // The media player plays the bundled sound (the device's codec).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every player created, so the first and the latest can be checked after the
        // previews.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        CheckBox bubble = config.findViewById(R.id.checkBubbleBt);
        // Disabled until the edit button enables the form.
        assertFalse(bubble.isEnabled());
        config.findViewById(R.id.btUpdateInfo).performClick();
        bubble.performClick();
        // Declining the explanation dialog leaves the bubble option unchecked.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(bubble.isChecked());
        bubble.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting opens the overlay permission settings. A cancelled result without the
        // permission leaves the option unchecked.
        Intent overlay = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        shadowOf(config).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertFalse(bubble.isChecked());
        bubble.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Once overlays are allowed, the OK result lets the option stay checked.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        config.findViewById(R.id.checkAlwaysOnRadar).performClick();
        config.findViewById(R.id.checkNotificationSound).performClick();
        Spinner sounds = config.findViewById(R.id.soundChooser);
        // Choosing a sound starts a preview. idle runs the work posted to the main looper.
        sounds.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // A new preview releases the first player, whose timer then leaves the new one playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sounds.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        sounds.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After the switches, the first player has been released and is in END, while the latest
        // preview is still playing 1.5 s into its 3 s.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(players.size() - 1).isPlaying());
        // Saving shows the chosen sound's name, and chooser position 1 is expected to read
        // Default. The four session values must then be stored.
        config.findViewById(R.id.btUpdateInfo).performClick();
        assertEquals("Default", text(config, R.id.sound));
        assertEquals(Arrays.asList(true, true, true, "Default"), Arrays.asList(app.getSession().isBubbleButtonEnabled(),
                app.getSession().isRadarAlwaysOn(), app.getSession().isNotificationSoundEnabled(), app.getSession().getAlertSound()));

        // A fresh screen must read the stored session values back into its checkboxes.
        config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(checked(config, R.id.checkBubbleBt),
                checked(config, R.id.checkAlwaysOnRadar), checked(config, R.id.checkNotificationSound)));
    }

    @Test
    public void faresShowTheCityPricesElseTheDefaultOnes() throws Exception {
        CustomApplication app = Host.logInDriver();
        // The session's city id picks the price row shown, and another city id gives a different
        // first price.
        app.getSession().setCityId("cidadeSP01");
        TarifasActivity fares = loaded(TarifasActivity.class, R.id.viewTaximeterActive);
        // The ten texts come in fareTexts order: base, per km, minimum and per minute for the
        // first tariff, the same for the second, then the two flag descriptions built from format
        // strings.
        assertEquals(Arrays.asList("R$ 4,50", "R$ 2,20", "R$ 9,50", "R$ 0,30", "R$ 5,50", "R$ 2,80", "R$ 11,50", "R$ 0,40",
                fares.getString(R.string.bandeira1_replace, "6", "20"), fares.getString(R.string.bandeira2_replace, "20")),
                fareTexts(fares));
        app.getSession().setCityId("cidadeCP01");
        assertEquals("R$ 5,50", fareTexts(loaded(TarifasActivity.class, R.id.viewTaximeterActive)).get(0));

        // Default price row. Each change to it below is undone in finally.
        String prices = "classes/ConfiguracoesPreco/precoPadr1";
        try {
            // With a fixed fare, only the base price shows and the per-km row is hidden. With flag
            // 2 disabled, its column is hidden.
            Host.master("PUT", prices, "{\"tarifa_fixa\":true,\"habilitar_bandeira_2\":false}");
            fares = loaded(TarifasActivity.class, R.id.viewTaximeterActive);
            assertEquals("R$ 10,50", text(fares, R.id.priceBase));
            assertEquals(View.GONE, ((View) fares.findViewById(R.id.priceKm1).getParent()).getVisibility());
            assertEquals(View.GONE, ((View) fares.findViewById(R.id.priceBase2).getParent()).getVisibility());
            // With the taximeter off, the screen switches to the manual price view, which loaded
            // waits for.
            Host.master("PUT", prices, "{\"taximetro_ativo\":false}");
            loaded(TarifasActivity.class, R.id.viewManualPrice);
        } finally {
            Host.master("PUT", prices, "{\"tarifa_fixa\":false,\"habilitar_bandeira_2\":true,\"taximetro_ativo\":true}");
        }
    }

    @Test
    public void bankAccountIsSavedFilledBackAndDeleted() throws Exception {
        CustomApplication app = Host.logInDriver();
        app.getSession().setPayAccountCreated(false);
        CadastroBancoActivity bank = loaded(CadastroBancoActivity.class, R.id.viewLoad);
        Spinner banks = bank.findViewById(R.id.spnBanco);
        // Position 0 of the spinner holds no bank, so real banks start at 1, shown as code and
        // name.
        assertEquals("001 - Banco do Brasil S.A.", banks.getAdapter().getItem(1).toString());
        // Submitting with no bank picked only shows a toast. With the account digit still empty,
        // another toast asks for all fields.
        bank.findViewById(R.id.btnCadastrar).performClick();
        assertEquals(bank.getString(R.string.pick_a_bank), ShadowToast.getTextOfLatestToast());
        banks.setSelection(1);
        ((TextView) bank.findViewById(R.id.editAgencia)).setText("1234");
        ((TextView) bank.findViewById(R.id.editAgenciaDV)).setText("5");
        ((TextView) bank.findViewById(R.id.editConta)).setText("98765");
        bank.findViewById(R.id.btnCadastrar).performClick();
        assertEquals(bank.getString(R.string.preencha_todos_campos), ShadowToast.getTextOfLatestToast());
        ((TextView) bank.findViewById(R.id.editContaDV)).setText("0");
        bank.findViewById(R.id.savings_account).performClick();
        bank.findViewById(R.id.btnCadastrar).performClick();
        // A confirmation dialog lists the data before anything is sent.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Banco: Banco do Brasil S.A.\nAgência: 1234 - Dígito: 5"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The test polls the session flag, which turns true once the save succeeds.
        Host.await("account saved", () -> app.getSession().isPayAccountCreated());
        JSONObject row = Host.master("GET", DRIVER, null);
        assertTrue(row.getBoolean("payInApp"));
        JSONObject account = row.getJSONArray("bank_accounts").getJSONObject(0);
        // The savings radio button is stored as the type poupanca.
        assertEquals(Arrays.asList("001", "98765", "0", "1234", "5", "poupanca"), Arrays.asList(account.getString("bank_id"),
                account.getString("number"), account.getString("digit"), account.getString("branch"),
                account.getString("branch_digit"), account.getString("type")));

        // Reopened with an account stored, the form is in edit mode and filled from the stored
        // account.
        bank = loaded(CadastroBancoActivity.class, R.id.viewLoad);
        assertEquals("Editar Conta Bancária", bank.getSupportActionBar().getTitle());
        assertEquals(1, ((Spinner) bank.findViewById(R.id.spnBanco)).getSelectedItemPosition());
        assertEquals("98765", text(bank, R.id.editConta));
        assertTrue(((RadioButton) bank.findViewById(R.id.savings_account)).isChecked());
        // The driver row cannot be read again: the form comes back with the message.
        Host.master("PUT", DRIVER, "{\"ACL\":{}}");
        try {
            // With the row unreadable, confirming the delete brings back the loading view with a
            // snackbar.
            bank.findViewById(R.id.btApagar).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            CadastroBancoActivity refused = bank;
            Host.await("delete error", () -> refused.findViewById(com.google.android.material.R.id.snackbar_text) != null);
            assertEquals(View.VISIBLE, bank.findViewById(R.id.viewLoad).getVisibility());
        } finally {
            // Restores read and write for the user id the driver session uses, so the next delete
            // can succeed.
            Host.master("PUT", DRIVER, "{\"ACL\":{\"userDrvAt1\":{\"read\":true,\"write\":true}}}");
        }
        bank.findViewById(R.id.btApagar).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Host.await("account deleted", () -> !app.getSession().isPayAccountCreated());
        assertFalse(Host.master("GET", DRIVER, null).getBoolean("payInApp"));

        // The banks list cannot be reached: the form stays hidden and the message shows.
        String server = System.getProperty("server.url");
        // server.url is pointed at a local port that is expected to refuse, so the bank list
        // request fails. The property is restored in finally.
        System.setProperty("server.url", "http://127.0.0.1:9/parse");
        try {
            CadastroBancoActivity failed = Robolectric.buildActivity(CadastroBancoActivity.class).setup().get();
            Host.await("load error", () -> failed.findViewById(com.google.android.material.R.id.snackbar_text) != null);
            assertEquals("Não foi possível carregar as informações, tente novamente!", text(failed, com.google.android.material.R.id.snackbar_text));
            assertEquals(View.GONE, failed.findViewById(R.id.viewLoad).getVisibility());
        } finally {
            System.setProperty("server.url", server);
        }
    }

    /**
     * Clicks a button of the latest dialog, then idles the main looper so the work the click posts
     * has run before the next assertion.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen and waits until its content view shows. */
    private static <T extends Activity> T loaded(Class<T> type, int content) {
        T screen = Robolectric.buildActivity(type).setup().get();
        // The content view turns visible only after the screen's asynchronous load. The label
        // names the screen in a timeout.
        Host.await(type.getSimpleName(), () -> screen.findViewById(content).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    /**
     * Reads the ten price and flag texts in a fixed order so a whole table can be compared as one
     * list.
     */
    private static List<String> fareTexts(TarifasActivity fares) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.priceBase, R.id.priceKm1, R.id.priceMinimum, R.id.priceMinutes1, R.id.priceBase2,
                R.id.priceKm2, R.id.priceMinimum2, R.id.priceMinutes2, R.id.textBandeira1, R.id.textBandeira2}) {
            texts.add(text(fares, id));
        }
        return texts;
    }

    /** The backend operator changes a driverAppSettings flag; the app reads it back as it does on a refresh. */
    private static void setAppSetting(CustomApplication app, String key, boolean value) throws Exception {
        // The single app settings row. Only the given key in driverAppSettings changes, and the
        // other keys are written back as read.
        String path = "classes/ConfiguracoesApp/appSetFlw1";
        JSONObject settings = Host.master("GET", path, null).getJSONObject("driverAppSettings").put(key, value);
        Host.master("PUT", path, new JSONObject().put("driverAppSettings", settings).toString());
        // A refetch makes the helper see the new value. The await checks isRatesHidden for
        // hideRates and isVehicleDataLocked for any other key.
        app.getAppHelper().fetchConfigFromServer();
        Host.await(key, () -> (key.equals("hideRates") ? app.getAppHelper().isRatesHidden()
                : app.getAppHelper().isVehicleDataLocked()) == value);
    }

    private static List<String> entries(ContaActivity conta) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < ((ListView) conta.findViewById(R.id.listOptionsAccount)).getCount(); i++) {
            items.add((String) ((ListView) conta.findViewById(R.id.listOptionsAccount)).getItemAtPosition(i));
        }
        return items;
    }

    private static Intent click(ContaActivity conta, int position) {
        ListView list = conta.findViewById(R.id.listOptionsAccount);
        // Clicks the entry with no view, using the position as id. The return value is the
        // activity it started, or null when the entry started none.
        list.performItemClick(null, position, position);
        return shadowOf(conta).getNextStartedActivity();
    }
}
