/*
 * Shows the fares that apply to the session's city. When a city id is set, onCreate fetches that
 * "Cidade" record with its price settings. If there is no city, no settings, or an error,
 * loadDefaultPrices shows the "ConfiguracoesPreco" record marked as default instead. showPrices
 * picks which rows are visible from the taximeter, fixed-fare and second-flag settings and fills
 * them as Brazilian currency.
 */
package com.quaderio.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TarifasActivity extends MasterActivity{

	private TextView priceBase, priceBase2, priceMinimum, priceMinimum2, priceKm1, priceKm2, bandeira2Text, priceMinutes1, priceMinutes2;
	private boolean taximeterEnabled;
	private boolean flatRateEnabled;
	private NumberFormat currencyFormat;
	private ProgressBar progressBar;
	private TextView bandeira1Text;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tarifas_activity);

		// Formats fares in Brazilian reais, for example 12.5 becomes "R$ 12,50".
		currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		setupToolbar();

		priceBase = (TextView) findViewById(R.id.priceBase);
		priceBase2 = (TextView) findViewById(R.id.priceBase2);
		priceKm1 = (TextView) findViewById(R.id.priceKm1);
		priceKm2 = (TextView) findViewById(R.id.priceKm2);
		priceMinimum = (TextView) findViewById(R.id.priceMinimum);
		priceMinimum2 = (TextView) findViewById(R.id.priceMinimum2);
		priceMinutes1 = findViewById(R.id.priceMinutes1);
		priceMinutes2 = findViewById(R.id.priceMinutes2);

		if(app.getSession().getCityId() != null){
			ParseQuery<ParseObject> cityQuery = ParseQuery.getQuery("Cidade");
			// Include brings the price settings object back filled in within the same request, so
			// showPrices can read it without another fetch.
			cityQuery.include(AppConstants.priceSettings);

			cityQuery.getInBackground(app.getSession().getCityId(), new GetCallback<ParseObject>(){
				@Override
				public void done(ParseObject object, ParseException e){
					// The bar is hidden here and hidden again by loadDefaultPrices if the code
					// falls back to it.
					progressBar.setVisibility(View.GONE);

					if(e == null && object != null){
						ParseObject priceObject = object.getParseObject(AppConstants.priceSettings);

						if(priceObject != null){
							showPrices(priceObject);
						}else{
							loadDefaultPrices();
						}
					}else{
						loadDefaultPrices();
					}
				}
			});
		}else{
			loadDefaultPrices();
		}
	}

	@Override
	public int getCurrentNavId(){
		return 0;
	}

	public void loadDefaultPrices(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ConfiguracoesPreco");
		// The first record with padrao set to true is used; if none is found, only the progress
		// bar is hidden and no prices are filled in.
		query.whereEqualTo("padrao", true);
		query.getFirstInBackground(new GetCallback<ParseObject>(){
			@Override
			public void done(ParseObject object, ParseException e){
				progressBar.setVisibility(View.GONE);

				if(e == null && object != null){
					showPrices(object);
				}
			}
		});
	}

	private void showPrices(ParseObject object){
		taximeterEnabled = object.getBoolean(AppConstants.taximeterActive);
		flatRateEnabled = object.getBoolean(AppConstants.fixedFare);

		// With the taximeter off, only the manual price view is made visible and none of the fare
		// rows are filled.
		if(taximeterEnabled){
			// Fixed fare shows the minimum fare as the base price and hides the per-km and minimum
			// rows.
			if(flatRateEnabled){
				priceBase.setText(currencyFormat.format(object.getNumber(AppConstants.minimumFare).doubleValue()));

				if(object.getBoolean(AppConstants.enableFlags)){
					priceBase2.setText(currencyFormat.format(object.getNumber(AppConstants.minimumFare2).doubleValue()));
				}

				((View)priceKm1.getParent()).setVisibility(View.GONE);
				((View)priceMinimum.getParent()).setVisibility(View.GONE);
			}else{
				if(object.has(AppConstants.flagMinutes)){
					JSONObject minutesObj = object.getJSONObject(AppConstants.flagMinutes);

					try{
						// The switch is accepted as "1" or "true" in any case; a missing key
						// throws JSONException, which is caught, leaving the minute rows as laid
						// out.
						if(minutesObj.getString("minutos_ativado").equalsIgnoreCase("1") || minutesObj.getString("minutos_ativado").equalsIgnoreCase("true")){
							priceMinutes1.setText(currencyFormat.format(Double.parseDouble(minutesObj.getString("minutos_bandeira_1"))));
							((View)priceMinutes1.getParent()).setVisibility(View.VISIBLE);

							if(object.getBoolean(AppConstants.enableFlags)){
								priceMinutes2.setText(currencyFormat.format(Double.parseDouble(minutesObj.getString("minutos_bandeira_2"))));
								((View)priceMinutes2.getParent()).setVisibility(View.VISIBLE);
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				// In taximeter mode the base row shows the flag fee, not the minimum fare used in
				// fixed-fare mode.
				priceBase.setText(currencyFormat.format(object.getNumber(AppConstants.flagFee).doubleValue()));
				priceMinimum.setText(currencyFormat.format(object.getNumber(AppConstants.minimumFare).doubleValue()));
				priceKm1.setText(currencyFormat.format(object.getNumber(AppConstants.flag1).doubleValue()));

				if(object.getBoolean(AppConstants.enableFlags)){
					priceBase2.setText(currencyFormat.format(object.getNumber(AppConstants.flagFee2).doubleValue()));
					priceMinimum2.setText(currencyFormat.format(object.getNumber(AppConstants.minimumFare2).doubleValue()));
					priceKm2.setText(currencyFormat.format(object.getNumber(AppConstants.flag2).doubleValue()));
				}
			}

			bandeira2Text = (TextView) findViewById(R.id.textBandeira2);

			if(object.getBoolean(AppConstants.enableFlags)){
				// Both times go into the first flag's label format, and the second time alone goes
				// into the second flag's label.
				int f1 = object.getNumber(AppConstants.flag1Time).intValue();
				int f2 = object.getNumber(AppConstants.flag2Time).intValue();

				bandeira1Text = (TextView) findViewById(R.id.textBandeira1);
				bandeira1Text.setText(getString(R.string.bandeira1_replace, String.valueOf(f1), String.valueOf(f2)));

				bandeira2Text.setText(getString(R.string.bandeira2_replace, String.valueOf(f2)));
			}else{
				((View)bandeira2Text.getParent()).setVisibility(View.GONE);
				((View)priceBase2.getParent()).setVisibility(View.GONE);
				((View)priceKm2.getParent()).setVisibility(View.GONE);
				((View)priceMinimum2.getParent()).setVisibility(View.GONE);
			}

			findViewById(R.id.viewTaximeterActive).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.viewManualPrice).setVisibility(View.VISIBLE);
		}
	}
}
