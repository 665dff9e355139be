/*
 * Collects the driver's reason for cancelling a race, either as typed text or as a chosen radio
 * option, then goes back to the radar. The reason is written to the race's driverCancelReason
 * field. The race is a pointer built in the "Corrida" class from the intent's id, so the save
 * sends only the fields put here. The back key is ignored. The toolbar home action returns to the
 * radar without saving any reason.
 */
package com.quaderio.ui.race;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.AppConstants;
import com.parse.ParseObject;

public class CancelouActivity extends MasterActivity {

    private Button btEnviar;
    private RadioGroup outrasOpcoes;
    private EditText editJustificativa;
    private ParseObject race;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.activity_cancelou_corrida);

        String raceID = getIntent().getStringExtra(AppConstants.raceIdValue);
        race = ParseObject.createWithoutData("Corrida", raceID);

        outrasOpcoes = (RadioGroup) findViewById(R.id.radioGroupcancelou);
        btEnviar = (Button) findViewById(R.id.btEnviar);
        editJustificativa = (EditText) findViewById(R.id.editJustificativa);
        btEnviar.setOnClickListener(sendClickListener);

        setupToolbar();
    }

    private void returnToRadar() {
        // The app-level cancel handler runs before the radar starts, on both the send path and the
        // home path.
        getApp().onRaceCancelled();

        Intent it = new Intent(this, RadarActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            returnToRadar();

        }
        return true;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton) findViewById(outrasOpcoes.getCheckedRadioButtonId());

            // Typed text wins over any radio choice. With text typed and a preset option also
            // checked, only the typed text is saved.
            if (!editJustificativa.getText().toString().matches("")) {
                race.put(AppConstants.driverCancelReason, editJustificativa.getText().toString());
                // The save is not awaited, so the radar opens at once and a failed save is not
                // reported.
                race.saveInBackground();
                returnToRadar();
            } else if (rb != null) {
                // Typed text was already handled above, so reaching other_reason here means the
                // field is empty and the toast always shows.
                if (rb.getId() == R.id.other_reason) {
                    if (editJustificativa.getText().toString().matches("")) {
                        Toast.makeText(getBaseContext(), "Preencha a justificativa", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A preset option stores its visible label as the reason.
                    race.put(AppConstants.driverCancelReason, rb.getText().toString());
                    race.saveInBackground();
                    returnToRadar();
                }
            } else {
                Toast.makeText(getBaseContext(), "Selecione uma opção", Toast.LENGTH_SHORT).show();
            }
        }
    };

}
