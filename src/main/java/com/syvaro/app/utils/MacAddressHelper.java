/*
 * Produces a stable MAC-style string for the device by hashing its Android ID with MD5. The first
 * six digest bytes become colon-separated hex pairs, so the same ID gives the same address. Any
 * exception returns a fixed address.
 */
package com.syvaro.app.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class MacAddressHelper {

    /**
     * Generates a deterministic MAC-style address based on the Android ID.
     */
    public static String getMacAddress(Context context) {
        return getAndroidIdBasedMac(context);
    }

    private static String getAndroidIdBasedMac(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()) {
                androidId = "fyro_player_default_id";
            }
            
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(androidId.getBytes());
            
            StringBuilder mac = new StringBuilder();
            // Create a MAC address from the first 6 bytes of the MD5 hash
            for (int i = 0; i < 6; i++) {
                if (i > 0) mac.append(":");
                // & 0xFF turns the signed byte into 0–255, so byte -1 prints as FF.
                mac.append(String.format("%02X", digest[i] & 0xFF));
            }
            return mac.toString();
        } catch (Exception e) {
            return "02:00:00:00:00:00"; 
        }
    }
}
