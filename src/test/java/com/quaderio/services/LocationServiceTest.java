package com.quaderio.services;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.db.AppRoomDatabase;
import com.quaderio.db.dao.TrackDao;
import com.quaderio.ui.RadarActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static final String DRIVER = "classes/Taxista/" + Host.DRIVER_ID;

    @Test
    public void eachFixIsUploadedStoredBroadcastAndTrackedDuringARace() throws Exception {
        CustomApplication app = Host.logInDriver();
        ServiceController<LocationService> controller = goOnline(app);
        LocationService service = controller.get();

        service.onLocationChanged(fix(-23.5505, -46.6333, 20));
        assertEquals(-23.5505, app.getSession().getLocation().latitude, 1e-9);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Location broadcast = sent.get(sent.size() - 1).getParcelableExtra(AppConstants.locationExtra);
        assertEquals(-46.6333, broadcast.getLongitude(), 1e-9);
        Host.await("fix uploaded", () -> Host.master("GET", DRIVER, null).optJSONObject("localizacao") != null);
        JSONObject driver = Host.master("GET", DRIVER, null);
        assertEquals(-23.5505, driver.getJSONObject("localizacao").getDouble("latitude"), 1e-9);
        assertTrue(driver.has("last_update_active"));

        service.onLocationChanged(fix(-22.9, -43.2, 1500));
        assertEquals(-23.5505, app.getSession().getLocation().latitude, 1e-9);

        // During a race: the race's status picks the track; a fix of 800 m is too coarse now.
        app.getSession().setMeetingRequest(true);
        app.getSession().setMainSetting("corridaW01");
        TrackDao track = AppRoomDatabase.getInstance(app).trackDao();
        service.onLocationChanged(fix(-23.5510, -46.6340, 800));
        service.onLocationChanged(fix(-23.5512, -46.6342, 30));
        Host.await("track1 point", () -> track.getByTrackId(AppConstants.track1).size() == 1);
        assertEquals(RideStatuses.RIDE_ID_A, app.getSession().getDriverSetting());
        app.getSession().setDriverSetting(RideStatuses.RIDE_ID_I);
        service.onLocationChanged(fix(-23.5520, -46.6350, 30));
        assertEquals(-23.5520, track.getByTrackId(AppConstants.track2).get(0).latitude, 1e-9);
        assertEquals(2, track.count());
        controller.destroy();
    }

    @Test
    public void notificationTurnOffActionTakesTheDriverOfflineAndClosesTheApp() throws Exception {
        CustomApplication app = Host.logInDriver();
        ServiceController<LocationService> controller = goOnline(app);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        Notification.Action turnOff = notification.actions[0];
        assertEquals(app.getString(R.string.desligar_app), turnOff.title.toString());

        turnOff.actionIntent.send();
        Host.await("offline", () -> !Host.master("GET", DRIVER, null).optBoolean("livre", true));
        assertEquals(DriverStatuses.STATUS_ID_B, Host.master("GET", DRIVER, null).getJSONObject("statusCondutor").getString("objectId"));
        Host.await("session offline", () -> !app.getSession().isStatusDriver());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
    }

    /** Goes online on the radar screen and runs the LocationService it starts. */
    private static ServiceController<LocationService> goOnline(CustomApplication app) {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Robolectric.buildActivity(RadarActivity.class, new Intent(app, RadarActivity.class)
                .putExtra(AppConstants.afterLoginAction, true)).setup();
        Host.await("online", () -> app.getSession().isStatusDriver());
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!LocationService.class.getName().equals(started.getComponent().getClassName()));
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }
}
