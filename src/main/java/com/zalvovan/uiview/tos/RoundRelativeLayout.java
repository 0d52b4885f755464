/*
 * A RelativeLayout that clips both its own drawing and its children to a rounded rectangle
 * covering its full bounds. The corner radius is read once, in the two-argument constructor, from
 * an unnamespaced "radius" attribute and converted to pixels. onSizeChanged rebuilds the clip
 * path, and onDraw and dispatchDraw each apply it inside a save/restore pair.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {

    private Path path = new Path();
    private RectF rect = new RectF();

    /**
     * Corner radius in pixels; it stays 0 when the one-argument constructor is used, so the path
     * then has square corners.
     */
    private float radius;

    public RoundRelativeLayout(Context context) {
        super(context);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (context == null || attrs == null) {
            return;
        }

        // The raw string is read with no namespace, for example "8dp", "8dip" or "12px". A missing
        // value, an unknown suffix or a number that fails to parse all fall back to 15 dp.
        String radiusSize = attrs.getAttributeValue(null, "radius");
        if (!TextUtils.isEmpty(radiusSize)) { // null or ""
            if (radiusSize.endsWith("dp")) {
                try {
                    float size = Float.parseFloat(radiusSize.replace("dp", ""));
                    radius = dpToPixel(size, context);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    radius = dpToPixel(15, context);    // defaultSize
                }
            } else if (radiusSize.endsWith("dip")) {
                try {
                    float size = Float.parseFloat(radiusSize.replace("dip", ""));
                    radius = dpToPixel(size, context);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    radius = dpToPixel(15, context);    // defaultSize
                }
            } else if (radiusSize.endsWith("px")) {
                try {
                    // Pixel values are used as given, without density scaling.
                    radius = Float.parseFloat(radiusSize.replace("px", ""));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    radius = dpToPixel(15, context);    // defaultSize
                }
            } else {
                radius = dpToPixel(15, context);    // defaultSize
            }
        } else {
            radius = dpToPixel(15, context);    // defaultSize
        }
    }

    /**
     * Scales dp by densityDpi / 160 (DENSITY_DEFAULT) and truncates to int; for example, 15 dp is
     * 45 px at 480 dpi and 22 px at 240 dpi (22.5 truncated).
     */
    public static int dpToPixel(float dp, Context context) {
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Reset first so repeated size changes replace the rounded rect instead of adding another
        // to the path.
        path.reset();
        rect.set(0, 0, w, h);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring to the saved count keeps the clip from leaking into later drawing on the same
        // canvas.
        int save = canvas.save();

        canvas.clipPath(path);
        super.onDraw(canvas);

        canvas.restoreToCount(save);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn here rather than in onDraw, so this second clip is what rounds their
        // corners.
        int save = canvas.save();

        canvas.clipPath(path);
        super.dispatchDraw(canvas);

        canvas.restoreToCount(save);
    }
}
