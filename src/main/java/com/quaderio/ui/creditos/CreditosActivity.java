/*
 * Shows the driver's credit balance. onCreate binds the views, wires a button that opens the
 * site_credits address when that setting is in use, then calls tintNavButtons. tintNavButtons
 * fetches the balance in the background and fills the views when the result arrives. The fetched
 * count is also written into the session through setRetryCount. The back key does nothing on this
 * screen.
 */
package com.quaderio.ui.creditos;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;

public class CreditosActivity extends MasterActivity {

    private ProgressBar progressBar;
    private TextView numberCredits, textCredits;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithActivity(R.layout.activity_recarga, this);

        progressBar =  (ProgressBar) findViewById(R.id.progressBar);
        numberCredits = (TextView) findViewById(R.id.numberCredits);
        textCredits = (TextView) findViewById(R.id.textCredits);

        Button btnVapt = (Button) findViewById(R.id.btnVapt);
        //to be only visible if text is different from nothing
        if(!getString(R.string.site_credits).equalsIgnoreCase("nothing")) {
            btnVapt.setVisibility(View.VISIBLE);

            btnVapt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW hands the site_credits string to whichever installed app handles
                    // that kind of address.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.site_credits)));
                    startActivity(intent);
                }
            });
        }

        setupToolbar();
        // Must run after the views above are found, because its callback writes into them.
        tintNavButtons();
    }

    private void tintNavButtons() {
        // Fetches in the background only the credits field of the driver record whose id the
        // session holds.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.taxistaLabel);
        query.selectKeys(Arrays.asList(AppConstants.credits));
        query.getInBackground(app.getSession().getDriverId(), new GetCallback<ParseObject>() {
            public void done(ParseObject driver, ParseException e) {
                // The spinner is hidden on success and on failure alike.
                progressBar.setVisibility(View.GONE);
                if (e == null) {
                    getApp().getSession().setRetryCount(driver.getInt(AppConstants.credits));
                    // A missing credits value counts as 0. Example: 3 credits shows "3" with the
                    // low_credits text in red, 0 shows without_credits in red, and 5 or more
                    // leaves textCredits as the layout has it.
                    int numCredits = driver.getNumber(AppConstants.credits) != null ? driver.getNumber(AppConstants.credits).intValue() : 0;
                    numberCredits.setText(String.valueOf(numCredits));

                    if(numCredits == 0) {
                        textCredits.setText(R.string.without_credits);
                        textCredits.setVisibility(View.VISIBLE);
                        textCredits.setTextColor(Color.RED);
                    }
                    else if(numCredits < 5) {
                        textCredits.setText(getString(R.string.low_credits));
                        textCredits.setTextColor(Color.RED);
                        textCredits.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Only connection failures raise an alert; any other error leaves the count
                    // view unfilled and shows nothing.
                    if (e.getCode() == ParseException.CONNECTION_FAILED){
                        AppUtils.showAlert(CreditosActivity.this, getString(R.string.title_problem_with_internet), getString(R.string.problem_with_internet), "Ok");
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public int getCurrentNavId() {
        return R.id.btRecharge;
    }
}
