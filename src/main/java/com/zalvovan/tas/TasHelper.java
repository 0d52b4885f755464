package com.zalvovan.tas;

import android.content.Context;
import android.graphics.Point;

import com.zalvovan.tas.loader.TasManager;

/**
 * @class   TasHelper
 * @brief   TAS Helper를 위한 static class
 */
@SuppressWarnings("unused")
public class TasHelper {

    /**
     * @brief  Device의 실제 화면 사이즈를 반환
     * @return  기기의 실제 화면 사이즈
     */
    public static Point getDevicePhysicalScreenSize(Context context) {
        // Returns null until initialize has loaded the expansion, or when the expansion returns no
        // size.
        return TasManager.getInstance().getPhysicalScreenSize(context);
    }
}
