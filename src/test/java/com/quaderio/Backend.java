package com.quaderio;

import java.io.File;
import java.io.IOException;

/**
 * Starts the backend from stubs/ once per test JVM, on a freshly seeded database, and stops it when
 * the JVM ends. A system property marks it started, since Robolectric loads this class once per sandbox.
 */
public final class Backend {
    private static final String STARTED = "backend.started";

    private Backend() {
    }

    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        run("stubs/start.sh", "--reset");
        System.setProperty(STARTED, "true");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stubs/stop.sh")));
    }

    private static void run(String... command) {
        try {
            Process process = new ProcessBuilder(command).directory(new File(System.getProperty("basedir", ".")))
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + " failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
