/*
 * Exercises the services that going online on the radar screen starts, against the shared backend.
 * goOnline builds the radar with the after-login extra and waits until the session says the driver
 * is online. started then takes the matching start intent from the application's queue, so the
 * test can build the real service from it. The first test feeds location fixes to LocationService
 * and follows them into the session, a broadcast, the backend, the race tracks and the
 * notification's turn-off action. The second drives the overlay bubble with synthetic touches.
 */
package com.quaderio.services;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.db.dao.TrackDao;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.race.MapRaceActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LocationService, CloseAppReceiver and BubbleService as going online on the radar screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class DriverServicesTest {
    /**
     * The seeded driver's REST path, read with the master key to see what the service uploaded.
     */
    private static final String DRIVER = "classes/Taxista/" + Host.DRIVER_ID;

    @Test
    public void eachFixIsUploadedStoredBroadcastAndTrackedDuringARace() throws Exception {
        CustomApplication app = Host.logInDriver();
        goOnline(app);
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class,
                started(app, LocationService.class)).create().startCommand(0, 1);
        LocationService service = controller.get();

        // A fix with 20 m accuracy is taken: it reaches the session, the latest broadcast and the
        // backend record.
        service.onLocationChanged(fix(-23.5505, -46.6333, 20));
        assertEquals(-23.5505, app.getSession().getLocation().latitude, 1e-9);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Location broadcast = sent.get(sent.size() - 1).getParcelableExtra(AppConstants.locationExtra);
        assertEquals(-46.6333, broadcast.getLongitude(), 1e-9);
        // The upload is asynchronous, so the test waits until the record has localizacao before
        // reading its values.
        Host.await("fix uploaded", () -> Host.master("GET", DRIVER, null).optJSONObject("localizacao") != null);
        JSONObject driver = Host.master("GET", DRIVER, null);
        assertEquals(-23.5505, driver.getJSONObject("localizacao").getDouble("latitude"), 1e-9);
        assertTrue(driver.has("last_update_active"));
        // A 1500 m fix leaves the session latitude at -23.5505, so that fix was dropped.
        service.onLocationChanged(fix(-22.9, -43.2, 1500));
        assertEquals(-23.5505, app.getSession().getLocation().latitude, 1e-9);

        // During a race the race's status picks the track, and a fix of 800 m is too coarse.
        app.getSession().setInRace(true);
        app.getSession().setLastRaceId("corridaW01");
        TrackDao track = AppRoomDatabase.getInstance(app).trackDao();
        service.onLocationChanged(fix(-23.5510, -46.6340, 800));
        service.onLocationChanged(fix(-23.5512, -46.6342, 30));
        // Exactly one track1 point means the 800 m fix added nothing and only the 30 m fix was
        // stored.
        Host.await("track1 point", () -> track.getByTrackId(AppConstants.track1).size() == 1);
        // The service read corridaW01's status into the session; pending leads to track1.
        assertEquals(RideStatuses.PENDING_ID, app.getSession().getRaceStatus());
        app.getSession().setRaceStatus(RideStatuses.IN_PROGRESS_ID);
        service.onLocationChanged(fix(-23.5520, -46.6350, 30));
        // Once the status is in progress, the next 30 m fix goes to track2; the total of 2 is one
        // point per track.
        assertEquals(-23.5520, track.getByTrackId(AppConstants.track2).get(0).latitude, 1e-9);
        assertEquals(2, track.count());

        // The notification's turn-off action reaches CloseAppReceiver.
        Notification.Action turnOff = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(app.getString(R.string.desligar_app), turnOff.title.toString());
        // Drains earlier stops, so the two reads below see only the stops caused by the turn-off
        // action.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        // Sends the action's PendingIntent the way a tap on the notification would.
        turnOff.actionIntent.send();
        Host.await("offline", () -> !app.getSession().isStatusDriver());
        // Going offline also sets the backend record back to busy.
        assertEquals(DriverStatuses.BUSY_ID, Host.master("GET", DRIVER, null).getJSONObject("statusCondutor").getString("objectId"));
        // The stops are checked in order: LocationService first, then BubbleService.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void bubbleShowsWhileOnlineDocksToAnEdgeAndATapReopensTheApp() throws Exception {
        CustomApplication app = Host.logInDriver();
        app.getSession().setBubbleButtonEnabled(true);
        ActivityController<RadarActivity> radar = goOnline(app);
        // With the bubble enabled but no overlay permission, nothing started BubbleService; this
        // call also empties the started-service queue.
        assertNull(started(app, BubbleService.class));
        ShadowSettings.setCanDrawOverlays(true);
        // After permission is granted, pausing and resuming the radar is what starts
        // BubbleService.
        radar.pause().resume();
        BubbleService bubble = Robolectric.buildService(BubbleService.class, started(app, BubbleService.class)).create().startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(bubble.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The overlay is taken as the last view the window manager holds.
        View overlay = views.get(views.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View fab = overlay.findViewById(R.id.fabOverlay);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // Dropped at width - 30, past the middle, the bubble docks right: x becomes width minus
        // the overlay's width.
        touch(fab, 10, 110, width - 30, 300);
        assertEquals(width - overlay.getWidth(), place.x);
        // Dropped at x = 30, it docks to the left edge, x = 0.
        touch(fab, width - 20, 300, 30, 300);
        assertEquals(0, place.x);

        radar.pause().stop();
        // With the radar stopped, a tap without movement starts RadarActivity, and while in a race
        // it starts MapRaceActivity.
        touch(fab, 20, 150, 20, 150);
        assertEquals(RadarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        app.getSession().setInRace(true);
        touch(fab, 20, 150, 20, 150);
        assertEquals(MapRaceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static ActivityController<RadarActivity> goOnline(CustomApplication app) {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class,
                new Intent(app, RadarActivity.class).putExtra(AppConstants.afterLoginAction, true)).setup();
        Host.await("online", () -> app.getSession().isStatusDriver());
        return radar;
    }

    private static Intent started(CustomApplication app, Class<?> service) {
        // Each intent read is removed from the queue, matching or not, so a later call sees only
        // newer starts.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /** The driver's finger: down at one point, moved and lifted at another. */
    private static void touch(View view, float fromX, float fromY, float toX, float toY) {
        // The three events are stamped 0, 10 and 20 ms after a down time of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
