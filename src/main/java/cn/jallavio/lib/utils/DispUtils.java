/*
 * Converts dp sizes to pixels.
 */
package cn.jallavio.lib.utils;

import android.content.Context;

public class DispUtils {

    /**
     * dp to whole pixels by the display's density, rounded.
     */
    public static int dp2px(Context context, float dp) {
        // At density 1.5, 10 dp gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

}
