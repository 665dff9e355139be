/*
 * Screen shown when the driver has no credits. Its one button starts RadarActivity as a fresh
 * task, and the back key is ignored, so the screen cannot be backed out of.
 */
package com.quaderio.ui.creditos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.ui.RadarActivity;

public class SemCreditos extends MasterActivity {

    private Button btnBuyCredits;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.activity_sem_creditos);

        btnBuyCredits = (Button) findViewById(R.id.btBuyCredits);
        btnBuyCredits.setOnClickListener(buyClickListener);

        setupToolbar();
    }

    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(SemCreditos.this, RadarActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the existing task first, so pressing back
            // on the radar cannot return here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    };

    @Override
    public void onBackPressed() {

    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
