// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the Fabric SDK is not served): with() starts
// nothing and sends nothing anywhere; it only writes the kits to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        Log.d("Fabric", "with " + Arrays.toString(kits));
        return INSTANCE;
    }
}
