/*
 * Shows the driver's earnings for the seven days before today as a bar chart with a weekly total,
 * and links to the history and in-app payment screens. onCreate binds the views and hides the
 * pay-in-app card when the session has no splitter id. It then starts loadLastWeekRaces, whose
 * background query passes its results to showEarnings. showEarnings groups ride totals by day,
 * builds seven bars oldest first, styles the chart and swaps the loading view for it. The
 * currencyFormat field is set in onCreate before the query starts, and both the y-axis labels and
 * the total text use it.
 */
package com.quaderio.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.RideStatuses;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GanhosActivity extends MasterActivity {

	private LinearLayout graphContainer;
	private GraphView graph;
	/**
	 * Currency formatter for the default locale, used by the y-axis label formatter and by the
	 * weekly total text.
	 */
	private NumberFormat currencyFormat;
	private CardView payInAppCard;
	private CardView historicCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithActivity(R.layout.activity_ganhos, this);

		AppUtils.logEvent("open_activity", this);

		graph = (GraphView) findViewById(R.id.graph);
		graphContainer = (LinearLayout) findViewById(R.id.graphContainer);
		currencyFormat = NumberFormat.getCurrencyInstance();
		historicCard = (CardView) findViewById(R.id.openHistoric);
		payInAppCard = (CardView) findViewById(R.id.openPayInApp);

		// With no splitter id the card is set to GONE, so it takes no space and its click listener
		// can never fire.
		if (getApp().getSession().getSplitterId() == null) {
			payInAppCard.setVisibility(View.GONE);
		}

		historicCard.setOnClickListener(clickListener);
		payInAppCard.setOnClickListener(clickListener);

		setupToolbar();
		// The chart data arrives asynchronously; graphContainer stays hidden behind graphLoading
		// until showEarnings succeeds.
		loadLastWeekRaces();
	}

	/**
	 * Fetches finished rides of the seven days before today, the days the chart plots. Example: on
	 * the 10th the bounds are the 3rd at 00:00:00 and the 10th at 00:00:00; milliseconds keep
	 * their current value because set() leaves that field alone.
	 */
	private void loadLastWeekRaces() {
		Calendar c = Calendar.getInstance();

		// Stepping back seven days before zeroing the time makes the lower bound midnight of that
		// day rather than the current time of day.
		c.add(Calendar.DAY_OF_MONTH, -7);

		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		Date firstDate = c.getTime();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");

		query.orderByDescending("createdAt");
		query.whereEqualTo("taxista", app.getTaxista());
		query.whereGreaterThanOrEqualTo("createdAt", firstDate);
		// The calendar was already zeroed to midnight, so adding seven days lands on today's
		// midnight; the strict less-than then leaves out rides from today.
		c.add(Calendar.DAY_OF_MONTH, 7);
		query.whereLessThan("createdAt", c.getTime());

		query.whereEqualTo("status", RideStatuses.getFinishedStatus());

		// At most 5000 rides are returned for the week.
		query.setLimit(5000);

		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> races, ParseException error) {
				// On error nothing happens, so the loading view stays on screen and the graph is
				// never shown.
				if (error == null) {
					System.out.println(races.size() + "Encontradas");
					showEarnings(races);
				}
			}
		});

	}

	/**
	 * Sums ride totals per day-of-month key ("dd"). Keys cannot collide inside the seven-day
	 * window, because two dates with the same day number are at least 28 days apart.
	 */
	private void showEarnings(List<ParseObject> races) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd",
				Locale.getDefault());

		HashMap<String, Double> daysValue = new HashMap<String, Double>();
		double lastWeekTotal = 0;

		// Example: rides of 20.0 and 15.5 created on the 8th leave daysValue holding "08" = 35.5,
		// and lastWeekTotal grows by 35.5.
		for (ParseObject object : races) {
			Date createdAt = object.getCreatedAt();
			double total = object.getDouble("total");
			// lastWeekTotal adds every fetched ride, so it covers the seven plotted days.
			lastWeekTotal += total;

			String keyDay = sdf.format(createdAt);

			if (daysValue.containsKey(keyDay)) {

				double oldTotal = daysValue.get(keyDay);
				total += oldTotal;
			}

			daysValue.put(keyDay, total);
		}

		// Each date is one day earlier than the last, from yesterday back to seven days ago. They
		// keep the current time of day rather than midnight, so each bar sits at now minus n days.
		Calendar c = Calendar.getInstance();

		c.add(Calendar.DAY_OF_MONTH, -1);
		Date lastDay = c.getTime();

		c.add(Calendar.DAY_OF_MONTH, -1);
		Date lastDay2 = c.getTime();

		c.add(Calendar.DAY_OF_MONTH, -1);
		Date lastDay3 = c.getTime();

		c.add(Calendar.DAY_OF_MONTH, -1);
		Date lastDay4 = c.getTime();

		c.add(Calendar.DAY_OF_MONTH, -1);
		Date lastDay5 = c.getTime();

		c.add(Calendar.DAY_OF_MONTH, -1);
		Date lastDay6 = c.getTime();

		c.add(Calendar.DAY_OF_MONTH, -1);
		Date lastDay7 = c.getTime();

		// A day with no rides keeps 0 here and still gets a bar.
		double value1 = 0;

		if (daysValue.containsKey(sdf.format(lastDay))) {
			value1 = daysValue.get(sdf.format(lastDay));
		}

		double value2 = 0;

		if (daysValue.containsKey(sdf.format(lastDay2))) {
			value2 = daysValue.get(sdf.format(lastDay2));
		}

		double value3 = 0;

		if (daysValue.containsKey(sdf.format(lastDay3))) {
			value3 = daysValue.get(sdf.format(lastDay3));
		}

		double value4 = 0;

		if (daysValue.containsKey(sdf.format(lastDay4))) {
			value4 = daysValue.get(sdf.format(lastDay4));
		}

		double value5 = 0;

		if (daysValue.containsKey(sdf.format(lastDay5))) {
			value5 = daysValue.get(sdf.format(lastDay5));
		}

		double value6 = 0;

		if (daysValue.containsKey(sdf.format(lastDay6))) {
			value6 = daysValue.get(sdf.format(lastDay6));
		}

		double value7 = 0;

		if (daysValue.containsKey(sdf.format(lastDay7))) {
			value7 = daysValue.get(sdf.format(lastDay7));
		}

		// Points are listed oldest first so their x values rise from lastDay7 to lastDay.
		BarGraphSeries<DataPoint> series = new BarGraphSeries<DataPoint>(
				new DataPoint[] { new DataPoint(lastDay7, value7),
						new DataPoint(lastDay6, value6),
						new DataPoint(lastDay5, value5),
						new DataPoint(lastDay4, value4),
						new DataPoint(lastDay3, value3),
						new DataPoint(lastDay2, value2),
						new DataPoint(lastDay, value1) });

		Paint paint = new Paint();

		paint.setColor(ContextCompat.getColor(this, R.color.primary_color));
		series.setCustomPaint(paint);

		series.setDrawValuesOnTop(true);
		series.setValuesOnTopSize(18.0F);
		series.setValuesOnTopColor(ContextCompat.getColor(this, R.color.white));

		// Any exception while configuring the chart is printed and swallowed. The statements after
		// the failing one are skipped, which can leave the loading view up and the total unset.
		try {
			graph.addSeries(series);
			series.setSpacing(12);

			final SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.getDefault());

			// X values are millisecond timestamps taken from the Date-based DataPoints, so they
			// are turned back into a Date and printed as a short weekday name with "E". Y values
			// are printed as currency.
			graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(this) {

				@Override
				public String formatLabel(double value, boolean isValueX) {
					if (isValueX) {

						Date current = new Date((long) value);

						return dayFormat.format(current);
					}

					return currencyFormat.format(value);
				}

			});

			graph.setBackground(null);
			graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);

			// The manual viewport spans exactly from the oldest bar to the newest. Together with
			// seven horizontal labels this gives one label per day.
			graph.getViewport().setMinX(lastDay7.getTime());
			graph.getViewport().setMaxX(lastDay.getTime());

			graph.getViewport().setScrollable(true);
			// X labels are not rounded, so they fall on the bar dates, while y labels keep human
			// rounding.
			graph.getGridLabelRenderer().setHumanRounding(false, true);
			graph.getGridLabelRenderer().setNumHorizontalLabels(7);
			graph.getGridLabelRenderer().setTextSize(22.0F);
			graph.getViewport().setXAxisBoundsManual(true);
			graph.getGridLabelRenderer().setHorizontalLabelsVisible(true);
			graph.getGridLabelRenderer().setHorizontalLabelsColor(ContextCompat.getColor(this, R.color.white));
			graph.getGridLabelRenderer().setVerticalLabelsColor(ContextCompat.getColor(this, R.color.white));

            findViewById(R.id.graphContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.graphLoading).setVisibility(View.GONE);

            TextView last7Days = (TextView) findViewById(R.id.lastWeekValue);

            last7Days.setText(currencyFormat.format(lastWeekTotal));

        } catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getCurrentNavId() {
		return R.id.btGanhos;
	}

    /**
     * Taps are routed by view id to the history or pay-in-app screen, and each route logs its own
     * event first; any other id does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent elementActivity;

            switch (v.getId()) {
                case R.id.openHistoric:
                    AppUtils.logEvent("open_historic", GanhosActivity.this);

                    elementActivity = new Intent(GanhosActivity.this, HistoricoActivity.class);
                    startActivity(elementActivity);

                    break;
                case R.id.openPayInApp:
                    AppUtils.logEvent("open_pay_in_app", GanhosActivity.this);

                    elementActivity = new Intent(GanhosActivity.this, PayinappActivity.class);
                    startActivity(elementActivity);

                    break;
            }
        }
    };
}
