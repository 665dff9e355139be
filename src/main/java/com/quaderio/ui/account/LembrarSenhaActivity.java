/*
 * Lets a user reset a forgotten password in one of two ways, chosen by Android version. From
 * Android 7 on, the screen loads a reset web page from the configured server in a WebView. It
 * remembers the new-password URL the page navigates to, so a recreated activity can reopen it, and
 * it starts MainActivity once the page reaches a return_main URL. Older versions show an e-mail
 * form whose button asks Parse to send a reset e-mail, then reports success, an unknown address or
 * another failure in an alert. resetUrl is the only state kept across recreation, through
 * onSaveInstanceState.
 */
package com.quaderio.ui.account;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mobapps.driver.flow.R;
import com.quaderio.MainActivity;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.FormValidator;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class LembrarSenhaActivity extends MasterActivity {

    private EditText emailField;
    private Button resendButton;
    /**
     * Last URL containing new_password that the WebView was sent to; saved under "secondPart".
     */
    private String resetUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setContentViewWithNavBar(R.layout.activity_lembrar_senha);
            setupToolbar();

            WebView web = (WebView) findViewById(R.id.webReset);

            // Third entry of the server config with "/parse" removed, giving the base address that
            // the page path is appended to.
            String address = AppConstants.getServerConfig()[2].replace("/parse", "");

            // The base address is also passed to the page as the addr query parameter.
            address += "/public/web/send_email_reset.html?&addr=" + address;

            web.loadUrl(address);

            // After recreation, a saved new-password URL is loaded over the start page so the user
            // returns to that step.
            if (savedInstanceState != null) {
                resetUrl = savedInstanceState.getString("secondPart", null);
                if (resetUrl != null && !resetUrl.isEmpty()) {
                    web.loadUrl(resetUrl);
                }
            }

            web.getSettings().setJavaScriptEnabled(true);

            web.setWebViewClient(new WebViewClient() {

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The WebResourceRequest overload is the one the WebView calls on Android 7
                    // and up, and this client is only installed on that branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (request.getUrl().toString().contains("new_password")) {
                            // Kept so onSaveInstanceState can restore this step.
                            resetUrl = request.getUrl().toString();
                        } else if (request.getUrl().toString().contains("return_main")) {
                            Toast.makeText(LembrarSenhaActivity.this, "Senha atualizada com sucesso, você ja pode fazer o login.", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(LembrarSenhaActivity.this, MainActivity.class);
                            // MainActivity is started on top of this screen; this activity is not
                            // finished here.
                            startActivity(intent);
                        }
                    }
                    // Lets the WebView load the URL itself
                    return false;
                }
            });
        } else {
            // Pre-Android 7 layout with a plain e-mail form instead of the WebView.
            setContentViewWithNavBar(R.layout.lembrar_senha_activity_lower_version);

            setupToolbar();

            emailField = (EditText) findViewById(R.id.editEmail);
            resendButton = (Button) findViewById(R.id.btReenviar);
            resendButton.setOnClickListener(resendClickListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null on the older-version path and until the WebView reaches a new-password URL;
        // onCreate ignores a null or empty value on restore.
        outState.putString("secondPart", resetUrl);
        super.onSaveInstanceState(outState);
    }

    private View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean validation;
            // Only a valid address reaches Parse; otherwise a toast asks for one.
            validation = FormValidator.isValidEmail(emailField.getText().toString());

            if(validation) {
                // Indeterminate dialog that cannot be cancelled, kept up until Parse calls back.
                final ProgressDialog dialog = ProgressDialog.show(LembrarSenhaActivity.this, "Aguarde"
                        , "Enviando solicitação", true, false);
                ParseUser.requestPasswordResetInBackground(emailField.getText().toString(), new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        dialog.dismiss();
                        // Success and an unknown e-mail are logged as a Remember Password event
                        // with Success set to True or False; other errors are only shown, not
                        // logged.
                        if (e == null) {
                            Answers.getInstance().logCustom(new CustomEvent("Remember Password").putCustomAttribute("Success", "True"));
                            AppUtils.showAlert(LembrarSenhaActivity.this, getString(R.string.senha_enviada), getString(R.string.msg_sucesso_email), "Ok");
                        } else if (e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                            Answers.getInstance().logCustom(new CustomEvent("Remember Password").putCustomAttribute("Success", "False"));
                            AppUtils.showAlert(LembrarSenhaActivity.this, getString(R.string.ops), getString(R.string.email_nao_encotrado), "Ok");
                        } else {
                            AppUtils.showAlert(LembrarSenhaActivity.this, getString(R.string.ops), getString(R.string.email_nao_enviado), "Ok");
                        }
                    }
                });
            } else {
                Toast.makeText(LembrarSenhaActivity.this, "Informe um e-mail válido", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
