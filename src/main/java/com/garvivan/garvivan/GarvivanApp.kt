/*
 * The app's Application. The face verification SDK is not set up at start: the Dart side asks for
 * it only after the user has accepted the privacy terms, through initFaceVerifyAfterPrivacy.
 */
package com.garvivan.garvivan

import android.app.Application
import android.util.Log
import com.alipay.mobile.android.verify.sdk.ServiceFactory

class GarvivanApp : Application() {
    private var faceVerifyReady = false

    /** Sets the face SDK up once: true when it did so now, false when it was ready or failed. */
    fun initFaceVerifyAfterPrivacy(): Boolean {
        if (faceVerifyReady) {
            return false
        }
        return try {
            ServiceFactory.init(this)
            faceVerifyReady = true
            true
        } catch (e: Exception) {
            Log.e(MainActivity.TAG, "initFaceVerifyAfterPrivacy error: $e", e)
            false
        }
    }
}
