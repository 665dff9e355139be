/*
 * Covers an offered race from push delivery to screen. RaceOffer creates the race on the backend
 * and hands an FCM message to the app's service, or the test builds a OneSignal result for the
 * app's receiver. The app then starts the offer screen or, while in a race, broadcasts the offer
 * instead. started and shown poll on the main looper because the app acts only after its backend
 * calls. shown reads the session's race-push log entry for the race. Each test begins with a
 * cleared session and a freshly logged-in driver.
 */
package com.quaderio.services;

import android.content.Intent;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.parse.ParseQuery;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.RaceOffer;
import com.quaderio.data.LogRacePush;
import com.quaderio.ui.AceitarActivity;
import com.quaderio.ui.NotificationActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.RaceNotifier;
import com.quaderio.utils.RideStatuses;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaceOfferPushTest {

    private static Intent started(CustomApplication app) {
        // Peeking waits without consuming; the return then takes the intent off the queue.
        Host.await("a screen started", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Whether the race-push log marks the race as shown, once it holds the race. */
    private static boolean shown(CustomApplication app, String raceId) throws Exception {
        // Waits for an entry keyed by the race id, then parses its val JSON for exibiuCorrida.
        Host.await("race push logged", () -> app.getSession().getAllRacePushes().stream().anyMatch(l -> l.key.equals(raceId)));
        LogRacePush log = app.getSession().getAllRacePushes().stream().filter(l -> l.key.equals(raceId)).findFirst().get();
        return new JSONObject(log.val).getBoolean("exibiuCorrida");
    }

    @Test
    public void fcmOfferOpensTheOfferScreenOrGoesToTheRaceScreenWhileInARace() throws Exception {
        CustomApplication app = RaceOffer.start();
        // A race created already accepted is logged but not shown, does not put the driver into
        // accepting, and starts no screen.
        String taken = RaceOffer.newRace(",\"status\":" + RaceOffer.ptr("StatusCorrida", RideStatuses.ACCEPTED_ID));
        RaceOffer.push(taken);
        assertFalse(shown(app, taken));
        assertFalse(app.getSession().isAcceptingRace());
        assertNull(shadowOf(app).getNextStartedActivity());

        String raceId = RaceOffer.newRace("");
        RaceOffer.push(raceId);
        Intent offer = started(app);
        assertEquals(AceitarActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(raceId, offer.getStringExtra(AppConstants.currentRaceId));
        // The offered race was also pinned in the local datastore under its id.
        assertEquals(raceId, ParseQuery.getQuery(AppConstants.raceClassName).fromLocalDatastore().get(raceId).getObjectId());
        assertTrue(shown(app, raceId));

        // In a race whose passenger reset it, the next offer goes to the open race screen.
        app.getSession().setAcceptingRace(false);
        app.getSession().setInRace(true);
        // The earlier race's id is mapped to the canceled-by-client status in the session
        // settings.
        app.getSession().putSetting(raceId, RideStatuses.CANCELED_BY_CLIENT_ID);
        String next = RaceOffer.newRace("");
        RaceOffer.push(next);
        // No screen is started here; a hasNewProgramedRace broadcast carries the new race id
        // instead.
        Host.await("offer broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppConstants.hasNewProgramedRace.equals(i.getAction())
                        && next.equals(i.getStringExtra(AppConstants.currentRaceId))));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The session's last race stays the earlier race, not the new offer.
        assertEquals(raceId, app.getSession().getLastRaceId());
    }

    @Test
    public void oneSignalOfferTakesTheSamePathAndATapShowsTheMessage() throws Exception {
        CustomApplication app = RaceOffer.start();
        String raceId = RaceOffer.newRace("");
        // Cleared as RaceOffer.push does, so the notifier is not tied to an earlier test's
        // application.
        ReflectionHelpers.setStaticField(RaceNotifier.class, "instance", null);
        BroadcastReceiverOneSignal service = Robolectric.buildService(BroadcastReceiverOneSignal.class).create().get();
        OSNotificationReceivedResult received = new OSNotificationReceivedResult();
        received.payload = new OSNotificationPayload();
        received.payload.additionalData = new JSONObject().put(AppConstants.raceIdValue, raceId);
        // The race id in additionalData alone is enough to reach the same offer screen as the FCM
        // path.
        assertFalse(service.onNotificationProcessing(received));
        Intent offer = started(app);
        assertEquals(AceitarActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(raceId, offer.getStringExtra(AppConstants.currentRaceId));

        OSNotificationOpenResult tap = new OSNotificationOpenResult();
        tap.action = new OSNotificationAction();
        tap.action.type = OSNotificationAction.ActionType.Opened;
        tap.notification = new OSNotification();
        tap.notification.payload = new OSNotificationPayload();
        tap.notification.payload.body = "Corrida nova";
        tap.notification.payload.additionalData = new JSONObject().put(AppConstants.message, "Bônus em dobro hoje");
        // A tap of type Opened starts a screen; NotificationActivity built from that intent shows
        // the additionalData message rather than the payload body.
        new NotificationOpenedHandler(app).notificationOpened(tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        assertEquals("Bônus em dobro hoje", ((TextView) screen.findViewById(R.id.textPush)).getText().toString());
    }
}
