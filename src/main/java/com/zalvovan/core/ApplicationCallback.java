package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity lifecycle 을 plugin 에 전달.
 */
public interface ApplicationCallback {
    void onResume();

    default void onPause() {
    }

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
