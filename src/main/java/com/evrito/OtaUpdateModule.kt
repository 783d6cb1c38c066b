/*
 * Stores, reads and clears a JavaScript bundle file path in the private "ota_update" shared
 * preferences, exposing each step to React Native as a promise-based method. The setter writes the
 * path together with a fixed integer under "apk_version_code", the getter reads the path back, and
 * clearing removes both keys before deleting the file at the old path.
 */
package com.evrito

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class OtaUpdateModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "OtaUpdateModule"

    @ReactMethod
    fun setBundlePath(path: String, promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("ota_update", Context.MODE_PRIVATE)
            // apply() writes asynchronously, so the promise resolves before the value reaches
            // disk.
            prefs.edit()
                .putString("bundle_path", path)
                .putInt("apk_version_code", 5)
                .apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getBundlePath(promise: Promise) {
        val prefs = reactApplicationContext.getSharedPreferences("ota_update", Context.MODE_PRIVATE)
        // Resolves null when no path was ever stored or it was cleared.
        promise.resolve(prefs.getString("bundle_path", null))
    }

    @ReactMethod
    fun clearBundlePath(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("ota_update", Context.MODE_PRIVATE)
            // Read before removal so the old file can still be located and deleted.
            val oldPath = prefs.getString("bundle_path", null)
            prefs.edit().remove("bundle_path").remove("apk_version_code").apply()
            // 清理旧 bundle 文件
            if (oldPath != null) {
                // A failed or impossible delete is ignored, so the promise still resolves true.
                try { File(oldPath).delete() } catch (_: Exception) {}
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }
}
