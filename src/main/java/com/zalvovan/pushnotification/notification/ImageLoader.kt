package com.zalvovan.pushnotification.notification

import android.graphics.Bitmap
import android.util.Log
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.PushNotificationPayload

/**
 * 알림에 쓰일 이미지(large icon, 이미지 타입의 본문 이미지)를 받아 payload 에 넣는다.
 * 받지 못한 이미지는 비워 두고, 끝나면 항상 callback 을 호출한다.
 */
internal class ImageLoader {

    fun setImageBitmapFromPayload(payload: PushNotificationPayload, callback: () -> Unit) {
        val isImageType = payload.type == PushNotificationPayload.TYPE_IMAGE || payload.type == PushNotificationPayload.TYPE_ANIMATION
        loadBitmap(payload.largeIconUrl) { largeIcon ->
            payload.largeIconBitmap = largeIcon
            loadBitmap(if (isImageType) payload.fileUrl else "") { image ->
                payload.imageBitmap = image
                callback()
            }
        }
    }

    private fun loadBitmap(url: String, listener: (Bitmap?) -> Unit) {
        if (url.isEmpty()) {
            listener(null)
            return
        }
        HttpAsyncTask(url, "GET").executeBitmap { result, bitmap ->
            if (!result.isSuccess) {
                Log.w(TAG, "image download failed : $url, $result")
            }
            listener(if (result.isSuccess) bitmap else null)
        }
    }

    companion object {
        private const val TAG = "ImageLoader"
    }
}
