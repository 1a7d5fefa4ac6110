/*
 * Static helpers that RFIDWithUHF uses to turn hex command arguments into char arrays and replies
 * back into hex. Each char carries one byte, 0 to 255, so both directions mask with 0xFF.
 */
package com.rscja.utility;

/**
 * 字符串与字节转换工具
 * Conversions between hex text, bytes and chars. Hex text has two upper-case digits per value and
 * no separator.
 */
public class StringUtility {
    public static final boolean DEBUG = false;

    /**
     * Big-endian value of the given bytes, at most 4 of them.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int k = 0; k < bytes.length && k < 4; k++) {
            // Example: {0x01, 0x02} gives 0x0102, which is 258. Bytes after the fourth are
            // ignored, and an empty array gives 0.
            value = (value << 8) | (bytes[k] & 0xFF);
        }
        return value;
    }

    public static char[] bytesTochars(byte[] bytes, int len) {
        // len must not exceed bytes.length. Each byte becomes an unsigned char, so 0xFF gives 255,
        // not -1.
        char[] chars = new char[len];
        for (int k = 0; k < len; k++) {
            chars[k] = (char) (bytes[k] & 0xFF);
        }
        return chars;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isHexNumberRex(String str) {
        return str != null && str.matches("[0-9A-Fa-f]+");
    }

    /**
     * Two hex digits per byte; an odd last digit is dropped.
     */
    public static byte[] hexString2Bytes(String hex) {
        // "11223344" gives {0x11, 0x22, 0x33, 0x44}. A null input throws NullPointerException, and
        // non-hex digits make Integer.parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int k = 0; k < bytes.length; k++) {
            bytes[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return bytes;
    }

    public static char[] hexString2Chars(String hex) {
        byte[] bytes = hexString2Bytes(hex);
        return bytesTochars(bytes, bytes.length);
    }

    public static String bytes2HexString(byte[] bytes) {
        return bytes2HexString2(bytes, bytes.length);
    }

    public static String bytes2HexString2(byte[] bytes, int len) {
        StringBuilder hex = new StringBuilder();
        for (int k = 0; k < len; k++) {
            hex.append(String.format("%02X", bytes[k] & 0xFF));
        }
        return hex.toString();
    }

    public static String chars2HexString(char[] chars, int len) {
        StringBuilder hex = new StringBuilder();
        for (int k = 0; k < len; k++) {
            // Only the low 8 bits of each char are written, so 0x1234 is printed as "34".
            hex.append(String.format("%02X", chars[k] & 0xFF));
        }
        return hex.toString();
    }
}
