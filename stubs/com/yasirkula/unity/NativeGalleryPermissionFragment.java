// Stand-in for the NativeGallery Unity plugin's permission fragment (com.yasirkula.unity, not served):
// it asks for the storage permission and hands the answer to the receiver.
package com.yasirkula.unity;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class NativeGalleryPermissionFragment extends Fragment {
    private final NativeGalleryPermissionReceiver receiver;

    public NativeGalleryPermissionFragment() {
        this(null);
    }

    public NativeGalleryPermissionFragment(NativeGalleryPermissionReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean readOnly = getArguments() != null && getArguments().getBoolean("NG_ReadOnly");
        requestPermissions(new String[] {readOnly ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123655);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (receiver != null) {
            receiver.OnPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
        }
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
