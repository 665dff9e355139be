/*
 * Splash screen. Unless AppUtils.shouldShowSplash returns false, it shows a full-screen layout and
 * after splashDelay opens RadarActivity for a logged-in session or MainActivity otherwise. When
 * the splash is skipped, MainActivity opens at once.
 */
package com.quaderio.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.MainActivity;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppUtils;

public class SplashActivity extends MasterActivity {
    /**
     * Delay in milliseconds: 3000 ms is three seconds.
     */
    private static int splashDelay = 3000;
    private CustomApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!AppUtils.shouldShowSplash()){
            startActivity(new Intent(this, MainActivity.class));
            // finish and return keep the splash out of the back stack and skip the layout setup.
            finish();
            return;
        }

        application = (CustomApplication) getApplication();
        // Desenha o layout atrás das barras do sistema
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        setContentViewWithNavBar(R.layout.activity_splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A splash left with back (or recreated) during the delay opens nothing.
                if (isDestroyed()) {
                    return;
                }
                Intent intent;
                // Login is checked when the delay ends, not at creation.
                if (getApp().getSession().isLoggedIn()) {
                    intent =  new Intent(SplashActivity.this, RadarActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                }
                startActivity(intent);
                // Finishing here means back from the next screen does not return to the splash.
                finish();
            }
        }, splashDelay);
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }

}
