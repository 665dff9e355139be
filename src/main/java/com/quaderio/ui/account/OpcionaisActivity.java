/*
 * Shows and edits the driver's vehicle options, stored on the driver's Taxista Parse object:
 * payment machines, vouchers, and either a disposable cap flag or wheelchair and pets flags.
 * onResume fetches that object once by the session's driver id, and applyOptionsToViews copies its
 * fields into the check boxes. The update button toggles edit mode, which enables the boxes;
 * leaving edit mode runs saveOptions, which writes the boxes back to the same object and saves it
 * in the background. AppUtils.useExtendedVehicleOptions decides which option group is shown, and
 * both onCreate and saveOptions follow it.
 */
package com.quaderio.ui.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;

import org.json.JSONArray;

public class OpcionaisActivity extends MasterActivity {

    private ProgressBar progressBar;
    private Button updateButton;

    private CheckBox wheelchairVehicleCheckBox;
    private CheckBox petsCheckBox;
    private ImageButton helpPetsButton;

    private CheckBox capCheckBox;
    private ImageButton helpCapButton;

    private CheckBox debitMachineCheckBox;
    private ImageButton helpDebitMachineButton;

    private CheckBox creditMachineCheckBox;
    private ImageButton helpCreditMachineButton;

    private CheckBox vouchersCheckBox;
    private ImageButton helpVouchersButton;

    /**
     * Fetched driver record; null until loadOptions succeeds, which onResume and saveOptions both
     * test for.
     */
    private ParseObject taxistaObject;
    private boolean editing = false;

    /**
     * Flags to write into the vehicle options list on the next save; filled by saveOptions and
     * emptied in its save callback.
     */
    private ArrayList<String> selectedOptions = new ArrayList<>();
    /**
     * Flags passed to removeAll on the next save; emptied together with selectedOptions.
     */
    private ArrayList<String> unselectedOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.opcionais_activity);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        updateButton = (Button) findViewById(R.id.btUpdateInfo);

        wheelchairVehicleCheckBox = (CheckBox) findViewById(R.id.checkVeiculoCadeirantes);
        petsCheckBox = (CheckBox) findViewById(R.id.checkboxPets);
        helpPetsButton = (ImageButton) findViewById(R.id.helpPets);

        capCheckBox = (CheckBox) findViewById(R.id.checkBoxCap);
        helpCapButton = (ImageButton) findViewById(R.id.helpCap);

        debitMachineCheckBox = (CheckBox) findViewById(R.id.checkMaquinaDebito);
        helpDebitMachineButton = (ImageButton) findViewById(R.id.helpMaquinaDebito);

        creditMachineCheckBox = (CheckBox) findViewById(R.id.checkMaquinaCredito);
        helpCreditMachineButton = (ImageButton) findViewById(R.id.helpMaquinaCredito);

        vouchersCheckBox = (CheckBox) findViewById(R.id.checkBoxVouchers);
        helpVouchersButton = (ImageButton) findViewById(R.id.helpVouchers);

        helpCapButton.setOnClickListener(helpClickListener);
        helpDebitMachineButton.setOnClickListener(helpClickListener);
        helpCreditMachineButton.setOnClickListener(helpClickListener);
        helpVouchersButton.setOnClickListener(helpClickListener);
        helpPetsButton.setOnClickListener(helpClickListener);

        setupToolbar();

        // Disabled all checkboxes until information is loaded and editing starts, also when the
        // screen is recreated
        if (!editing) {
            // editing is false on every new instance, so the boxes always start disabled here.
            capCheckBox.setEnabled(false);
            creditMachineCheckBox.setEnabled(false);
            debitMachineCheckBox.setEnabled(false);
            vouchersCheckBox.setEnabled(false);
            petsCheckBox.setEnabled(false);
            wheelchairVehicleCheckBox.setEnabled(false);
        }

        // Hides the parent view of each unused box, so the whole container holding it disappears,
        // not just the box.
        if (!AppUtils.useExtendedVehicleOptions()) {
            ((View) wheelchairVehicleCheckBox.getParent()).setVisibility(View.GONE);
            ((View) petsCheckBox.getParent()).setVisibility(View.GONE);
        } else {
            ((View) capCheckBox.getParent()).setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(editClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only once per instance; returning to the screen keeps the fetched object and any
        // unsaved box states.
        if (taxistaObject == null) {
            loadOptions();
        }
    }

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editing) {
                // Must run before editing is set to false, because saveOptions does nothing unless
                // editing is true.
                saveOptions();
                updateButton.setText(getString(R.string.bt_editar));
                editing = false;
                setCheckBoxesEnabled();

            } else {
                updateButton.setText(getString(R.string.bt_salvar));
                editing = true;
                setCheckBoxesEnabled();
            }
        }
    };

    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fallback message for any button id the switch does not list.
            String message = "Informação";
            switch (v.getId()) {
                case R.id.helpCap:
                    message = getString(R.string.help_touca);
                    break;
                case R.id.helpMaquinaCredito:
                    message = getString(R.string.help_maquina_credito);
                    break;
                case R.id.helpMaquinaDebito:
                    message = getString(R.string.help_maquina_debito);
                    break;
                case R.id.helpPets:
                    message = getString(R.string.help_pets);
                    break;
                case R.id.helpVouchers:
                    message = getString(R.string.help_vouchers);
                    break;
            }

            AppUtils.showAlert(OpcionaisActivity.this, "Ajuda", message, "Entendi");
        }
    };

    /**
     * Writes the box states onto taxistaObject and saves it in the background. Only the shown
     * option group is collected: with extended options, wheelchair and pets go to selectedOptions
     * or unselectedOptions; otherwise the cap flag does. The selected list is put as the vehicle
     * options field, the unselected flags go to removeAll on the same key, and the debit, credit
     * and voucher booleans are put directly. Nothing happens when not editing or before the object
     * has loaded.
     */
    private void saveOptions() {
        if (editing) {
            if (taxistaObject != null) {

                // Indeterminate dialog shown until the save callback runs.
                final ProgressDialog progressDialog = ProgressDialog.show(this, "Aguarde", "Salvando informações", true);

                if(AppUtils.useExtendedVehicleOptions()) {
                    if(wheelchairVehicleCheckBox.isChecked()) {
                        selectedOptions.add(AppConstants.wheelchairAdapted);
                    } else {
                        unselectedOptions.add(AppConstants.wheelchairAdapted);
                    }

                    if(petsCheckBox.isChecked()) {
                        selectedOptions.add(AppConstants.petsAccepted);
                    } else {
                        unselectedOptions.add(AppConstants.petsAccepted);
                    }
                } else {
                    if (capCheckBox.isChecked()) {
                        selectedOptions.add(AppConstants.disposableCapFlag);
                    } else {
                        unselectedOptions.add(AppConstants.disposableCapFlag);
                    }
                }

                taxistaObject.put(AppConstants.vehicleOptions, selectedOptions);
                taxistaObject.removeAll(AppConstants.vehicleOptions, unselectedOptions);
                taxistaObject.put(AppConstants.debitMachine, debitMachineCheckBox.isChecked());
                taxistaObject.put(AppConstants.creditMachine, creditMachineCheckBox.isChecked());
                taxistaObject.put(AppConstants.vouchers, vouchersCheckBox.isChecked());

                taxistaObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        progressDialog.dismiss();
                        // Cleared whether or not the save worked, so the next save starts from
                        // empty lists.
                        selectedOptions.clear();
                        unselectedOptions.clear();

                        if (e != null) {
                            Toast.makeText(OpcionaisActivity.this, "Ops, ocorreu algum problema ao tentar salvar as informações", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(OpcionaisActivity.this, "Informações atualizadas com sucesso!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Applies the current editing flag to all six boxes, including those in the hidden option
     * group.
     */
    private void setCheckBoxesEnabled() {
        capCheckBox.setEnabled(editing);
        debitMachineCheckBox.setEnabled(editing);
        creditMachineCheckBox.setEnabled(editing);
        vouchersCheckBox.setEnabled(editing);
        petsCheckBox.setEnabled(editing);
        wheelchairVehicleCheckBox.setEnabled(editing);
    }

    /**
     * Fetches the driver's Taxista object by the session's driver id. On success it stores the
     * object, fills the boxes and hides the progress bar. On a connection failure an alert is
     * shown unless the activity is finishing. The progress bar stays visible whenever the fetch
     * does not succeed.
     */
    public void loadOptions() {
        progressBar.setVisibility(View.VISIBLE);
        String idUsuario = getApp().getSession().getDriverId();
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Taxista");
        query.include(AppConstants.disposableCap);
        query.include(AppConstants.debitMachine);
        query.include(AppConstants.creditMachine);
        query.include(AppConstants.vehicleOptions);
        query.getInBackground(idUsuario, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {
                    taxistaObject = object;
                    applyOptionsToViews();

                    progressBar.setVisibility(View.GONE);

                } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                    if (!isFinishing()) {
                        AppUtils.showAlert(OpcionaisActivity.this, getString(R.string.title_problem_with_internet),
                                getString(R.string.problem_with_internet), "Ok");
                    }
                }
            }
        });
    }

    /**
     * Sets the three boolean boxes from the object's fields, then checks a vehicle-option box when
     * its flag text appears anywhere in the JSON text of the list; for example, a list holding the
     * pets flag checks petsCheckBox. The flag checks only ever set boxes to checked, never clear
     * them.
     */
    private void applyOptionsToViews() {
        debitMachineCheckBox.setChecked(taxistaObject.getBoolean(AppConstants.debitMachine));
        creditMachineCheckBox.setChecked(taxistaObject.getBoolean(AppConstants.creditMachine));
        vouchersCheckBox.setChecked(taxistaObject.getBoolean(AppConstants.vouchers));

        // Skips the flag checks when the field is absent or getJSONArray gives null.
        if (taxistaObject.has(AppConstants.vehicleOptions) && taxistaObject.getJSONArray(AppConstants.vehicleOptions) != null) {
            JSONArray vehicleOptions = taxistaObject.getJSONArray(AppConstants.vehicleOptions);

            if (vehicleOptions.toString().contains(AppConstants.wheelchairAdapted)) {
                wheelchairVehicleCheckBox.setChecked(true);
            }

            if (vehicleOptions.toString().contains(AppConstants.disposableCapFlag)) {
                capCheckBox.setChecked(true);
            }

            if (vehicleOptions.toString().contains(AppConstants.petsAccepted)) {
                petsCheckBox.setChecked(true);
            }
        }
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
