// Stand-in for the NativeGallery Unity plugin (com.yasirkula.unity, not served), with only the members MkActivity calls.
package com.yasirkula.unity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class NativeGallery {
    /** 1 when the storage permission is granted, else 0. */
    public static int CheckPermission(Context context, boolean readOnly) {
        String permission = readOnly ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }
}
