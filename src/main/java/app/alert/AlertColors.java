/*
 * Draws a round marker bitmap for a colour resource: a dark filled disc with a smaller disc of the
 * resolved colour on top, which leaves a rim. Each call builds a new bitmap; nothing is cached.
 */
package app.alert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Marker icons for point alerts: a filled dot in a severity colour.
 */
public final class AlertColors {

    private AlertColors() {
    }

    /** A dot of 24 dp in the colour colorRes, with a thin dark rim. */
    public static Bitmap getColor(final Context context, final int colorRes) {
        // Scales 24 dp by the screen density, so a density of 2.0 gives 48 px. Math.max keeps the
        // size at least 1 px, so createBitmap never gets a zero size.
        final int size = Math.max(1, (int) (24 * context.getResources().getDisplayMetrics().density));
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF333333);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(ResourceUtil.getColor2(context, colorRes));
        // The inner radius is size/2 − size/12. For 48 px that is 24 − 4 = 20, which leaves a 4 px
        // dark rim showing.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - size / 12f, paint);
        return bitmap;
    }
}
