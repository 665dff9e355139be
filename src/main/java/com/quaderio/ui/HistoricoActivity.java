/*
 * Lets the driver pick a month and year, then lists that month's rides, online or offline, with
 * the month's total. The filter button calls toggleFilter to flip to the list side and then calls
 * loadRaces. loadRaces queries rides from the first of the month up to, but not including, the
 * first of the next month and feeds the shared HistoryAdapter. The back button flips back to the
 * filter. Tapping a row pins that ride locally and then opens its detail screen with the ride id
 * and the offline flag.
 */
package com.quaderio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.MasterActivity;
import com.quaderio.adapters.HistoryAdapter;
import com.quaderio.ui.historic.SingleRaceHistoric;
import com.quaderio.utils.AppConstants;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Monthly ride history. The screen swaps between the month/year filter and the result list;
 * listVisible is true while the list side is showing.
 */
public class HistoricoActivity extends MasterActivity {
	private TextView emptyView;
	private ProgressBar progressBar;
	private ListView racesList;
	private Spinner yearSpinner;
	private Spinner monthSpinner;
	private Button viewButton;
	/**
	 * Assigned in onCreate from getApp(); loadRaces reads it only after a click, when it is
	 * already set.
	 */
	private CustomApplication app;
	private int selectedMonth;
	private boolean listVisible = false;
	private Button backButton;
	private NumberFormat currencyFormat;
	private TextView totalText;
	private CheckBox offlineCheckBox;
	private HistoryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithActivity(R.layout.activity_historico, this);

		setupToolbar();

		racesList = (ListView) findViewById(R.id.listViewHistorico);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		emptyView = (TextView) findViewById(R.id.empty);
		yearSpinner = (Spinner) findViewById(R.id.spinnerYear);
		monthSpinner = (Spinner) findViewById(R.id.spinnerMonth);
		viewButton = (Button) findViewById(R.id.btVisualizar);
		backButton = (Button) findViewById(R.id.btBack);
		totalText = (TextView) findViewById(R.id.valueTotal);
		offlineCheckBox = (CheckBox) findViewById(R.id.checkOfflineRaces);

		// Without the taximeter the offline-rides row, checkbox included, is hidden.
		if (!getApp().getAppHelper().isTaximeterAvailable()) {
			findViewById(R.id.layoutOfflineRaces).setVisibility(View.GONE);
		}

		adapter = new HistoryAdapter(this);

		racesList.setAdapter(adapter);

		backButton.setOnClickListener(backClickListener);
		viewButton.setOnClickListener(filterClickListener);
		currencyFormat = NumberFormat.getCurrencyInstance();
		app = getApp();

		Calendar calendar = Calendar.getInstance();

		selectedMonth = calendar.get(Calendar.MONTH);

		// Spinner positions are used as Calendar months, with 0 as January, both here and in
		// loadRaces.
		monthSpinner.setSelection(selectedMonth);
		// Selects the entry of historico_anos whose text equals the current year.
		yearSpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.historico_anos))
				.indexOf(String.valueOf(calendar.get(Calendar.YEAR))));

		racesList.setOnItemClickListener(itemClickListener);
	}

	private View.OnClickListener filterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// toggleFilter runs first, so the list side and its back button show while the query
			// is pending.
			toggleFilter();

			// Parses the selected year text, so each entry of historico_anos must be an integer.
			int year = Integer.valueOf(yearSpinner.getSelectedItem().toString());

			loadRaces(year, monthSpinner.getSelectedItemPosition());
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			final ParseObject race = (ParseObject) adapter.getItem(position);

			// The ride is pinned to the local datastore before its detail screen opens. The
			// callback starts the screen without checking parseException, so a failed pin still
			// opens it.
			race.pinInBackground(new SaveCallback() {
				@Override
				public void done(ParseException parseException) {
					Intent singleRaceIntent = new Intent(HistoricoActivity.this, SingleRaceHistoric.class);
					singleRaceIntent.putExtra(AppConstants.raceIdValue, race.getObjectId());
					singleRaceIntent.putExtra("isOfflineRace", offlineCheckBox.isChecked());

					startActivity(singleRaceIntent);
				}
			});
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			toggleFilter();

		}
	};

	private void toggleFilter() {
		// Going back hides every list-side view and shows the filter again. Going forward only
		// hides the filter and shows back, leaving the progress bar and list to loadRaces.
		if (listVisible) {
			progressBar.setVisibility(View.GONE);
			racesList.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			totalText.setVisibility(View.GONE);

			((View) monthSpinner.getParent()).setVisibility(View.VISIBLE);

			listVisible = false;
		} else {

			((View) monthSpinner.getParent()).setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);

			listVisible = true;
		}
	}

	private void loadRaces(int year, int month) {
		progressBar.setVisibility(View.VISIBLE);

		// Clears the adapter's running total so that getTotal, read after setItems, covers only
		// the new month.
		adapter.resetTotal();

		if (app.getTaxista() == null) {
			app.loadTaxista();
		}

		Calendar c = Calendar.getInstance();

		// Hours, minutes and seconds are zeroed, but milliseconds keep their current value.
		c.set(year, month, 1, 0, 0, 0);
		Date firstDate = c.getTime();

		// End is 00:00 on the first day of the next month, and the bound is exclusive, so that
		// month's rides are left out.
		c.set(year, month + 1, 1, 0, 0, 0);
		// For December, month 11 + 1 = 12 rolls over to January of year + 1 because the default
		// Calendar is lenient.
		Date endDate = c.getTime();

		ParseQuery<ParseObject> query;

		// The checkbox picks CorridaOffline or Corrida, and the same flag is passed to the adapter
		// and to the detail screen.
		if (offlineCheckBox.isChecked()) {
			query = ParseQuery.getQuery("CorridaOffline");
		} else {
			query = ParseQuery.getQuery("Corrida");
		}

		query.orderByDescending("createdAt");
		query.whereEqualTo("taxista", app.getTaxista());
		query.whereGreaterThanOrEqualTo("createdAt", firstDate);
		query.whereLessThan("createdAt", endDate);

		query.setLimit(5000);

		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> races, ParseException error) {
				// On error the progress bar hides and the error is told; the list is not updated.
				if (error == null) {
					progressBar.setVisibility(View.GONE);
					racesList.setVisibility(View.VISIBLE);

					// With no rides the adapter is cleared and emptyView is attached, so the
					// previous month's rows do not stay on screen.
					if (races.size() > 0) {
						adapter.setItems(races, offlineCheckBox.isChecked());

						totalText.setText("Total do mês: " + currencyFormat.format(adapter.getTotal()));
						totalText.setVisibility(View.VISIBLE);
					} else {
						totalText.setVisibility(View.GONE);
						adapter.clear();
						racesList.setEmptyView(emptyView);
					}
				} else {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getBaseContext(), getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
