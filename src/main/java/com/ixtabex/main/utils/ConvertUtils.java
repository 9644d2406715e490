/*
 * Converts raw bytes to upper-case hex text, and hex text back to characters at one character per
 * byte, so the two round-trip for ASCII text.
 */
package com.ixtabex.main.utils;

public class ConvertUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, e.g. the bytes of "01F4" give "30314634".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both table indexes
            // stay in 0 to 15.
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Reads each pair of hex digits as one character, e.g. "30314634" gives "01F4". Text that is
     * not hex throws NumberFormatException.
     */
    public static String hexToAscii(String hex) {
        StringBuilder ascii = new StringBuilder();
        // Only whole pairs are read, so a trailing odd digit is dropped: "3031F" gives "01".
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            ascii.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return ascii.toString();
    }
}
