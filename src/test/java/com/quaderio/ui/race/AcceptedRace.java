package com.quaderio.ui.race;

import android.content.ComponentName;

import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.services.LocationService;
import com.quaderio.utils.DriverStatuses;
import com.quaderio.utils.RideStatuses;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The state a driver's accept leaves (AceitarActivity): a race of the seeded passenger with the
 * accepted status, this driver, an ACL for both and its chat object; the driver "in race"; the
 * session holding the race, its status, its chat id and its destination.
 */
final class AcceptedRace {
    private static final String ACL = "{\"userDrvAt1\":{\"read\":true,\"write\":true},\"userPass01\":{\"read\":true,\"write\":true}}";

    /** The running LocationService, to which a test gives location fixes. */
    static LocationService location;

    private AcceptedRace() {
    }

    static String ptr(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    static String start(CustomApplication app) throws Exception {
        System.setProperty("truetime.timeout", "50");
        String chatId = Host.master("POST", "classes/ChatCorrida", "{\"ACL\":" + ACL + "}").getString("objectId");
        String raceId = Host.master("POST", "classes/Corrida", "{\"status\":" + ptr("StatusCorrida", RideStatuses.ACCEPTED_ID)
                + ",\"passageiro\":" + ptr("Passageiro", "passag0001") + ",\"taxista\":" + ptr("Taxista", Host.DRIVER_ID)
                + ",\"formaPagamento\":" + ptr("FormaPagamento", "KKmNHsKvow") + ",\"chat\":" + ptr("ChatCorrida", chatId)
                + ",\"origem\":\"Av. Paulista, 1578\",\"origemGeoPoint\":{\"__type\":\"GeoPoint\",\"latitude\":-23.561414,\"longitude\":-46.655881}"
                + ",\"coordenadasDestino\":[[-23.565732,-46.668021]],\"ACL\":" + ACL + "}").getString("objectId");
        Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"livre\":false,\"statusCondutor\":"
                + ptr("StatusCondutor", DriverStatuses.IN_RACE_ID) + "}");
        app.getSession().setLastRaceId(raceId);
        app.getSession().setInRace(true);
        app.getSession().putSetting(raceId, RideStatuses.ACCEPTED_ID);
        app.getSession().setChatId(raceId, chatId);
        app.getSession().setRaceDestination(raceId, "Rua Augusta, 2690");
        // The host's part: binding LocationService (MapRaceActivity) hands over the running service's binder.
        location = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), location.onBind(null));
        return raceId;
    }

    static org.json.JSONObject row(String className, String id) {
        return Host.master("GET", "classes/" + className + "/" + id, null);
    }
}
