/*
 * Looks up layout, string and view id resources by name in the app's own package. Each lookup
 * returns 0 when no resource of that name and type exists.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

/**
 * Android resource finder util.
 */
class ResourceLookup
{
    static int getLayoutId(Context context, String assetName)
    {
        return context.getResources()
                .getIdentifier(assetName, "layout", context.getPackageName());
    }

    static int getStringId(Context context, String assetName)
    {
        return context.getResources()
                .getIdentifier(assetName, "string", context.getPackageName());
    }

    static int getViewId(Context context, String assetName)
    {
        return context.getResources()
                .getIdentifier(assetName, "id", context.getPackageName());
    }
}
