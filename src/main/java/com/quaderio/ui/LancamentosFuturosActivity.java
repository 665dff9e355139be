/*
 * Shows the splitter's upcoming payouts as a list of date and amount pairs. onCreate reads the
 * splitter id from the session and calls requestTokenForReleases, which calls the requestToken
 * cloud function. The returned token goes to loadReleases, which calls getSplitterFutureRelease
 * and fills ReleaseAdapter. A failure at either step shows the retry layout, and its button hides
 * that layout and restarts from the token request.
 */
package com.quaderio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.adapters.ReleaseAdapter;
import com.quaderio.utils.AppUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class LancamentosFuturosActivity extends MasterActivity {

	private Spinner spinner;
	private ReleaseAdapter adapter;
	private LinearLayout loadingLayout;

	private ListView releaseList;

	private String splitterId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithActivity(R.layout.activity_lancamentos_futuros, this);

		setupToolbar();

		releaseList = (ListView) findViewById(R.id.listViewFutureRelease);

		splitterId = getApp().getSession().getSplitterId();

		AppUtils.logEvent("open_future_release", this);

		loadingLayout = (LinearLayout) findViewById(R.id.releaseLoading);

		adapter = new ReleaseAdapter(this);

		releaseList.setAdapter(adapter);

		requestTokenForReleases();
	}

	private void requestTokenForReleases() {
		String userId = ParseUser.getCurrentUser().getObjectId();

		// Security.addProvider returns -1 and changes nothing when a provider with the same name
		// is already installed, so retries do not stack providers.
		Security.addProvider(new BouncyCastleProvider());

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("userId", userId);

		// Both done overloads lead to handleToken, which loads the releases on success and shows
		// retry on error.
		ParseCloud.callFunctionInBackground("requestToken", params, new FunctionCallback() {
			@Override
			public void done(Object response, ParseException e) {
				handleToken((String) response, e);
			}

			@Override
			public void done(Object response, Throwable error) {
				handleToken((String) response, (ParseException) error);
			}

			public void handleToken(String token, ParseException e) {
				if (e == null) {
					loadReleases(token, splitterId);
				} else {
					showRetry();

					e.printStackTrace();
				}
			}
		});
	}

	private void loadReleases(String token, String splitterId) {
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("splitter", splitterId);
		params.put("token", token);

		ParseCloud.callFunctionInBackground("getSplitterFutureRelease", params, new FunctionCallback() {
			@Override
			public void done(Object response, ParseException e) {
				handleReleases((HashMap) response, e);
			}

			@Override
			public void done(Object response, Throwable e) {
				handleReleases((HashMap) response, (ParseException) e);
			}

			public void handleReleases(HashMap response, ParseException e) {
				if (e == null) {
					loadingLayout.setVisibility(View.GONE);

					// A response without a "days" key hides the loading layout and shows nothing
					// else.
					if (response.containsKey("days")) {

						ArrayList<HashMap> listDays = (ArrayList<HashMap>) response.get("days");

						ArrayList<StringPair> releases = new ArrayList<StringPair>();

						if (listDays.size() > 0) {
							releaseList.setVisibility(View.VISIBLE);

							for (HashMap day : listDays) {

								try {
									// Each day entry must have "day" and "amount". A day string in
									// yyyy-MM-dd'T'hh:mm:ss form is shown as dd/MM/yyyy, and text
									// that fails to parse is shown as received.
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss").parse(day.get("day").toString());
									SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

									releases.add(new StringPair(sdf.format(date), day.get("amount").toString()));
								} catch (java.text.ParseException e1) {
									releases.add(new StringPair(day.get("day").toString(), day.get("amount").toString()));

									e1.printStackTrace();
								}
							}

							adapter.setReleases(releases);
						} else {
							// An empty days list shows the no_item view and leaves the adapter
							// unchanged.
							findViewById(R.id.no_item).setVisibility(View.VISIBLE);
						}

					}
				} else {
					showRetry();

					e.printStackTrace();
				}
			}
		});
	}

	private void showRetry() {
		final LinearLayout retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
		final Button button = (Button) findViewById(R.id.btRetry);

		retryLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);

		// A new listener is set on every showRetry call, replacing the one set before.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);

				requestTokenForReleases();
			}
		});
	}

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
