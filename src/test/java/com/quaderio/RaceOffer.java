package com.quaderio;

import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.quaderio.services.FBPushService;
import com.quaderio.utils.RaceNotifier;
import com.quaderio.utils.RideStatuses;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A race offer from its start: the passenger's waiting race (like the seeded corridaW01, made with
 * the master key) and FCM delivering its push to the app's service. The session is cleared first,
 * since its store outlives each test's application in this JVM.
 */
public final class RaceOffer {

    private RaceOffer() {
    }

    public static String ptr(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /** The logged-in driver on a device up for a while (click debouncing compares with the uptime). */
    public static CustomApplication start() throws Exception {
        ((CustomApplication) RuntimeEnvironment.getApplication()).getSession().clearSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Host.logInDriver();
    }

    /** A waiting race of the seeded passenger; extra is more JSON fields, e.g. ",\"precoDinamico\":1.5". */
    public static String newRace(String extra) throws Exception {
        return Host.master("POST", "classes/Corrida", "{\"status\":" + ptr("StatusCorrida", RideStatuses.PENDING_ID)
                + ",\"passageiro\":" + ptr("Passageiro", "passag0001") + ",\"formaPagamento\":" + ptr("FormaPagamento", "KKmNHsKvow")
                + ",\"origem\":\"Av. Paulista, 1578 - Bela Vista, São Paulo\",\"origemGeoPoint\":{\"__type\":\"GeoPoint\",\"latitude\":-23.561414,\"longitude\":-46.655881}"
                + ",\"destino\":\"Rua Augusta, 2690 - Jardins, São Paulo\",\"coordenadasDestino\":[[-23.565732,-46.668021]]"
                + ",\"precoEstimado\":\"18,50\",\"ACL\":{\"*\":{\"read\":true,\"write\":true}}" + extra + "}").getString("objectId");
    }

    /** FCM delivers the new-race push. RaceNotifier's singleton would still hold an earlier test's application. */
    public static void push(String raceId) {
        ReflectionHelpers.setStaticField(RaceNotifier.class, "instance", null);
        FBPushService service = Robolectric.buildService(FBPushService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("data",
                "{\"action\":\"com.NOVA_CORRIDA\",\"idCorrida\":\"" + raceId + "\"}").build());
    }
}
