package com.quaderio;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.firebase.FirebaseApp;

import org.robolectric.Shadows;

import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Robolectric's application for the tests (found by its name): plays the device's part before the
 * app's own onCreate runs. It starts the backend, grants what a device grants at install, gives the
 * package a signature, and resets Parse's static state from the previous test in this JVM.
 */
public class TestCustomApplication extends CustomApplication {

    @Override
    public void onCreate() {
        Backend.start();
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        try (InputStream cert = getClass().getResourceAsStream("/signing-cert.der")) {
            PackageInfo info = Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
            info.signatures = new Signature[]{new Signature(cert.readAllBytes())};
            Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            // A device starts each run in a new process: drop the app's own singletons of the previous test.
            com.quaderio.data.Database.database = null;
            deleteFile("db_" + getPackageName());
            com.quaderio.db.AppRoomDatabase.clearInstance();
            java.lang.reflect.Field config = com.quaderio.utils.AppConfig.class.getDeclaredField("instance");
            config.setAccessible(true);
            config.set(null, null);
            java.lang.reflect.Field started = CustomApplication.class.getDeclaredField("startedActivities");
            started.setAccessible(true);
            started.set(null, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Firebase's init provider runs before the application on a device; Robolectric creates no providers.
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
