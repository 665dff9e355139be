/*
 * Base screen for the app's bottom-navigation activities: each subclass reports the nav button it
 * owns through getCurrentNavId, and this class uses that id both to highlight the matching button
 * and to ignore taps on it. onCreate requests an action bar, hides it and keeps the shared
 * CustomApplication, while setupToolbar shows the bar again with a back arrow. On each resume with
 * a logged-in Parse user the application is notified, and it is initialized if it is not yet. A
 * subclass must call one of the setContentView helpers with a layout holding all four nav buttons,
 * because the highlighting looks each of them up by id.
 */
package com.quaderio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mobapps.driver.flow.R;
import com.quaderio.ui.GanhosActivity;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.account.ContaActivity;
import com.quaderio.ui.creditos.CreditosActivity;
import com.quaderio.utils.AppUtils;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public abstract class MasterActivity extends AppCompatActivity {

	private static String TAG = "MasterActivity";

	protected CustomApplication app;

	private boolean isNavigating = false;

	/**
	 * Returns the nav button id this screen stands for; a value matching none of the four ids
	 * leaves every button untinted and lets every nav tap navigate.
	 */
	public abstract int getCurrentNavId();

	/**
	 * Passing the activity also makes the credits button container visible when the session has
	 * the billing flag; setContentViewWithNavBar passes null and skips that step.
	 */
	public void setContentViewWithActivity(int layoutId, Activity activity) {
		setContentView(layoutId);

		highlightCurrentNavButton(activity);
	}

	public void setContentViewWithNavBar(int layoutId) {
		setContentView(layoutId);

		highlightCurrentNavButton(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate so the window feature is set before any content is added
		// to the window.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		app = (CustomApplication) getApplication();
		// Hidden by default; screens that want the bar call setupToolbar to show it again.
		getSupportActionBar().hide();
		AppUtils.logEvent("open_activity", this);
	}

	public void setupToolbar() {
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
	}

	/**
	 * Click handler for the nav bar: a tap on the current screen's own button leaves intent null
	 * and does nothing, as does any other view id.
	 */
	public void actionMenu(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.btHome:
			if (getCurrentNavId() != R.id.btHome) {
				AppUtils.logEvent("nav_bar_open_radar", this);
				intent = new Intent(this, RadarActivity.class);
			}
			break;
		case R.id.btGanhos:
			if (getCurrentNavId() != R.id.btGanhos) {
				AppUtils.logEvent("nav_bar_open_ganhos", this);
				intent = new Intent(this, GanhosActivity.class);
			}
			break;
		case R.id.btRecharge:
			if (getCurrentNavId() != R.id.btRecharge) {
				AppUtils.logEvent("nav_bar_open_creditos", this);
				intent = new Intent(this, CreditosActivity.class);
			}
			break;
		case R.id.btConta:
			if (getCurrentNavId() != R.id.btConta) {
				AppUtils.logEvent("nav_bar_open_conta", this);
				intent = new Intent(this, ContaActivity.class);
			}
			break;
		}

		if (intent != null) {
			// REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
			// stacking a new copy, so repeated tab switches reuse activities.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			isNavigating = true;
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a logged-in user neither the resume notice nor initialization runs; a later
		// resume skips initialize once the application reports itself initialized.
		if (ParseUser.getCurrentUser() != null) {
			app.onActivityResumed();
			if (!app.isInitialized()) {
				app.initialize(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");

		super.onDestroy();
	}

	public CustomApplication getApp() {
		return app;
	}

	/**
	 * Resets all four nav icons to white before the current one is recolored; the findViewById
	 * results are used without a null check, so each id must exist in the layout.
	 */
	private void tintNavButtons() {
		List<Button> menuItem = new ArrayList<>();
		menuItem.add((Button) findViewById(R.id.btHome));
		menuItem.add((Button) findViewById(R.id.btGanhos));
		menuItem.add((Button) findViewById(R.id.btRecharge));
		menuItem.add((Button) findViewById(R.id.btConta));

		for (Button btn : menuItem) {
			for (Drawable drawable : btn.getCompoundDrawables()) {
				if (drawable != null)
					drawable.setColorFilter(ContextCompat.getColor(getBaseContext(),
							R.color.white), PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Example: when getCurrentNavId returns R.id.btGanhos, all icons first turn white, then only
	 * the Ganhos button's text and icons take nav_bar_enabled.
	 */
	public void highlightCurrentNavButton(Activity activity) {
		if (activity != null)
			if(app.getSession().hasBillingSystemFlag()) {
				View viewBtCreditos = activity.findViewById(R.id.viewBtCreditos);
				if (viewBtCreditos != null) viewBtCreditos.setVisibility(View.VISIBLE);
			}

		Button button = null;

		switch (getCurrentNavId()) {
		case R.id.btHome:
			button = (Button) findViewById(R.id.btHome);
			break;
		case R.id.btGanhos:
			button = (Button) findViewById(R.id.btGanhos);
			break;
		case R.id.btRecharge:
			button = (Button) findViewById(R.id.btRecharge);
			break;
		case R.id.btConta:
			button = (Button) findViewById(R.id.btConta);
			break;
		}
		if (button != null) {
			tintNavButtons();
			button.setTextColor(ContextCompat.getColor(getBaseContext(),
					R.color.nav_bar_enabled));
			for (Drawable drawable : button.getCompoundDrawables()) {
				if (drawable != null)
					drawable.setColorFilter(ContextCompat.getColor(
									getBaseContext(), R.color.nav_bar_enabled),
							PorterDuff.Mode.SRC_IN);
			}
		}
	}
}
