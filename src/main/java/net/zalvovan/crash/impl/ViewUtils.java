/*
 * Small UI helpers for posting work to the main thread, showing a short toast from any thread, and
 * converting dp to pixels.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

class ViewUtils
{
    /**
     * Always posts, even from the main thread, so the runnable runs later rather than inline.
     */
    static void runOnMainThread(Runnable runnable)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    static void showToast(final Context context, final int resourceId)
    {
        runOnMainThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scales by densityDpi over 160 and truncates, e.g. 10 dp at 480 dpi gives 30 px.
     */
    static int dpToPx(Context context, float value)
    {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return (int) ((float) value * (density / DisplayMetrics.DENSITY_DEFAULT ));
    }
}
