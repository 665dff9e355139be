/*
 * Runs the first sign-up step for a driver: a dialog picks a state and city loaded from Parse,
 * then the form is checked and used to create a ParseUser and a linked driver row. On create and
 * on resume, session flags decide whether the form is shown, the driver goes to the documents
 * screen, or a completion alert leads to the main screen. Sign-up is a chain of background
 * callbacks: signUp creates the user, saveDriver stores the driver row pointing at that user, and
 * saveInstallation subscribes push channels and saves the installation before moving on. If the
 * driver row or the installation save fails, what was already created is deleted and the user is
 * logged out.
 */
package com.quaderio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.crashlytics.android.Crashlytics;
import com.mobapps.driver.flow.R;
import com.quaderio.MainActivity;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.FormValidator;
import com.quaderio.utils.MaskUtils;
import com.quaderio.utils.PromptSpinnerAdapter;
import com.onesignal.OneSignal;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Tela de cadastro de motociclistas.
 */
public class CadastroActivity extends MasterActivity {

	// Views referentes ao form
	private EditText editNome;
	private EditText editCelular;
	private EditText editEmail;
	private EditText editSenha;
	private EditText editConfirmarSenha;
	private EditText editRG;
	private EditText editCPF;
	private EditText editDate;
	private EditText editModeloVeiculo;
	private EditText editAnoMoto;
	private EditText editPlaca;
	private EditText editRenavam;
	private EditText editNumeroAlvara;
	private EditText editIndication;
	/**
	 * These reformat CPF, phone and date while typing; values read from those fields pass through
	 * MaskUtils.stripMask before validation or saving.
	 */
	private TextWatcher cpfWatcher;
	private TextWatcher phoneWatcher;
	private TextWatcher dateWatcher;
	private Button btCadastrar;
	private CheckBox checkBoxTerms;
	private TextView termosUsoView;
	// Lista de campos obrigatórios
	private ArrayList<EditText> requiredFields;
	private ParseObject savedDriver;

	// Models and attributes
	private Spinner citySpinner;
	private Spinner stateSpinner;
	/**
	 * Cities of the chosen state in the same order as citySpinner's items, so a city spinner
	 * position indexes this list directly.
	 */
	private List<ParseObject> cities;
	/**
	 * Active states ordered by name; stateSpinner's position 0 is treated as the unselected
	 * prompt, so spinner position p maps to states.get(p - 1).
	 */
	private List<ParseObject> states;

	// Popup de cidade
	private Dialog placeDialog;
	private Button btContinuarCidade;
	private Button btVoltar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Three routes: part 1 done but not complete goes to the documents screen; both flags set
		// shows the completion alert; any other combination builds the form.
		AppUtils.logEvent("open_activity", this);
		// Verifica se usuário está loggado antes de exibir a tela.
		if (getApp().getSession().isSignupPart1Action() && !getApp().getSession().isSignupCompleteAction()) {
			// Usuário já loggado
			Intent intent = new Intent(CadastroActivity.this, DocumentosActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (getApp().getSession().isSignupPart1Action() && getApp().getSession().isSignupCompleteAction()) {
			// Not cancelable, so OK is the only exit and opens the main screen; no layout is set
			// in this branch.
			new AlertDialog.Builder(CadastroActivity.this).setTitle(getString(R.string.cadastro_concluido))
					.setMessage(R.string.cadastro_concluido_msg).setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(CadastroActivity.this, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}).show();
		} else {
			setContentViewWithNavBar(R.layout.cadastro_activity);

			this.termosUsoView = (TextView) this.findViewById(R.id.termosUso);
			// LinkMovementMethod lets links inside the terms text respond to taps.
			this.termosUsoView.setMovementMethod(LinkMovementMethod.getInstance());
			editNome = (EditText) findViewById(R.id.editNome);
			editCelular = (EditText) findViewById(R.id.editCelular);
			editEmail = (EditText) findViewById(R.id.editEmail);
			editSenha = (EditText) findViewById(R.id.editSenha);
			editConfirmarSenha = (EditText) findViewById(R.id.confirmarSenha);
			editRG = (EditText) findViewById(R.id.editRG);
			editCPF = (EditText) findViewById(R.id.editCPF);
			editDate = (EditText) findViewById(R.id.editDate);
			editModeloVeiculo = (EditText) findViewById(R.id.editModeloVeiculo);
			editAnoMoto = (EditText) findViewById(R.id.editAnoMoto);
			editPlaca = (EditText) findViewById(R.id.editPlaca);
			editRenavam = (EditText) findViewById(R.id.editRenavam);
			editNumeroAlvara = (EditText) findViewById(R.id.numeroAlvara);
			editIndication = (EditText) findViewById(R.id.editIndication);
			checkBoxTerms = (CheckBox) findViewById(R.id.checkBoxTerms);

			this.termosUsoView.setOnClickListener(termosClickListener);

			// Campos obrigatórios.
			requiredFields = new ArrayList<>();
			// Email, RENAVAM, permit number and referral are not in this list, so validateFields
			// doesn't require them.
			requiredFields.add(editNome);
			requiredFields.add(editCelular);
			requiredFields.add(editSenha);
			requiredFields.add(editRG);
			requiredFields.add(editCPF);
			requiredFields.add(editDate);
			requiredFields.add(editDate);
			requiredFields.add(editModeloVeiculo);
			requiredFields.add(editAnoMoto);
			requiredFields.add(editPlaca);

			btCadastrar = (Button) findViewById(R.id.btCadastrar);

			cpfWatcher = MaskUtils.createMaskWatcher("###.###.###-##", editCPF);
			phoneWatcher = MaskUtils.createMaskWatcher("(##)####-#####", editCelular);
			dateWatcher = MaskUtils.createMaskWatcher("##/##/####", editDate);

			editCPF.addTextChangedListener(cpfWatcher);
			editCelular.addTextChangedListener(phoneWatcher);
			editDate.addTextChangedListener(dateWatcher);
			btCadastrar.setOnClickListener(continueClickListener);

			// Terms view and checkbox show only with a terms URL; continueClickListener enforces
			// acceptance only while the checkbox is visible.
			if (hasTermsUrl()) {
				this.termosUsoView.setVisibility(View.VISIBLE);
				this.checkBoxTerms.setVisibility(View.VISIBLE);
			} else {
				this.termosUsoView.setVisibility(View.GONE);
				this.checkBoxTerms.setVisibility(View.GONE);
			}
			// Called last, so the dialog opens over a fully wired form.
			showPlaceDialog();
		}
	}

	/**
	 * Builds and shows the state/city dialog once; a later call does nothing while placeDialog is
	 * non-null, even after it was dismissed.
	 */
	public void showPlaceDialog() {
		if (placeDialog == null) {
			// Instancia caso não esteja instanciado
			// Estamos criando aqui o popup pra abrir quando o usuário entra na
			// activity.
			placeDialog = new Dialog(this);
			placeDialog.setContentView(R.layout.dialog_place_work);
			citySpinner = (Spinner) placeDialog.findViewById(R.id.selectCidade);
			stateSpinner = (Spinner) placeDialog.findViewById(R.id.selectEstado);
			placeDialog.setTitle("Escolha sua cidade");
			// Requisita lista de estados.
			// Com a lista de estados, vamos carregar a
			// lista de cidades relacionadas ao estado.
			this.loadStates();
			String stateSpinnerMessage = "Selecione ume estado";
			String citySpinnerMessage = "Selecione uma cidade";
			stateSpinner.setPrompt(stateSpinnerMessage);
			citySpinner.setPrompt(citySpinnerMessage);
			// Adiciona listener de seleção dos estados.
			stateSpinner.setOnItemSelectedListener(stateSelectedListener);
			// Not cancelable: the dialog closes only through continue, once cities exist, or
			// through back, which finishes the whole activity.
			placeDialog.setCancelable(false);
			btContinuarCidade = (Button) placeDialog.findViewById(R.id.btContinuarCidade);
			OnClickListener btContinuarClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position 0 is the prompt, so a tap before a state is chosen does nothing;
					// with a state but a null or empty city list a toast is shown and the dialog
					// stays open.
					if (stateSpinner.getSelectedItemPosition() != 0) {
						// Usuário selecionou um estado
						// Verifica se tem cidades disponíveis.
						if (cities == null || cities.size() == 0) {
							Toast.makeText(getBaseContext(), getString(R.string.no_cities_avaliable), Toast.LENGTH_SHORT)
									.show();
						} else {
							placeDialog.dismiss();
						}
					}
				}
			};
			btContinuarCidade.setOnClickListener(btContinuarClickListener);
			btVoltar = (Button) placeDialog.findViewById(R.id.btVoltar);
			btVoltar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CadastroActivity.this.finish();
				}
			});
			placeDialog.show();
		}

	}

	/**
	 * Repeats onCreate's session checks each time the screen comes to the front; when neither
	 * branch applies nothing happens here.
	 */
	@Override
	protected void onResume() {

		// Verifica se usuário está loggado antes de exibir a tela.

		if (getApp().getSession().isSignupPart1Action() && !getApp().getSession().isSignupCompleteAction()) {
			// Usuário já loggado
			Intent intent = new Intent(CadastroActivity.this, DocumentosActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (getApp().getSession().isSignupPart1Action() && getApp().getSession().isSignupCompleteAction()) {
			new AlertDialog.Builder(CadastroActivity.this).setTitle(getString(R.string.cadastro_concluido))
					.setMessage(R.string.cadastro_concluido_msg).setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(CadastroActivity.this, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}).show();
		}
		super.onResume();
	}

	/**
	 * Requisita na API a lista de estados disponíveis.
	 */
	private void loadStates() {

		// The progress dialog stays up until the query callback dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "Aguarde", "Carregando Estados..");

		// One alert serves both an empty result and a query error; its OK closes the place dialog
		// and finishes the activity, since sign-up can't go on without a state.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.cant_move_on));
		builder.setMessage(getResources().getString(R.string.no_states_available));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				placeDialog.dismiss();
				finish();
			}
		});

		ParseQuery query = ParseQuery.getQuery("Estado");
		// At most 900 states with status true are fetched, ordered by name so the spinner lists
		// them alphabetically.
		query.setLimit(900);
		query.whereEqualTo("status", true);
		query.orderByAscending("nome");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException parseException) {
				progressDialog.dismiss();
				if (parseException == null) {
					// Já tratando o erro estados não encontrados
					if (objects == null || objects.size() <= 0) {
						// Não encontrou registros de estados
						// Emite o alerta aos usuários
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// Stored before the adapter is set, so the selection listener's position -
						// 1 lookup matches this list.
						states = objects;
						ArrayList<String> nomes = new ArrayList<>();
						for (ParseObject object : states) {
							nomes.add(object.getString("nome"));
						}
						// Defino o padrão de exibição do spinner

						ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getApplicationContext(),
								R.layout.item_spinner, nomes);
						dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
						// attaching data adapter to spinner

						stateSpinner.setAdapter(new PromptSpinnerAdapter(dataAdapter, R.layout.nenhum_estado_selecionado,
								CadastroActivity.this.getBaseContext()));
					}

				} else {
					// Erro na consulta dos estados.
					AlertDialog alert = builder.create();
					alert.show();
					// The error alert is already shown; the trace only goes to the log.
					parseException.printStackTrace();
				}
			}
		});
	}

	/**
	 * Requisita na API a lista de cidades disponíveis.
	 */
	private void loadCities(final String stateId) {

		final ProgressDialog progressDialog = ProgressDialog.show(this, "Aguarde", "Carregando cidades...");

		ParseQuery query = ParseQuery.getQuery("Cidade");
		query.setLimit(900);
		query.whereEqualTo("status", true);
		query.orderByAscending("nome");
		query.whereEqualTo(AppConstants.state, ParseObject.createWithoutData("Estado", stateId));
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException parseException) {
				progressDialog.dismiss();
				if (parseException == null) {
					// Já tratando o erro cidades não encontradas
					if (objects == null || objects.size() <= 0) {
						// Não encontrou registros de cidades
						// The previous state's cities no longer apply, so continuing is refused.
						cities = objects;
						((View) citySpinner.getParent()).setVisibility(View.GONE);
						Toast.makeText(getBaseContext(), getString(R.string.no_cities_avaliable), Toast.LENGTH_SHORT)
								.show();
					} else {
						// Example: with cities [X, Y], citySpinner position 1 is cities.get(1) =
						// Y; unlike stateSpinner there is no prompt row and no offset.
						cities = objects;
						((View) citySpinner.getParent()).setVisibility(View.VISIBLE);
						ArrayList<String> nomes = new ArrayList<>();
						for (ParseObject object : cities) {
							nomes.add(object.getString("nome"));
						}
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(CadastroActivity.this,
								R.layout.item_spinner, nomes);
						dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
						citySpinner.setAdapter(dataAdapter);
					}

				} else {
					// The error is told, and the query runs again only when the driver asks.
					new AlertDialog.Builder(CadastroActivity.this).setTitle(R.string.title_problem_with_internet)
							.setMessage(R.string.problem_with_internet)
							.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Retries with the same state id; the dialog has no cancel
									// button.
									loadCities(stateId);
								}
							}).show();
				}
			}
		});
	}

	// Listener de seleção de estado
	private OnItemSelectedListener stateSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
			// Ao selecionar um estado, o usuário poderá continuar.
			if (position != 0) {
				// Example: with states [A, B], picking position 2 loads the cities of B (index 1);
				// each new pick reloads cities.
				ParseObject selectedObject = states.get(position - 1);
				loadCities(selectedObject.getObjectId());
				// The continue button becomes visible once any real state is picked.
				btContinuarCidade.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}

	};

	// Listener de botão de continuar
	private OnClickListener continueClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Usuário clicou no botão de continuar.
			AppUtils.logEvent("signup_first_part", CadastroActivity.this);
			// Validamos os campos antes de mais nada
			FormValidator formValidator = new FormValidator(requiredFields, getBaseContext());
			// Validadores booleanos
			boolean isFormValid = formValidator.validateFields();
			// Steps run in order and the first failure stops: required fields, then email, CPF and
			// password match, then state, then terms.
			if (isFormValid) {
				// Agora validamos o formulário
				isFormValid = formValidator.validateForm(editEmail.getText().toString(),
						MaskUtils.stripMask(editCPF.getText().toString()), editSenha.getText().toString(), editConfirmarSenha
								.getText().toString());
				if (isFormValid) {
					// Position 0 is the prompt row, meaning no state was chosen.
					if (stateSpinner.getSelectedItemPosition() == 0) {
						Toast.makeText(getBaseContext(), R.string.select_state, Toast.LENGTH_SHORT).show();
					} else {
						if (checkBoxTerms.getVisibility() == View.VISIBLE && !checkBoxTerms.isChecked()) {
							Toast.makeText(getBaseContext(), R.string.aceite_os_termos, Toast.LENGTH_LONG).show();
						} else {
							signUp();
						}
					}
				}
			}
		}
	};

	/**
	 * termosUsoView is visible only when hasTermsUrl is true, so the empty URL fallback is
	 * normally not reached.
	 */
	private OnClickListener termosClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String urlString = "";
			if (hasTermsUrl()) {
				urlString = app.getAppHelper().getTermsLink();
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			startActivity(i);
		}
	};

	private boolean hasTermsUrl() {
		String url = this.app.getAppHelper().getTermsLink();
		// A null or empty link both count as no terms URL.
		return url != null && !url.isEmpty();
	}

	/**
	 * Creates the ParseUser whose username is the unmasked phone; on success the chain continues
	 * in saveDriver, on failure only the error alert is shown.
	 */
	private void signUp() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, "Criando " + "conta", "Aguarde...");

		ParseUser driverUser = new ParseUser();
		driverUser.setUsername(MaskUtils.stripMask(editCelular.getText().toString()));
		driverUser.setPassword(editSenha.getText().toString());
		// Campos que não são obrigatórios.
		if (!editEmail.getText().toString().matches("")) {
			// Email is set only when typed, since it is optional.
			driverUser.setEmail(editEmail.getText().toString());
		}
		// New accounts start with block false.
		driverUser.put("block", false);
		driverUser.signUpInBackground(new SignUpCallback() {

			@Override
			public void done(ParseException e) {
				progressDialog.dismiss();
				if (e == null) {
					// Dados salvos com sucesso
					saveDriver();
				} else {
					showSignUpError(e);
				}
			}
		});
	}

	private void saveDriver() {

		final ProgressDialog progressDialog = ProgressDialog.show(this, "Verificando informações",
				"Aguarde enquanto estamos verificando suas informações...");

		// Must run after signUp succeeds, because ParseUser.getCurrentUser is then the newly
		// created user that the row and its ACL refer to.
		final ParseObject taxista = new ParseObject(AppConstants.taxistaLabel);
		// Dados básicos que serão salvos na entity de motociclistas
		taxista.put(AppConstants.central,
				ParseObject.createWithoutData(AppConstants.centralTag, AppConstants.getServerConfig()[0]));
		taxista.put("user", ParseUser.getCurrentUser());
		taxista.put("rg", editRG.getText().toString());
		taxista.put("cpf", MaskUtils.stripMask(editCPF.getText().toString()));
		taxista.put("celular", MaskUtils.stripMask(editCelular.getText().toString()));
		taxista.put("nome", editNome.getText().toString());
		taxista.put("nascimento", AppUtils.parseDate(editDate.getText().toString()));
		taxista.put("modeloMoto", editModeloVeiculo.getText().toString());
		// The year text must be digits only for Integer.parseInt, which throws
		// NumberFormatException on anything else.
		taxista.put("ano", Integer.parseInt(editAnoMoto.getText().toString()));
		taxista.put("placa", editPlaca.getText().toString());
		taxista.put("renavam", editRenavam.getText().toString());
		// getSelectedItemPosition is -1 when the spinner has no selection; otherwise the chosen
		// city is linked and its id kept in the session for push subscriptions in
		// saveInstallation.
		if (citySpinner.getSelectedItemPosition() != -1) {
			taxista.put("cidade", cities.get(citySpinner.getSelectedItemPosition()));
			app.getSession().setCityId(cities.get(citySpinner.getSelectedItemPosition()).getObjectId());
		}
		// Only the new user may read or write this row; public read is switched off explicitly.
		ParseACL defaultACL = new ParseACL(ParseUser.getCurrentUser());
		defaultACL.setPublicReadAccess(false);
		taxista.setACL(defaultACL);
		// Fim dos campos obrigatórios.
		// Inicio dos Campos não obrigatórios para o servidor
		if (!editEmail.getText().toString().matches("")) {
			taxista.put("email", editEmail.getText().toString());
		}
		if (!editNumeroAlvara.getText().toString().matches("")) {
			taxista.put("numero_alvara", editNumeroAlvara.getText().toString());
		}

		if (!editIndication.getText().toString().matches("")) {
			taxista.put(AppConstants.referral, editIndication.getText().toString());
		}

		// New drivers are saved inactive.
		taxista.put("ativo", false); // Colocando que ainda não foi aprovado
		// Salva o usuário
		savedDriver = taxista;
		taxista.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				progressDialog.dismiss();
				if (e == null) {
					saveInstallation(taxista);
				} else {
					// If the row can't be saved the new user is deleted and logged out so the same
					// phone can sign up again; a delete error is only logged.
					ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
						@Override
						public void done(ParseException e) {
							if (e != null) {
								Crashlytics.log(e.getMessage() + "Delete error");
							}
							ParseUser.logOutInBackground();
						}
					});
					showSignUpError(e);
				}
			}
		});
	}

	/**
	 * Maps a failure to a message: "existecpf" becomes code 10 and the CPF message; USERNAME_TAKEN
	 * means the phone is in use, since it is the username; EMAIL_TAKEN means the email is;
	 * anything else gets the generic message.
	 */
	private void showSignUpError(ParseException e) {
		int errorCode;
		if (e.getMessage().equals("existecpf")) {
			errorCode = 10; // Criando codigo 10 para o cpf ja cadastrado
		} else {
			errorCode = e.getCode();
		}

		// Emite mensagem de erro. Resposta do parse.

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Ops, ocorreu" + " algum erro!");

		int resMsg = R.string.cadastro_falha;
		if (errorCode == ParseException.USERNAME_TAKEN) {
			resMsg = R.string.cadastro_telefone_usado;
		} else if (errorCode == ParseException.EMAIL_TAKEN) {
			resMsg = R.string.cadastro_email_usado;
		} else if (errorCode == 10) {
			resMsg = R.string.cpf_existe;
		}

		builder.setMessage(getResources().getString(resMsg));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		// Logged after the alert, with a tag naming the failure point.
		Crashlytics.log(e.getMessage() + "OnSaveDriverError");
	}

	// Salva instalação
	private void saveInstallation(final ParseObject taxista) {
		// The driver id is stored before the installation save, whether or not that save succeeds.
		app.getSession().setDriverId(taxista.getObjectId());
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// Instalação para parte de cadastro
		installation.put("GCMSenderId", getString(R.string.gcm_id));
		installation.put("user", ParseUser.getCurrentUser());
		// City channels are joined only when saveDriver stored a city id; the same id is both the
		// Parse channel name and the OneSignal tag value.
		if (app.getSession().getCityId() != null) {
			ParsePush.subscribeInBackground(app.getSession().getCityId());
			OneSignal.sendTag("cidade", app.getSession().getCityId());
		}
		
		OneSignal.sendTag("user", ParseUser.getCurrentUser().getObjectId());
		OneSignal.sendTag(AppConstants.centralId, AppConstants.getServerConfig()[0]);
		OneSignal.sendTag("pacote", this.getBaseContext().getPackageName());
		String packageName = getApplicationContext().getPackageName();
		// Example: package name p joins topic p + awaitingApprovalSuffix, grouping drivers that
		// are not yet approved.
		FirebaseMessaging.getInstance().subscribeToTopic(packageName + AppConstants.awaitingApprovalSuffix);

		installation.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// On failure the sign-up is undone, as when the driver row is refused, so the
				// phone and CPF can be used again.
				if (e == null) {
					// Setting this flag makes onCreate and onResume send the driver straight to
					// the documents screen next time.
					app.getSession().setSignupPart1Action(true);
					Intent intent = new Intent(CadastroActivity.this, DocumentosActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					// Undo order is driver row, then user, then logout; each step runs even if the
					// previous delete failed.
					taxista.deleteInBackground(new DeleteCallback() {
						@Override
						public void done(ParseException deleteError) {
							ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
								@Override
								public void done(ParseException userError) {
									ParseUser.logOutInBackground();
								}
							});
						}
					});
					showSignUpError(e);
				}
			}
		});
	}

	@Override
	public int getCurrentNavId() {
		return 0;
	}
}
