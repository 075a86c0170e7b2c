/*
 * Closes resources while keeping close failures away from the caller.
 */
package cn.jallavio.lib.utils;

import java.io.Closeable;

public class StreamUtils {

    /**
     * Closes quietly; a stream that never opened may be null.
     */
    public static void close(Closeable closeable) {
        if (null == closeable) {
            return;
        }
        // A failing close is printed and swallowed.
        try {
            closeable.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
