/*
 * Guards the app at runtime and signs outgoing backend requests. enforceSecurity runs a native
 * check, then package-name, signing-certificate and clone/hook checks, and ends the process
 * through silentKill on the first failure; a volatile flag skips all checks once they have passed.
 * Stored byte arrays are XORed with a shared key by decode and decodeBytes, which also supply the
 * backend URLs. getHandshakeInterceptor adds an HMAC-SHA256 signature, a timestamp and a nonce to
 * backend requests, keyed by getApiSecret, which prefers the native library's secret over the
 * locally decoded one.
 */
package com.syvaro.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Security module with native JNI verification.
 *
 * Sensitive strings are stored XOR-obfuscated and decoded at runtime.
 * Native methods handle secret storage and package/signature verification.
 */
public class SecurityCheck {

    // JNI native methods — implemented in libmpv_helper.so
    private static native String getNativeSecret();
    /**
     * Called first by enforceSecurity; a false result or any thrown error, including an unloaded
     * library, leads to silentKill.
     */
    public static native boolean verifySecurityNative(Context context);

    static {
        try {
            // A load failure is swallowed so class initialisation still succeeds; later native
            // calls then throw, which getApiSecret answers with its local fallback and
            // enforceSecurity answers by killing the process.
            System.loadLibrary("mpv_helper");
        } catch (Throwable ignored) {
            // Fallback handled in getApiSecret (XOR decode)
        }
    }

    // --- Obfuscation Key ---
    private static final byte[] xorKey = {};

    // --- Encrypted String Placeholders ---
    private static final byte[] SEC_KEY = {};
    /**
     * Each of these arrays is decoded by XOR with xorKey before use.
     */
    private static final byte[] PKG = {};
    /**
     * SIG_REL and SIG_DEB are compared byte for byte against SHA-256 digests of signing
     * certificates, so after decoding each must be exactly 32 bytes to ever match.
     */
    private static final byte[] SIG_REL = {};
    private static final byte[] SIG_DEB = {};
    private static final byte[] U_BASE = {};
    private static final byte[] U_STATUS = {};
    private static final byte[] U_PORTAL = {};
    private static final byte[] U_VERIFY = {};
    private static final byte[] U_WEB = {};

    /**
     * Volatile so a pass recorded on one thread is seen by others; it is only ever set to true, so
     * checks repeat on every call until the first full pass.
     */
    private static volatile boolean isSecurityVerified = false;

    static {
        try {
            System.loadLibrary("mpv_helper");
        } catch (Throwable ignored) {}
    }

    /**
     * Runtime decoder to extract strings only when needed.
     * First tries to fetch the secret from the native library.
     * Fallback: XOR decode if native call fails.
     */
    public static String getApiSecret() {
        try {
            // Catching Throwable also covers the link error thrown when the native library is not
            // loaded.
            String nativeSec = getNativeSecret();
            if (nativeSec != null && !nativeSec.isEmpty()) return nativeSec;
        } catch (Throwable ignored) {}
        // Also reached when the native call returns null or an empty string.
        return decode(SEC_KEY);
    }

    /**
     * Keys the MAC with the UTF-8 bytes of secret, runs it over the UTF-8 bytes of data and builds
     * a string from each digest byte; any failure, such as null input or an empty key that
     * SecretKeySpec rejects, returns an empty string.
     */
    public static String computeHmacSha256(String data, String secret) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(keySpec);
            byte[] hash = mac.doFinal(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            
            // Two characters per byte, so a 32-byte SHA-256 digest sizes the builder at 64.
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 becomes 255 instead
                // of a negative number.
                sb.append(String.format("", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Each call returns a new stateless interceptor; the secret is fetched again for every signed
     * request.
     */
    public static okhttp3.Interceptor getHandshakeInterceptor() {
        return new okhttp3.Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws java.io.IOException {
                okhttp3.Request originalRequest = chain.request();
                String url = originalRequest.url().toString();
                
                // Only intercept our backend calls
                if (!url.startsWith(getBaseUrl()) && !url.contains("backend.example")) {
                    // Requests to any other host pass through unchanged and unsigned.
                    return chain.proceed(originalRequest);
                }
                
                // Upper-cased so the signed method text is the same whatever case the request
                // used.
                String method = originalRequest.method().toUpperCase();
                String path = originalRequest.url().encodedPath();
                
                // If path ends with slash, it's the root index
                String endpoint = path.substring(path.lastIndexOf('/') + 1);
                // Only the last path segment is signed: "/api/v1/login" gives "login", while
                // "/api/" gives an empty segment that becomes "index.php".
                if (endpoint.isEmpty()) {
                    endpoint = "index.php";
                }
                
                // Unix time in whole seconds.
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                // A random UUID without hyphens has 32 hex characters; the first 16 form the
                // nonce.
                String nonce = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                
                // Canonical message: method, endpoint, timestamp and nonce, one per line
                String message = method + "\n" + endpoint + "\n" + timestamp + "\n" + nonce;
                String signature = computeHmacSha256(message, getApiSecret());
                
                // header() replaces any existing header of the same name rather than adding a
                // second one.
                okhttp3.Request newRequest = originalRequest.newBuilder()
                        .header("X-Signature", signature)
                        .header("X-Timestamp", timestamp)
                        .header("X-Nonce", nonce)
                        .build();
                        
                return chain.proceed(newRequest);
            }
        };
    }

    /**
     * The key is cycled with i % xorKey.length: with a 4-byte key, input byte 5 is XORed with key
     * byte 1; the result is read as UTF-8.
     */
    private static String decode(byte[] b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) (b[i] ^ xorKey[i % xorKey.length]);
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * Same XOR as decode but keeps raw bytes, since digests are compared as bytes, not text.
     */
    private static byte[] decodeBytes(byte[] b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) (b[i] ^ xorKey[i % xorKey.length]);
        }
        return out;
    }

    public static String getBaseUrl() { return decode(U_BASE); }
    public static String getAppStatusUrl() { return decode(U_STATUS); }
    /**
     * A null device is treated as an empty string, so the result is just the decoded base.
     */
    public static String getPortalUrl(String device) { return decode(U_PORTAL) + (device==null?"":device) + ""; }
    public static String getVerifyPurchaseUrl() { return decode(U_VERIFY); }
    public static String getWebBaseUrl() { return decode(U_WEB); }

    /**
     * Returns true (invalid) for a null context, a package-name mismatch or any thrown error.
     */
    public static boolean isPackageInvalid(Context context) {
        if (context == null) return true;
        try {
            String expected = decode(PKG);
            String actual = context.getPackageName();
            if (!expected.equals(actual)) return true;

            Context appCtx = context.getApplicationContext();
            // The application context must report the same name as well; a null application
            // context skips this second check.
            if (appCtx != null && !expected.equals(appCtx.getPackageName())) return true;
            return false;
        } catch (Throwable t) { return true; }
    }

    public static boolean isSignatureInvalid(Context context) {
        if (context == null) return true;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            android.content.pm.Signature[] signatures = null;

            // From API 28 the SigningInfo API is used: multiple signers give the current APK
            // signers, a single signer gives its whole rotation history, so any certificate in
            // that lineage can match.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info != null && info.signingInfo != null) {
                    if (info.signingInfo.hasMultipleSigners()) signatures = info.signingInfo.getApkContentsSigners();
                    else signatures = info.signingInfo.getSigningCertificateHistory();
                }
            } else {
                android.content.pm.PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info != null) signatures = info.signatures;
            }

            // No readable certificate counts as invalid.
            if (signatures == null || signatures.length == 0) return true;

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] expectedRel = decodeBytes(SIG_REL);
            byte[] expectedDeb = decodeBytes(SIG_DEB);

            for (android.content.pm.Signature sig : signatures) {
                // digest() resets the MessageDigest after each call, so one instance serves every
                // certificate.
                byte[] hash = md.digest(sig.toByteArray());
                // A single matching certificate, release or debug, is enough to pass.
                if (Arrays.equals(hash, expectedRel) || Arrays.equals(hash, expectedDeb)) return false;
            }
        } catch (Throwable ignored) {}
        // Reached when no certificate matched or when any step threw.
        return true;
    }

    /**
     * Runs on an Activity so silentKill can finish its task stack; does nothing for null or after
     * one full pass.
     */
    public static void enforceSecurity(Activity activity) {
        if (activity == null) return;
        if (isSecurityVerified) return;
        // 1. Native verification
        try {
            // The native check runs first; failing or throwing ends the process before any Java
            // check runs.
            if (!verifySecurityNative(activity)) { silentKill(activity); return; }
        } catch (Throwable t) { silentKill(activity); return;}

        // 2. Java checks
        if (isPackageInvalid(activity) || isSignatureInvalid(activity) || isAppCloned(activity)) {
            silentKill(activity);
        } else {
            isSecurityVerified = true;
        }
    }

    /**
     * Each step is guarded on its own so a failing finishAffinity or killProcess still lets the
     * later steps run, with System.exit as the last one.
     */
    public static void silentKill(Activity activity) {
        try { if (activity != null) activity.finishAffinity(); } catch (Throwable ignored) {}
        try { android.os.Process.killProcess(android.os.Process.myPid()); } catch (Throwable ignored) {}
        System.exit(0);
    }

    /**
     * Tiers run in order and the first hit returns true; an exception outside the per-tier
     * handlers returns false.
     */
    public static boolean isAppCloned(Context context) {
        try {
            // Tier 1: Known cloner packages
            String[] clonePkgs = {
                "com.parallel.space", "com.parallel.space.arm64", "com.parallel.space.arm32",
                "com.ludashi.dualspace", "com.ludashi.dualspace.premium",
                "com.excelliance.multiaccount", "com.excelliance.multiaccount.arm64",
                "com.doubleopen", "com.cloneapp.parallelspace.dualspace",
                "com.vphonegaga.titan", "",
                "com.multiple.parallel.dual", "com.dual.parallel.multi.accounts",
                "com.applisto.copyapp", "com.polestar.super.clone",
                "com.clone.android.dual.space", ""
            };
            
            PackageManager pm = context.getPackageManager();
            for (String pkg : clonePkgs) {
                try {
                    // Throws NameNotFoundException when the package is absent; returning normally
                    // means it is installed.
                    pm.getPackageInfo(pkg, 0);
                    return true; // Cloner found!
                } catch (PackageManager.NameNotFoundException ignored) {}
            }

            // Tier 2: Virtual Space User Id check (Parallel space etc. run in secondary user)
            try {
                android.os.UserHandle uh = android.os.Process.myUserHandle();
                // The primary user's handle prints with "{0}"; any other user id is flagged.
                if (uh.toString().contains("UserHandle{") && !uh.toString().contains("{0}")) {
                    return true;
                }
            } catch(Exception ignored) {}

            // Tier 3: Filesystem check
            String internal = context.getFilesDir().getPath();
            // Plain substring tests on the files path: "/data/user/10/..." matches "/10/", and
            // "dual" or "clone" match anywhere in the path.
            if (internal.contains("/999/") || internal.contains("/10/") || internal.contains("/parallel/") || 
                internal.contains("virtual") || internal.contains("dual") || internal.contains("clone") || 
                internal.contains("app_cloner")) {
                return true;
            }

            // The files dir must contain the package name
            if (!internal.contains(context.getPackageName())) return true;

            // Tier 4: Multi-user UID verification
            String[] packages = pm.getPackagesForUid(android.os.Process.myUid());
            // More than one package sharing this process's UID is flagged.
            if (packages != null && packages.length > 1) return true;

            // Tier 5: /proc/self/maps hook scanner
            java.io.BufferedReader reader = null;
            try {
                // Each line of the process's own memory map is scanned for the listed library and
                // package names.
                reader = new java.io.BufferedReader(new java.io.FileReader("/proc/self/maps"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("io.va.exposed") || line.contains("libva-") || 
                        line.contains("com.ludashi.dualspace") || line.contains("libsandhook.so") ||
                        line.contains("libwhale.so") || line.contains("frida-agent") ||
                        line.contains("libsubstrate.so")) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (reader != null) {
                    // Closed in finally so an early return true from the loop still releases the
                    // file.
                    try { reader.close(); } catch (Exception ignored) {}
                }
            }

            return false;
        } catch (Exception e) {
            // Errors count as not cloned, so this tier fails open where the package and signature
            // checks fail closed.
            return false;
        }
    }
}
