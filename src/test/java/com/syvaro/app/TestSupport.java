package com.syvaro.app;

import com.syvaro.app.utils.SecurityCheck;

/** Test-only help: starts tests behind SecurityCheck, whose native library is absent here. */
public final class TestSupport {
    private TestSupport() {}

    private static String iptvStubUrl, subtitleStubUrl;

    /** Starts stubs/iptv_server.py (user demo, password demo) once per test JVM; returns its base URL. */
    public static synchronized String iptvStubUrl() {
        if (iptvStubUrl == null) iptvStubUrl = startStub("stubs/iptv_server.py");
        return iptvStubUrl;
    }

    /** Starts stubs/subtitle_server.py once per test JVM and points the app's subtitle search at it. */
    public static synchronized void useSubtitleStub() {
        if (subtitleStubUrl == null) subtitleStubUrl = startStub("stubs/subtitle_server.py");
        System.setProperty("syvaro.subtitle.api", subtitleStubUrl);
    }

    private static String startStub(String script) {
        try {
            Process stub = new ProcessBuilder("python3", script, "--port", "0").start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            String line = new java.io.BufferedReader(new java.io.InputStreamReader(stub.getInputStream())).readLine();
            return line.substring(line.indexOf("http"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void passSecurityCheck() {
        try {
            java.lang.reflect.Field verified = SecurityCheck.class.getDeclaredField("isSecurityVerified");
            verified.setAccessible(true);
            verified.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
