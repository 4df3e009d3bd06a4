/*
 * Shares one set of local servers among all tests in a JVM. start runs the script once, caches the
 * ports file the script writes, and the port getters read from that cache, starting the servers on
 * their first use.
 */
package com.zaltero;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Starts the local voice and profile servers of stubs/servers.sh once per test run, and stops them
 * when the run ends if this run started them.
 */
public final class LocalServers {

    /**
     * Null until the first start completes; start being synchronized means it is loaded only once.
     */
    private static Properties ports;

    private LocalServers() {
    }

    public static synchronized Properties start() throws Exception {
        if (ports == null) {
            // Checked before running start, because a ports file that exists already means another
            // run owns the servers and this run must not stop them.
            boolean running = new File("target/servers/ports.properties").exists();
            run("start");
            if (!running)
                Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stop")));
            ports = new Properties();
            try (FileInputStream in = new FileInputStream("target/servers/ports.properties")) {
                ports.load(in);
            }
        }
        return ports;
    }

    public static String profilePort() throws Exception {
        return start().getProperty("profile.port");
    }

    public static String murmurPort() throws Exception {
        return start().getProperty("murmur.port");
    }

    private static void run(String command) {
        try {
            // inheritIO sends the script's output to the test log; a non-zero exit throws, and the
            // catch wraps that once more.
            Process p = new ProcessBuilder("bash", "stubs/servers.sh", command).inheritIO().start();
            if (p.waitFor() != 0)
                throw new IllegalStateException("stubs/servers.sh " + command + " failed");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
