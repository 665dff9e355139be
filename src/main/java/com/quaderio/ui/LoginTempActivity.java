/*
 * Signs a user in with email and password and, on success, finishes with a result for the caller.
 * The login button starts LoginTask, which shows a progress dialog and starts the asynchronous
 * Parse login from its background method. The login callback dismisses the dialog and then either
 * finishes with the result intent or shows an error toast. Back presses do nothing on this screen.
 */
package com.quaderio.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class LoginTempActivity extends MasterActivity {

    private Button loginButton;
    private EditText emailField;
    private EditText passwordField;

    /**
     * Used as the result code in setResult, so the caller sees 17 as resultCode together with the
     * extra logged=true.
     */
    private static final int LOGIN_REQUEST_CODE = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.activity_login_temp);

        loginButton = (Button) findViewById(R.id.btLogin);
        emailField = (EditText) findViewById(R.id.editEmail);
        passwordField = (EditText) findViewById(R.id.editPass);

        loginButton.setOnClickListener(loginClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new LoginTask().execute();
        }
    };


    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(LoginTempActivity.this, "Login", "Aguarde só um pouquinho");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The fields are read when the task runs, so the text present at tap time is used.
            final String email = emailField.getText().toString();
            final String password = passwordField.getText().toString();

            // logInInBackground returns at once, so doInBackground ends and onPostExecute runs
            // before the login result arrives. The dialog is dismissed only in the callback.
            ParseUser.logInInBackground(email, password, new LogInCallback() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {
                    // Dismisses the dialog only while it is still showing.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (e == null) {
                        Intent logged = new Intent();

                        logged.putExtra("logged", true);

                        setResult(LOGIN_REQUEST_CODE, logged);
                        finish();
                    } else {
                        // On failure the activity stays open with the fields kept, so the user can
                        // try again.
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.dados_incorretos), Toast.LENGTH_LONG).show();
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * The empty override keeps the back key from leaving the login screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
