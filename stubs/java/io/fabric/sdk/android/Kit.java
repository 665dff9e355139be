// Stand-in for Fabric's io.fabric.sdk.android.Kit (the Fabric SDK is not served): the type
// Fabric.with takes; it has no members here.
package io.fabric.sdk.android;

public abstract class Kit {
}
