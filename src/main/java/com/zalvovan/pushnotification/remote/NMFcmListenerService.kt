/*
 * A default listener service that shows in-game pushes the same way as notice pushes, through
 * showNotification.
 */
package com.zalvovan.pushnotification.remote

import com.google.firebase.messaging.RemoteMessage

open class NMFcmListenerService: AbstractFcmListenerService() {
	override fun inGameNotification(message: RemoteMessage) {
		showNotification(applicationContext, message.data)
	}
}
