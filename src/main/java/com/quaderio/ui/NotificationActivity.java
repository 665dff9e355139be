/*
 * Shows the "alert" text of a push message and offers a button back to the main screen. onCreate
 * starts Crashlytics through Fabric, sets the layout, wires the button and reads the alert from
 * the launching intent's extras.
 */
package com.quaderio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.MainActivity;
import com.quaderio.MasterActivity;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

public class NotificationActivity extends MasterActivity {

    private TextView messageText;
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting starts before the layout is set.
        Fabric.with(this, new Crashlytics());

        setContentViewWithNavBar(R.layout.parse_push_notification);

        messageText = (TextView) findViewById(R.id.textPush);
        backButton = (Button) findViewById(R.id.btVoltar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationActivity.this, MainActivity.class);

                // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
                // activities above it, this one included, are closed and it is brought to the
                // front.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        });

        Bundle notificationData = getIntent().getExtras();

        // With no extras or no "alert" key, textPush keeps its layout text.
        if (notificationData != null) {
            if (notificationData.containsKey("alert")) {
                String alert = notificationData.getString("alert");

                messageText.setText(alert);
            }
        }


    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
