/*
 * Shows a notice screen that can't be left with the back button; its OK button restarts the app on
 * the radar screen in a fresh task.
 */
package com.quaderio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;

public class AvisoCancelamentos extends MasterActivity {

	private TextView titleView;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavBar(R.layout.activity_exceeded_cancelaments);
		this.titleView = (TextView) this.findViewById(R.id.title);
		this.textView = (TextView) this.findViewById(R.id.text);
		this.setupToolbar();
	}

	public void btOk(View v) {
		// NEW_TASK with CLEAR_TASK empties the current task before the radar screen starts, so
		// neither this notice nor any screen under it can be returned to.
		startActivity(new Intent(this, RadarActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		this.finish();
	}

	/**
	 * Left empty so the back button does nothing and OK is the only way out.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public int getCurrentNavId() {
		return 0;
	}
}
