/*
 * Lays out children like a LinearLayout but clips both its own drawing and its children to a
 * rounded rectangle covering its whole bounds. The corner radius is read once from XML, the clip
 * path is rebuilt whenever the size changes, and both draw passes apply it.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalvovan.util.Utils;

public class RoundLinearLayout extends LinearLayout {
    private Path path = new Path();
    private RectF rect = new RectF();
    private float radius;
    
    /**
     * When the view is created from code, radius stays 0 and the corners are square.
     */
    public RoundLinearLayout(Context context) {
        super(context);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        String tempRadius = null;
        if (context != null && attrs != null) {
            // Read with a null namespace, so this is the unprefixed attribute, e.g. radius="8dp",
            // converted through dpToPixel. "12px" is used as 12 pixels. The default is 15dp, and a
            // value with no dp, dip or px suffix, or with an unparseable number, keeps that
            // default.
            tempRadius = attrs.getAttributeValue(null, "radius");
            radius = Utils.dpToPixel(15, context);
            if (!TextUtils.isEmpty(tempRadius)) {
                if (tempRadius.endsWith("dp")) {
                    try {
                        radius = Utils.dpToPixel(Float.parseFloat(tempRadius.replace("dp", "")), context);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (tempRadius.endsWith("dip")) {
                    try {
                        radius = Utils.dpToPixel(Float.parseFloat(tempRadius.replace("dip", "")), context);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (tempRadius.endsWith("px")) {
                    try {
                        radius = Float.parseFloat(tempRadius.replace("px", ""));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        
        // Reset first so the rectangle for the previous size is not added on top of the new one.
        path.reset();
        rect.set(0, 0, width, height);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        // Restoring to the saved count removes the clip before later views draw.
        canvas.restoreToCount(n);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int n = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(n);
    }
}
