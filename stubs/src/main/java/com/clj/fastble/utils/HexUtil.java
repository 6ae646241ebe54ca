/*
 * Small replacement for the BLE library in com.clj.fastble, written from this app's callers, since
 * no package registry serves it.
 */
package com.clj.fastble.utils;

/**
 * Bytes to lowercase hex text and back.
 */
public class HexUtil {

    /**
     * Two lowercase hex digits a byte, no separators; "" for null or no bytes.
     */
    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /**
     * With addSpace, one space between bytes and none at the end, e.g. "44 59 4d".
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                if (addSpace && sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
        }
        return sb.toString();
    }

    /**
     * Reads pairs of hex digits of either case; whitespace is skipped, an odd last digit dropped.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Drops every separator and all whitespace first, so "4d 0d01  02 " reads as 4d 0d 01 02.
     */
    public static byte[] hexStringToBytes(String hex, String separator) {
        return hexStringToBytes(hex == null ? null : hex.replace(separator, ""));
    }
}
