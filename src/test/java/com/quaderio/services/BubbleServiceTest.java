package com.quaderio.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.race.MapRaceActivity;
import com.quaderio.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BubbleServiceTest {

    @Test
    public void bubbleShowsWhileOnlineDocksToAnEdgeAndATapReopensTheApp() throws Exception {
        CustomApplication app = Host.logInDriver();
        app.getSession().setBubbleButtonEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class,
                new Intent(app, RadarActivity.class).putExtra(AppConstants.afterLoginAction, true)).setup();
        Host.await("online", () -> app.getSession().isStatusDriver());
        assertNull(started(app));

        ShadowSettings.setCanDrawOverlays(true);
        radar.pause().resume();
        Intent start = started(app);
        BubbleService bubble = Robolectric.buildService(BubbleService.class, start).create().startCommand(0, 1).get();
        WindowManager windows = (WindowManager) bubble.getSystemService(Context.WINDOW_SERVICE);
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().get(0);
        shadowOf(Looper.getMainLooper()).idle();
        View fab = overlay.findViewById(R.id.fabOverlay);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int width = app.getResources().getDisplayMetrics().widthPixels;

        touch(fab, 10, 110, width - 30, 300);
        assertEquals(width - overlay.getWidth(), place.x);
        touch(fab, width - 20, 300, 30, 300);
        assertEquals(0, place.x);

        radar.pause().stop();
        touch(fab, 20, 150, 20, 150);
        assertEquals(RadarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        app.getSession().setMeetingRequest(true);
        touch(fab, 20, 150, 20, 150);
        assertEquals(MapRaceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent started(CustomApplication app) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (BubbleService.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The driver's finger: down at one point, moved and lifted at another. */
    private static void touch(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
