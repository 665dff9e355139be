/*
 * Password reset screen: the send button checks the typed e-mail with FormValidator and asks Parse
 * to send a reset e-mail, showing a progress dialog during the request. Either outcome shows a
 * toast and then leaves the screen through onBackPressed.
 */
package com.quaderio.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.FormValidator;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class RecuperarSenhar extends MasterActivity {

    private EditText emailInput;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.recuperar_senha);
        emailInput = (EditText) findViewById(R.id.editEmail);
        sendButton = (Button) findViewById(R.id.buttonEnviar);
        sendButton.setOnClickListener(sendClickListener);
    }


    //----------------------------------------------------------------------------------------------
    //  LISTENERS
    //----------------------------------------------------------------------------------------------
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The text is only sent when FormValidator.isValidEmail accepts it. Otherwise a toast is
            // shown and no request is made.
            if(FormValidator.isValidEmail(emailInput.getText().toString())) {
                // The dialog is dismissed first thing in the callback, on both success and
                // failure.
                final ProgressDialog dialog = ProgressDialog.show(RecuperarSenhar.this, "Aguarde", "Enviando e-mail");
                ParseUser.requestPasswordResetInBackground(emailInput.getText().toString(), new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        dialog.dismiss();
                        if (e == null) {
                            Toast.makeText(getBaseContext(), "E-mail enviado com sucesso", Toast.LENGTH_LONG).show();
                        } else {
                            // Logs the Parse error code and message joined with no separator.
                            Log.d("ParseError", e.getCode() + e.getMessage());
                            Toast.makeText(getBaseContext(), "Falha ao enviar e-mail ", Toast.LENGTH_LONG).show();
                        }
                        // Runs after either toast, so the screen closes whether or not the e-mail
                        // went out, and a retry means opening it again.
                        onBackPressed();
                    }
                });
            } else {
                Toast.makeText(getBaseContext(), "Digite um e-mail válido", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
