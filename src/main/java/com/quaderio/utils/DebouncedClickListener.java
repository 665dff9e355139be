/*
 * Lets subclasses receive onDebouncedClick only for clicks spaced at least intervalMs apart, 1000
 * ms by default.
 */
package com.quaderio.utils;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    protected int intervalMs;

    public DebouncedClickListener(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    public DebouncedClickListener() {
        this(1000);
    }

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        // Ignored clicks don't move lastClickTime: with 1000 ms, taps at elapsed 5000, 5600 and
        // 6100 ms fire at 5000 and 6100 only.
        if (SystemClock.elapsedRealtime() - lastClickTime < intervalMs) return;
        lastClickTime = SystemClock.elapsedRealtime();
        onDebouncedClick(v);
    }

    public abstract void onDebouncedClick(View v);

}
