/*
 * Lets the driver register, edit or remove the bank account used for in-app payment on their
 * Taxista record. onCreate shows the loading view and calls loadDriver, which fetches the Taxista
 * object by the session's driver id. Only after that succeeds does loadBanks fill the spinner and,
 * when payment is enabled, prefill the form from the first stored account before revealing it.
 * Saving validates the fields, asks for confirmation and writes a one-account bank_accounts array
 * with the payment flag set; deleting refetches the record and clears the flag. Either success
 * updates the session flag and returns to RadarActivity.
 */
package com.quaderio.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.data.Banco;
import com.quaderio.services.BanksApiClient;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.FormValidator;
import com.quaderio.utils.PromptSpinnerAdapter;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CadastroBancoActivity extends MasterActivity {

    private Spinner bankSpinner;
    private EditText branchInput;
    private EditText branchDigitInput;
    private EditText accountInput;
    private EditText accountDigitInput;
    private RadioGroup accountTypeGroup;
    private RadioButton selectedAccountType;
    private Button saveButton;
    private Button deleteButton;

    /**
     * Bank list from the API, in spinner order after the prompt row; fillAccount searches it to
     * find the stored bank.
     */
    private List<Banco> banks;

    /**
     * Copied from the inputs when Save is tapped and read later by createAccount, so the values
     * sent are the ones shown in the confirmation dialog.
     */
    private String branch;
    private String branchDigit;
    private String accountNumber;
    private String accountDigit;
    /**
     * Set in onCreate, but the Taxista lookup in loadDriver reads its own id from
     * getDriverId.
     */
    private String taxistaId;
    private String pendingBankId;

    /**
     * The Taxista record loaded by loadDriver; it stays null until that query succeeds, and the
     * create, delete and prefill steps all do nothing while it is null.
     */
    private ParseObject taxistaObject;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.logEvent("open_register_bank_account", CadastroBancoActivity.this);
            // Position 0 is the prompt row, so a position above 0 means a real bank is chosen;
            // otherwise a toast asks the user to pick one.
            if (bankSpinner.getSelectedItemPosition() > 0) {
                final Banco banco = (Banco)bankSpinner.getSelectedItem();
                branch = branchInput.getText().toString();
                branchDigit = branchDigitInput.getText().toString();
                accountNumber = accountInput.getText().toString();
                accountDigit = accountDigitInput.getText().toString();
                // Takes the checked radio's view, so both the dialog text and createAccount's type
                // mapping read from it.
                selectedAccountType = (RadioButton)findViewById(accountTypeGroup.getCheckedRadioButtonId());
                // Only branch, account number and account digit go through FormValidator; the
                // branch digit is not checked here.
                ArrayList<EditText> fieldsToBeValidated = new ArrayList<>();
                fieldsToBeValidated.add(branchInput);
                fieldsToBeValidated.add(accountInput);
                fieldsToBeValidated.add(accountDigitInput);
                FormValidator formValidator = new FormValidator(fieldsToBeValidated, getBaseContext());
                boolean formValid = formValidator.validateFields();
                if (formValid) {
                    // Nothing is saved until the user accepts this summary; Cancel just closes the
                    // dialog and keeps the form as filled.
                    new AlertDialog.Builder(CadastroBancoActivity.this)
                            .setTitle("Confirme os dados")
                            .setMessage("Banco: " + banco.getName() + "\n" +
                                    "Agência: " + branch + " - Dígito: " + branchDigit + "\n" +
                                    "Conta: " + accountNumber + " - Dígito: " + accountDigit + "\n" +
                                    "Tipo de Conta: " + selectedAccountType.getText().toString())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Prosseguir com cadastro", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The Banco captured when Save was tapped is passed on; the
                                    // other form values travel through the fields set above.
                                    createAccount(banco);
                                }
                            })
                            .setNegativeButton("Cancelar", null).show();
                }
            } else {
                Toast.makeText(CadastroBancoActivity.this, getString(R.string.pick_a_bank), Toast.LENGTH_SHORT).show();
            }
        }
    };
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Delete acts only when the loaded record has payment enabled; otherwise the tap does
            // nothing.
            if (taxistaObject != null && taxistaObject.getBoolean(AppConstants.payInAppEnabled)) {
                new AlertDialog.Builder(CadastroBancoActivity.this)
                        .setTitle(R.string.confirm_delete_bank_account)
                        .setMessage(R.string.confirm_delete_bank_account_message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteAccount();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithActivity(R.layout.activity_cadastro_banco, this);

        AppUtils.logEvent("open_activity", this);

        bindViews();

        saveButton.setOnClickListener(this.saveClickListener);
        deleteButton.setOnClickListener(this.deleteClickListener);

        setupToolbar();
        // The session flag decides edit mode before the record loads: the title and button text
        // change and the delete button appears.
        if (app.getSession().isPayAccountCreated()) {
            getSupportActionBar().setTitle("Editar Conta Bancária");
            saveButton.setText("Editar");
            deleteButton.setVisibility(View.VISIBLE);
        }
        taxistaId = app.getSession().getDriverId();

        // The form stays hidden behind the loading view until loadBanks finishes with a loaded
        // record.
        showLoading();

        loadDriver();
    }

    private void loadBanks() {
        // Called only from loadDriver's success callback, after taxistaObject is set; Retrofit
        // delivers this callback on the main thread, so views can be updated directly.
        BanksApiClient.createBanksApi().getBanks().enqueue(new Callback<BanksApiClient.BanksResponse>() {
            @Override
            public void onResponse(Call<BanksApiClient.BanksResponse> call, Response<BanksApiClient.BanksResponse> response) {
                // A response counts only if it succeeded and carries a non-null banks list;
                // otherwise this callback changes nothing.
                if (response.isSuccessful() && response.body() != null && response.body().banks != null) {
                    banks = response.body().banks;
                    ArrayAdapter<Banco> adapter = new ArrayAdapter<>(CadastroBancoActivity.this, android.R.layout.simple_spinner_dropdown_item, banks);

                    // PromptSpinnerAdapter wraps the bank adapter with the prompt layout, which
                    // the position checks in this class treat as row 0.
                    bankSpinner.setAdapter(new PromptSpinnerAdapter(adapter, R.layout.nenhum_estado_selecionado, getBaseContext()));
                    if (taxistaObject != null) {
                        if (taxistaObject.getBoolean(AppConstants.payInAppEnabled)) {
                            JSONArray taxistaAccounts = taxistaObject.getJSONArray("bank_accounts");
                            // Only a non-empty bank_accounts array is used to prefill, and
                            // fillAccount reads just its first element.
                            if (taxistaAccounts != null && taxistaAccounts.length() > 0) {
                                fillAccount(taxistaAccounts);
                            }
                        }
                        showContent();
                    }
                }
            }
            @Override
            public void onFailure(Call<BanksApiClient.BanksResponse> call, Throwable t) {
                t.printStackTrace();
                AppUtils.showMessage(CadastroBancoActivity.this, "Não foi possível carregar as informações, tente novamente!", ContextCompat.getColor(getBaseContext(), R.color.black) , ContextCompat.getColor(getBaseContext(), R.color.white));
            }
        });
    }

    private void bindViews() {
        // Must run before the listeners are attached in onCreate, because those lines dereference
        // the buttons.
        branchInput = (EditText) findViewById(R.id.editAgencia);
        branchDigitInput = (EditText) findViewById(R.id.editAgenciaDV);
        accountInput = (EditText) findViewById(R.id.editConta);
        accountDigitInput = (EditText) findViewById(R.id.editContaDV);
        saveButton =(Button) findViewById(R.id.btnCadastrar);
        bankSpinner =(Spinner) findViewById(R.id.spnBanco);
        deleteButton = (Button) findViewById(R.id.btApagar);
        accountTypeGroup = (RadioGroup) findViewById(R.id.accountTypeGroup);
    }

    private void deleteAccount() {
        AppUtils.logEvent("open_erase_bank_account", this);

        if (taxistaObject != null) {
            showLoading();
            // Refetches the record before changing it, so the save starts from the server's
            // current values rather than the copy loaded at start.
            taxistaObject.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject taxistaObject, ParseException e) {
                    if (e == null) {
                        // Only the payment flag is turned off and the stored bank_accounts array
                        // stays; because the flag is now false, loadBanks skips fillAccount on
                        // later visits.
                        taxistaObject.put(AppConstants.payInAppEnabled, false);
                        taxistaObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The form comes back whether or not the save worked; a failed
                                // save is only logged.
                                showContent();
                                if (e == null) {
                                    app.getSession().setPayAccountCreated(false);
                                    showDeletedDialog();
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        showContent();
                        AppUtils.showMessage(CadastroBancoActivity.this, "Não foi possível carregar as informações, tente novamente!", ContextCompat.getColor(getBaseContext(), R.color.black) , ContextCompat.getColor(getBaseContext(), R.color.white));
                    }
                }
            });
        }
    }

    private void createAccount(Banco banco) {

        if (taxistaObject != null) {
            try {
                // A fresh one-element array replaces any stored accounts, so editing overwrites
                // the old account rather than adding another.
                JSONArray bankAccounts = new JSONArray();
                JSONObject bankAccount = new JSONObject();
                // bank_id holds the bank's number, which fillAccount later compares with each
                // Banco's getNumber to reselect the spinner.
                bankAccount.put("bank_id", banco.getNumber());
                bankAccount.put("number", accountNumber);
                bankAccount.put("digit", accountDigit);
                bankAccount.put("branch", branch);
                bankAccount.put("branch_digit", branchDigit);
                // The savings radio maps to poupanca and any other choice to corrente; fillAccount
                // reverses this and treats any type other than poupanca, ignoring case, as
                // checking.
                if (selectedAccountType.getId() == R.id.savings_account) {
                    bankAccount.put("type", "poupanca");
                } else {
                    bankAccount.put("type", "corrente");
                }
                bankAccounts.put(bankAccount);
                taxistaObject.put("bank_accounts", bankAccounts);
                taxistaObject.put(AppConstants.payInAppEnabled, true);

                showLoading();
                // The loading view covers the form while the save runs, and showContent brings the
                // form back in either outcome.
                taxistaObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        showContent();
                        if (e == null) {
                            app.getSession().setPayAccountCreated(true);
                            showCreatedDialog();
                        } else {
                            e.printStackTrace();
                            // Drops the local bank_accounts change after a failed save;
                            // createAccount rebuilds it from the form on the next attempt.
                            taxistaObject.remove("bank_accounts");
                            String message = getString(R.string.create_bank_account_error);
                            AppUtils.showMessage(CadastroBancoActivity.this, message, ContextCompat.getColor(getBaseContext(), R.color.black), ContextCompat.getColor(getBaseContext(), R.color.white));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The dialog cannot be cancelled, so the only way out is Ok, which always leads to
     * RadarActivity.
     */
    private void showCreatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Conta cadastrada com sucesso!");
        builder.setMessage(getString(R.string.conta_paggi_criada))
                .setCancelable(false)
                .setNeutralButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Intent i = new Intent(CadastroBancoActivity.this, RadarActivity.class);
                                // CLEAR_TOP with NEW_TASK brings RadarActivity forward and removes
                                // the activities above it, and finish closes this screen as well.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showDeletedDialog() {
        // Repeats the session update already made in deleteAccount's callback; the dialog then
        // works like showCreatedDialog and ends at RadarActivity.
        app.getSession().setPayAccountCreated(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_bank_account_success);
        builder.setMessage(R.string.conta_deletada)
                .setCancelable(false)
                .setNeutralButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Intent i = new Intent(CadastroBancoActivity.this, RadarActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void loadDriver() {
        String taxistaId = getApp().getSession().getDriverId();

        // Looks up the Taxista record by objectId; on error only a toast appears, shown through
        // the application context, and loadBanks is not called.
        ParseQuery query = ParseQuery.getQuery("Taxista");
        query.getInBackground(taxistaId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    taxistaObject = object;
                    loadBanks();
                } else {
                    Toast.makeText(CadastroBancoActivity.this.app, CadastroBancoActivity.this.app.getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void fillAccount(JSONArray taxistaAccounts) {
        try {
            // Only the first stored account is shown; getString throws JSONException for any
            // missing key, which stops the filling at that point and leaves the later fields and
            // the spinner as they were.
            JSONObject account = taxistaAccounts.getJSONObject(0);
            accountInput.setText(account.getString("number"));
            accountDigitInput.setText(account.getString("digit"));
            branchInput.setText(account.getString("branch"));
            branchDigitInput.setText(account.getString("branch_digit"));

            if (account.getString("type").equalsIgnoreCase("poupanca")) {
                accountTypeGroup.check(R.id.savings_account);
            } else {
                accountTypeGroup.check(R.id.checking_account);
            }

            // Linear search by bank number: if the stored bank_id matches the third bank in the
            // list (index 2), the spinner is set to position 3. No match leaves the spinner on its
            // prompt.
            Banco selectedBank = null;
            for (Banco b: banks) {
                if (b.getNumber().equals(account.getString("bank_id"))) {
                    selectedBank = b;
                    break;
                }
            }
            if (selectedBank != null) {
                // the spinner's first row is the "no bank selected" prompt
                int pos = banks.indexOf(selectedBank) + 1;
                bankSpinner.setSelection(pos);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * viewLoad holds the form and viewLoading the progress view; this helper and showLoading
     * always toggle the two as a pair.
     */
    private void showContent() {
        findViewById(R.id.viewLoad).setVisibility(View.VISIBLE);
        findViewById(R.id.viewLoading).setVisibility(View.GONE);
    }

    private void showLoading() {
        findViewById(R.id.viewLoad).setVisibility(View.GONE);
        findViewById(R.id.viewLoading).setVisibility(View.VISIBLE);
    }

    @Override
    public int getCurrentNavId() { return 0; }
}
