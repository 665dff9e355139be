/*
 * Login screen. When the session is already marked logged in, it goes straight to the radar
 * screen. Otherwise the views are set up, config-update broadcasts refresh the contact phone, the
 * signup button and the registration message, and the device is registered for logged-out pushes.
 * Login accepts an email or a value that passes FormValidator.isValidCpf, asks the loginCondutor
 * cloud function for the matching driver row, then logs in as that row's user with the typed
 * password. On success the session gets the logged-in flag and the driver id, the device is
 * registered again and the radar screen opens.
 */
package com.quaderio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mobapps.driver.flow.R;
import com.quaderio.ui.CadastroActivity;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.account.LembrarSenhaActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.FormValidator;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;

public class MainActivity extends MasterActivity {
	private Button loginButton, signupButton;
	private EditText emailField, passField;
	private TextWatcher txtWatcher;
	private TextView forgotPasswordField, phoneField, versionField;
	/**
	 * After refreshing, notify-on-load is disabled, which undoes the enableNotifyOnLoad call made
	 * in onCreate.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null){
				if(action.equals(AppConstants.configUpdate)){
					refreshViews();
					showRegistrationMessage();
					app.getAppHelper().disableNotifyOnLoad();
				}
			}
		}
	};
	/**
	 * Matched in onRequestPermissionsResult; results with any other code pass straight to the
	 * superclass.
	 */
	private static final int permissionRequestCode = 123;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavBar(R.layout.activity_main);
		ParseAnalytics.trackAppOpenedInBackground(getIntent());

		// openRadarActivity finishes this activity, so the view fields below stay unset in this
		// branch.
		if (getApp().getSession().isLoggedIn()){
			openRadarActivity(false);
		} else {

			AppUtils.logEvent("open_activity", this);
			// The receiver and notify-on-load are turned on together here and turned off together
			// in onDestroy.
			LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(AppConstants.configUpdate));
			app.getAppHelper().enableNotifyOnLoad();

			phoneField = (TextView) findViewById(R.id.contactPhone);
			versionField = (TextView) findViewById(R.id.textVersao);
			loginButton = (Button) findViewById(R.id.btLogin);
			signupButton = (Button) findViewById(R.id.btCadastrar);
			emailField = (EditText) findViewById(R.id.editEmail);
			passField = (EditText) findViewById(R.id.editPass);
			forgotPasswordField = (TextView) findViewById(R.id.esqueciSenha);
			forgotPasswordField.setPaintFlags(forgotPasswordField
					.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			forgotPasswordField.setOnClickListener(forgotPasswordListener);
			loginButton.setOnClickListener(loginListener);
			signupButton.setOnClickListener(signupListener);
			refreshViews();

			// No Parse user exists yet on this path, so registerDevice takes its logged-out
			// branch.
			getApp().registerDevice();

			// A signup that was begun but not finished changes the button text to the finishing
			// label; onResume repeats this check after the user returns from the signup flow.
			if (getApp().getSession().isSignupPart1Action() && ! getApp().getSession().isSignupCompleteAction()) {
				signupButton.setText(getString(R.string.bt_cadastrar_finalizar));
			}

			showRegistrationMessage();

			try {
				// Shows the version label, a line break, then the package's versionName.
				versionField.setText(getApplicationContext().getString(
						R.string.versao_taxista) + " \r\n " +getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}


		}

	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if(requestCode == permissionRequestCode) {
			// Only the first result is checked. When it is denied, Android P and later ask for
			// FOREGROUND_SERVICE again with the same code, and a toast explains that the
			// permission is needed.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.FOREGROUND_SERVICE}, permissionRequestCode);
				}

				Toast.makeText(this, "Permissão negada! Para que o aplicativo funcione de maneira eficiente, precisamos de acesso a essa permissão", Toast.LENGTH_LONG).show();
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * When the session's signup complete flag is set and a registration message is configured, the
	 * message is shown in a dialog.
	 */
	private void showRegistrationMessage() {
		if (getApp().getSession().isSignupCompleteAction() && getApp().getAppHelper().getRegistrationMessage()!=null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Mensagem")
					.setMessage(getApp().getAppHelper().getRegistrationMessage())
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Do nothing but close the dialog
						}
					});
			builder.show();
		}
	}

	@Override
	protected void onResume() {

		if (getApp().getSession().isSignupPart1Action() && ! getApp().getSession().isSignupCompleteAction()) {
			signupButton.setText(getString(R.string.bt_cadastrar_finalizar));
		}

		super.onResume();
	}

	/**
	 * Launches RadarActivity in a new task, clearing anything above it. afterLoginAction marks a
	 * launch that follows a fresh login rather than a stored session. finish runs first so this
	 * screen is not left behind.
	 */
	private void openRadarActivity(boolean performLogin){
		Intent radar = new Intent(MainActivity.this,
				RadarActivity.class);
		radar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if(performLogin){
			radar.putExtra(AppConstants.afterLoginAction, true);
		}
		finish();
		startActivity(radar);
	}

	/**
	 * Reads AppConfig values, so it runs on create and again on every config update. Signup is
	 * hidden when configured, and the phone text changes only when a phone is set.
	 */
	private void refreshViews(){
		if (app.getAppHelper().isSignupHidden()) {
			signupButton.setVisibility(View.GONE);
		}

		if (app.getAppHelper().getContactPhone()!=null) {
			phoneField.setText(app.getAppHelper().getContactPhone());
		}
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration and the enableNotifyOnLoad call in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		app.getAppHelper().disableNotifyOnLoad();
		super.onDestroy();
	}

	private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AppUtils.logEvent("forgot_password", MainActivity.this);
			Intent l = new Intent(MainActivity.this, LembrarSenhaActivity.class);
			startActivity(l);
		}
	};

	private View.OnClickListener signupListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AppUtils.logEvent("signup", MainActivity.this);
			Intent signupActivity = new Intent(MainActivity.this,
					CadastroActivity.class);
			startActivity(signupActivity);
			// Signup replaces this screen, so leaving signup does not return here.
			finish();
		}
	};

	private View.OnClickListener loginListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AppUtils.logEvent("login", MainActivity.this);
			// Either format is accepted; otherwise a toast asks for valid input and no request is
			// made.
			if (org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(emailField.getText().toString())
					|| FormValidator.isValidCpf(emailField.getText().toString())) {
				new LoginTask().execute();
			} else {
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.emvail_valido),
						Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * doInBackground only starts the asynchronous cloud call and returns, so onPostExecute runs
	 * before login finishes. The progress dialog is therefore dismissed in the callbacks instead.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(MainActivity.this, "Login", "Aguarde só um pouquinho");
		}

		protected Void login(Void... arg0) {

			String packageName = getApplicationContext().getPackageName();

			// Leaves the pre-login topic as soon as a login attempt starts, whatever its outcome.
			FirebaseMessaging.getInstance().unsubscribeFromTopic(packageName+AppConstants.preLoginTopic);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("input", emailField.getText().toString());
			// Sends the typed input and the first server-config entry as centralID; the response
			// is read as a driver row carrying a user pointer.
			params.put("centralID", AppConstants.getServerConfig()[0]);
			ParseCloud.callFunctionInBackground("loginCondutor", params, new FunctionCallback() {
				@Override
				public void done(Object o, ParseException e) {
					// Both done overloads funnel into handleLoginResult.
					handleLoginResult((ParseObject) o, e);
				}

				@Override
				public void done(Object o, Throwable throwable) {
					handleLoginResult((ParseObject) o, (ParseException) throwable);
				}

				public void handleLoginResult(final ParseObject response, ParseException e) {
				if (e == null) {
					// A driver row flagged as trash is refused locally with the deactivated
					// message, and no login is attempted.
					if (response.getBoolean(AppConstants.trash)) {

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						String message = getResources().getString(R.string.alert_desativado) + ". " + getResources().getString(
								R.string.alert_msg_desativado);
						Toast.makeText(getBaseContext(),
								message, Toast.LENGTH_LONG).show();
						ParseUser.logOut();

					} else {

						// Logs in with the username of the row's user, so the typed email or CPF
						// is used only to find the row.
						ParseUser.logInInBackground(response.getParseUser("user").getUsername(), passField.getText().toString(), new LogInCallback() {
							@Override
							public void done(ParseUser parseUser, ParseException e) {

								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										// The dismiss is skipped while the activity is finishing.
										if (!MainActivity.this.isFinishing()) {
											progressDialog.dismiss();
										}
									}
								}

								if (e == null) {
									getApp().getSession().setLoggedIn(true);
									// The stored driver id is the driver row's id, not the user's;
									// getTaxista and syncTaxistaData both read it.
									getApp().getSession().setDriverId(response.getObjectId());
									// A Parse user now exists, so registerDevice takes its
									// logged-in branch.
									getApp().registerDevice();
									openRadarActivity(true);
								} else {
									Toast.makeText(getBaseContext(),
											getResources().getString(R.string.dados_incorretos), Toast.LENGTH_LONG).show();
								}
							}
						});
					}

				} else {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// The message "naoativo" selects the not-activated text; any other error shows
					// the incorrect-data text.
					if (e.getMessage().equals("naoativo")) {
						Toast.makeText(getBaseContext(),
								getResources().getString(R.string.cadastro_nao_ativado), Toast.LENGTH_LONG).show();
						ParseUser.logOut();
					} else {
							Toast.makeText(getBaseContext(),
									getResources().getString(R.string.dados_incorretos), Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return login(params);
		}
		protected void onLoginFinished(Void result) {
			super.onPostExecute(result);
		}


		@Override
		protected void onPostExecute(Void result) {
			onLoginFinished(result);
		}
	}

	/**
	 * Left empty, so the back button does nothing on the login screen.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public int getCurrentNavId() {
		return 0;
	}
}
