/*
 * Shows the signed-in user's transfers in a list, fetched through two chained cloud calls. On each
 * resume it calls requestToken with the current user's id, then passes the returned token and the
 * splitter id read in onCreate to getSplitterTransferences. The result's days, each holding
 * cashoutRequests, are flattened into TransferItem rows for the adapter. If either call fails, a
 * retry panel appears whose button hides it, shows the loading view and restarts the chain from
 * the token request.
 */
package com.quaderio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.adapters.TransferenceAdapter;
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
import java.util.Iterator;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class TransferenciasActivity extends MasterActivity {

	private ListView listView;
	private TransferenceAdapter adapter;
	/**
	 * Read once in onCreate and reused by every load, including retries.
	 */
	private String splitterId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithActivity(R.layout.activity_transferencias, this);

		setupToolbar();

		listView = (ListView) findViewById(R.id.listViewTransferences);
		splitterId = getApp().getSession().getSplitterId();

		AppUtils.logEvent("open_transferences", this);

		adapter = new TransferenceAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		// Runs on every resume, so returning to the screen fetches the list again; onCreate only
		// sets up the empty adapter.
		requestTokenForTransferences();
		super.onResume();
	}

	private void requestTokenForTransferences() {
		String currentUserId = ParseUser.getCurrentUser().getObjectId();
		Security.addProvider(new BouncyCastleProvider());

		HashMap<String, Object> params = new HashMap<>();
		params.put("userId", currentUserId);
		ParseCloud.callFunctionInBackground("requestToken", params, new FunctionCallback() {
			@Override
			public void done(Object object, ParseException e) {
				onTokenResult((String) object, e);
			}

			@Override
			public void done(Object token, Throwable error) {
				onTokenResult((String) token, (ParseException) error);
			}

			// Both done overloads funnel here; a null exception passes the token on to the second
			// call, and anything else shows the retry panel.
			public void onTokenResult(String token, ParseException e) {
				if (e == null) {
					loadTransferences(token, splitterId);
				} else {
					showRetry();
					e.printStackTrace();
				}
			}
		});
	}

	private void loadTransferences(String token, String splitter) {

		HashMap<String, Object> params = new HashMap<>();
		params.put("splitter", splitter);
		params.put("token", token);

		ParseCloud.callFunctionInBackground("getSplitterTransferences", params, new FunctionCallback() {
			@Override
			public void done(Object object, ParseException e) {
				onTransferencesResult((HashMap<String, Object>) object, e);
			}

			@Override
			public void done(Object transferences, Throwable error) {
				onTransferencesResult((HashMap<String, Object>) transferences, (ParseException) error);
			}

			public void onTransferencesResult(HashMap<String, Object> transferences, ParseException e) {
				if (e == null) {
					// Expects the result map to hold a days list; each entry's cashoutRequests
					// list yields one row per request.
					ArrayList<HashMap<String, Object>> days = (ArrayList<HashMap<String, Object>>)transferences.get("days");

					ArrayList<TransferItem> itens = new ArrayList<>();

					if (days.size() > 0) {
						listView.setVisibility(View.VISIBLE);

						for (Iterator<HashMap<String, Object>> it = days.iterator(); it.hasNext(); ) {
							HashMap<String, Object> day = it.next();

							ArrayList<HashMap<String, Object>> cashoutRequests = (ArrayList<HashMap<String, Object>>) day.get("cashoutRequests");

							for (Iterator<HashMap<String, Object>> it2 = cashoutRequests.iterator(); it2.hasNext(); ) {
								HashMap<String, Object> cashoutRequest = it2.next();
								try {

									// Each created value is parsed with this pattern and
									// reformatted as day/month/year; a request whose date fails to
									// parse is logged and left out, while the rest still appear.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
									Date d = sdf.parse(cashoutRequest.get("created").toString());

									TransferItem transferItem = new TransferItem(new SimpleDateFormat("dd/MM/yyyy").format(d), cashoutRequest.get("status").toString(),
											cashoutRequest.get("amount").toString());

									itens.add(transferItem);
								} catch (java.text.ParseException e1) {
									e1.printStackTrace();
								}
							}
						}
						// Replaces the adapter's rows with every parsed request from all days, in
						// the order the server returned them.
						adapter.setItems(itens);
					} else {
						// When "days" is empty, only the empty-state view is shown; the list with the
						// adapter's previous items is hidden.
						listView.setVisibility(View.GONE);
						findViewById(R.id.no_item).setVisibility(View.VISIBLE);
					}

				} else {
					showRetry();
					e.printStackTrace();
				}

				// Reached on success and on failure alike, so the loading view is hidden once the
				// call completes.
				findViewById(R.id.transferenceLoading).setVisibility(View.GONE);
			}
		});
	}

	private void showRetry() {
		final LinearLayout retryLayout = (LinearLayout)findViewById(R.id.retryLayout);
		Button retryButton = (Button)findViewById(R.id.btRetry);

		retryLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.transferenceLoading).setVisibility(View.GONE);

		// The listener is attached again on each failure; a click only restarts the chain, and the
		// panel comes back if that attempt fails too.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retryLayout.setVisibility(View.GONE);
				findViewById(R.id.transferenceLoading).setVisibility(View.VISIBLE);
				requestTokenForTransferences();
			}
		});
	}

	@Override
	public int getCurrentNavId() {
		return 0;
	}
}
