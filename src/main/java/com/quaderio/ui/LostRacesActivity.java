/*
 * Lists rides from the local datastore whose status is the lost status, newest first. onCreate
 * sets the layout, binds the views and runs loadLostRaces. The callback hides the progress bar and
 * either builds a LostRacesAdapter from the results or shows the empty view.
 */
package com.quaderio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.adapters.LostRacesAdapter;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.RideStatuses;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class LostRacesActivity extends MasterActivity {
    private ListView racesList;
    private ProgressBar progressBar;
    private LostRacesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lostraces_activity);

        racesList = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        setupToolbar();

        loadLostRaces();
    }

    private void loadLostRaces() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
        // Only objects pinned locally are searched, not the server.
        query.fromLocalDatastore();
        query.whereEqualTo(AppConstants.status, RideStatuses.getLostStatus());
        query.orderByDescending("createdAt");

        // Raw FindCallback; both done overloads give the same outcomes for a list, an empty list
        // and a failure.
        query.findInBackground(new FindCallback() {
            @Override
            public void done(List races, ParseException error) {
                // On error the progress bar hides and the empty view shows.
                if (error == null) {
                    progressBar.setVisibility(View.GONE);
                    if (races.size()!=0) {
                        // A new adapter is built on each load rather than updating an existing
                        // one.
                        adapter= new LostRacesAdapter(getBaseContext(), races);
                        racesList.setAdapter(adapter);
                    }else {
                        racesList.setEmptyView(findViewById(R.id.empty));
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    racesList.setEmptyView(findViewById(R.id.empty));
                }
            }

            // Invoked through the generic callback; only checks that a result list exists
            @Override
            public void done(Object result, Throwable error) {
                List races = (List) result;
                if (races != null) {
                    progressBar.setVisibility(View.GONE);
                    if (races.size()!=0) {
                        adapter= new LostRacesAdapter(getBaseContext(), races);
                        racesList.setAdapter(adapter);
                    }else {
                        racesList.setEmptyView(findViewById(R.id.empty));
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    racesList.setEmptyView(findViewById(R.id.empty));
                }
            }
        });


    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
