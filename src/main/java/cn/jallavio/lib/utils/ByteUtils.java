/*
 * Formats bytes as hex text.
 */
package cn.jallavio.lib.utils;

public class ByteUtils {

    /**
     * Two upper-case hex digits a byte, joined by the separator, as keytool prints a fingerprint:
     * "AB:01:FF".
     */
    public static String toHex(byte[] bytes, String separator) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Separators go only between bytes, so an empty array gives an empty string.
            if (builder.length() > 0) {
                builder.append(separator);
            }
            // Masking gives 0 to 255, so -1 prints as FF.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

}
