// Stand-in for the NativeGallery Unity plugin's permission callback (com.yasirkula.unity, not served).
package com.yasirkula.unity;

public interface NativeGalleryPermissionReceiver {
    void OnPermissionResult(int result);
}
