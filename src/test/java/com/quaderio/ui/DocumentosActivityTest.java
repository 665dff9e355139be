/*
 * Walks a signed-up but inactive driver from the login screen through the sign-up form to the
 * documents screen. The face photo comes through the camera option and the CNH through the gallery
 * option. Both are sent, and the backend must store them as files. The test then follows the
 * success dialog to logout and checks what the login screen and the form say afterwards.
 * Robolectric's package manager and activity results supply the camera and gallery answers, and
 * picture writes the JPEG used for both.
 */
package com.quaderio.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.mobapps.driver.flow.R;
import com.parse.ParseUser;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentosActivityTest {

    @Test
    public void signedUpDriverSendsPhotoAndCnhThenIsToldToWait() throws Exception {
        // The session as the sign-up form leaves it, for the seeded driver that is not active yet.
        CustomApplication app = Host.logIn("taxistaIn1", "11912345678");
        // Marks the first sign-up part as done, so the login button reads as finishing sign-up and
        // leads to the documents.
        app.getSession().setSignupPart1Action(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button signup = main.findViewById(R.id.btCadastrar);
        assertEquals(main.getString(R.string.bt_cadastrar_finalizar), signup.getText().toString());
        // The documents screen decides which fields to show from this list, so it must load first.
        Host.await("document list", () -> app.getAppHelper().getDriverDocuments() != null);
        signup.performClick();
        // The form forwards straight to the documents screen for this session; its started intent
        // builds that screen.
        CadastroActivity form = Robolectric.buildActivity(CadastroActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        DocumentosActivity docs = Robolectric.buildActivity(DocumentosActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        // The settings ask for "CNH".
        assertEquals(View.VISIBLE, docs.findViewById(R.id.relative_cnh).getVisibility());
        // The login screen's answer carries no picture; a final storage denial is not asked again.
        docs.onActivityResult(17, Activity.RESULT_OK, null);
        // Remembered so the denial below can be shown to trigger no new request.
        Object asked = shadowOf(docs).getLastRequestedPermission();
        docs.onRequestPermissionsResult(404, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(docs).getLastRequestedPermission());

        // The host's part: a camera app that writes the picture where asked, and a gallery that returns one.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        ShadowPackageManager packages = shadowOf(docs.getPackageManager());
        // Registers an activity that answers image capture, so the camera option has an app to
        // resolve to.
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        docs.findViewById(R.id.relative_foto_rosto).performClick();
        // Item 0 of the chooser is the camera: it starts a capture intent carrying EXTRA_OUTPUT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent photo = shadowOf(docs).getNextStartedActivity();
        // Writes the JPEG to the URI the screen put in EXTRA_OUTPUT, as a camera app would, before
        // returning RESULT_OK with no data.
        try (OutputStream out = docs.getContentResolver().openOutputStream(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(out);
        }
        shadowOf(docs).receiveResult(photo, Activity.RESULT_OK, null);
        docs.findViewById(R.id.relative_cnh).performClick();
        // Item 1 is the gallery, which starts an ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(docs).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File cnh = new File(docs.getCacheDir(), "cnh.jpg");
        try (OutputStream out = new FileOutputStream(cnh)) {
            picture(out);
        }
        // The gallery's answer is a file URI to the JPEG in the cache directory.
        shadowOf(docs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cnh)));

        // Lets one second of work posted to the main looper run before the send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        docs.findViewById(R.id.btEnviar).performClick();
        // String.valueOf turns a missing message into text, so the comparison fails quietly until
        // the success message appears.
        Host.await("documents sent", () -> docs.getString(R.string.cadastro_sucesso).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        JSONObject driver = Host.master("GET", "classes/Taxista/taxistaIn1", null);
        // Both fields must hold backend File objects.
        assertEquals("File|File", driver.getJSONObject("foto").getString("__type") + "|" + driver.getJSONObject("cnh").getString("__type"));
        // The neutral button ends the flow and logs out; logout is awaited.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.await("logged out", () -> ParseUser.getCurrentUser() == null);

        // The login screen tells the driver to wait; the form now says the registration is complete.
        Robolectric.buildActivity(MainActivity.class, shadowOf(docs).getNextStartedActivity()).setup();
        assertEquals(app.getAppHelper().getRegistrationMessage(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Robolectric.buildActivity(CadastroActivity.class).setup();
        assertEquals(docs.getString(R.string.cadastro_concluido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static void picture(OutputStream out) {
        // An 8×8 ARGB bitmap compressed to JPEG at quality 90 gives a small, valid image file.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
}
