// Small replacement for TrueTime's com.instacart.library.truetime.TrueTime (not served): an NTP
// clock that hands the request on to commons-net's NTPUDPClient. The host comes from the system
// property "truetime.host" (default 127.0.0.1) and the timeout in ms from "truetime.timeout"
// (default 30000, as TrueTime's). Until initialize() succeeds, isInitialized() is false and now()
// throws IllegalStateException, as in TrueTime.
package com.instacart.library.truetime;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

public class TrueTime {

    private static final TrueTime INSTANCE = new TrueTime();

    // NTP time and device uptime at the moment of the last answer; 0 until one arrives.
    private static long cachedNtpTime;
    private static long cachedDeviceUptime;

    public static TrueTime build() {
        return INSTANCE;
    }

    public static synchronized boolean isInitialized() {
        return cachedNtpTime != 0;
    }

    public static synchronized Date now() {
        if (!isInitialized()) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(cachedNtpTime + SystemClock.elapsedRealtime() - cachedDeviceUptime);
    }

    public void initialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofMillis(Integer.getInteger("truetime.timeout", 30000)));
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(System.getProperty("truetime.host", "127.0.0.1")));
            info.computeDetails();
            if (info.getOffset() == null) {
                throw new IOException("NTP answer without a usable offset");
            }
            synchronized (TrueTime.class) {
                cachedNtpTime = System.currentTimeMillis() + info.getOffset();
                cachedDeviceUptime = SystemClock.elapsedRealtime();
            }
        } finally {
            client.close();
        }
    }
}
