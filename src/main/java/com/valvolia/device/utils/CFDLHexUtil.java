package com.valvolia.device.utils;

/**
 * Hex text of a byte array for the log lines: two lowercase digits per byte, spaced if asked.
 */
public class CFDLHexUtil {

    private CFDLHexUtil() {
    }

    /**
     * Returns null for null or empty input, so {0x0A, 0xFF} gives "0a ff" or "0aff".
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null || data.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
            if (addSpace) {
                sb.append(' ');
            }
        }
        return sb.toString().trim();
    }
}
