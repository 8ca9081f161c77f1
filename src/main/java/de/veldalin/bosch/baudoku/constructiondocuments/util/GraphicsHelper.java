/*
 * Converts density-independent pixels to pixels using the display density and drops any fraction,
 * so 10 dp at density 1.5 gives 15 px.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public abstract class GraphicsHelper {

    private GraphicsHelper(){}

    public static int getPixelsFromDp(Context ctx, int dp) {
        return getPixelsFromDp(ctx.getResources(), dp);
    }

    public static int getPixelsFromDp(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
