package com.syvaro.app;

import com.syvaro.app.utils.SecurityCheck;

/** Test-only help: starts tests behind SecurityCheck, whose native library is absent here. */
public final class TestSupport {
    private TestSupport() {}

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
