package com.evrito

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * React Native bridge module in which each method reports through its Promise. The install,
 * lookup, boot-tracking and clear methods share the "app_js_cache" preferences file:
 * installVerifiedBundle writes the path that getBundlePath reads and clearBundlePath removes.
 */
class AppBundleModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppBundleModule"

    @ReactMethod
    fun installVerifiedBundle(tempPath: String, destPath: String, signature: String, promise: Promise) {
        try {
            // app 私有 files 目录
            val appDir = reactApplicationContext.filesDir.canonicalPath + File.separator
            val tempFile = File(tempPath)
            val destFile = File(destPath)

            // Canonical paths resolve ".." segments and symlinks before the prefix test, so
            // filesDir/../x is compared by its real location. The trailing separator on appDir
            // stops a sibling directory such as "files2" from matching.
            val tempInAppDir = tempFile.canonicalPath.startsWith(appDir)

            // 安全校验: 两个路径都必须在 app 私有目录内
            if (!tempInAppDir ||
                !destFile.canonicalPath.startsWith(appDir)) {
                // A rejected temp file is deleted only when it lies in app storage.
                if (tempInAppDir) tempFile.delete()
                promise.reject("INVALID_PATH", "Bundle path outside app storage")
                return
            }

            // 验证签名
            if (!tempFile.exists() || !OtaSignature.verify(tempFile, signature)) {
                // Also reached when the temp file is missing; delete then simply returns false.
                tempFile.delete()
                promise.reject("INVALID_SIGNATURE", "Bundle signature verification failed")
                return
            }

            // 校验通过 — 移到目标位置
            if (destFile.exists()) destFile.delete()
            // The destination is deleted first so the rename has a free target. If the rename
            // fails, for example across file systems, a copy with overwrite and then deleting the
            // source ends in the same state.
            if (!tempFile.renameTo(destFile)) {
                tempFile.copyTo(destFile, overwrite = true)
                tempFile.delete()
            }

            // 写 SharedPreferences（用 commit 同步写入）
            reactApplicationContext.getSharedPreferences("app_js_cache", Context.MODE_PRIVATE)
                .edit()
                .putString("bundle_path", destFile.canonicalPath)
                .putInt("apk_version_code", 6)
                .putString("apk_version_name", "1.3.82")
                .putInt("boot_attempts", 0)
                .commit()

            // Resolves with the same canonical string stored under bundle_path.
            promise.resolve(destFile.canonicalPath)
        } catch (e: Exception) {
            // Any exception from the checks, the move or the preference write is reported here
            // with code ERROR.
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getBundlePath(promise: Promise) {
        val prefs = reactApplicationContext.getSharedPreferences("app_js_cache", Context.MODE_PRIVATE)
        // Resolves null before any install or after clearBundlePath.
        val path = prefs.getString("bundle_path", null)
        promise.resolve(path)
    }

    /** 标记当前 bundle 启动成功，重置计数器 */
    @ReactMethod
    fun markBootSuccessful(promise: Promise) {
        val prefs = reactApplicationContext.getSharedPreferences("app_js_cache", Context.MODE_PRIVATE)
        // Removes the key rather than writing 0; apply writes asynchronously, unlike the commit
        // used at install.
        prefs.edit().remove("boot_attempts").apply()
        promise.resolve(true)
    }

    /**
     * 消费 rolled_back 标记（返回 true 后自动清除）。
     */
    @ReactMethod
    fun consumeRollback(promise: Promise) {
        val prefs = reactApplicationContext.getSharedPreferences("app_js_cache", Context.MODE_PRIVATE)
        // Nothing in this class sets rolled_back, so a true value comes from another writer of
        // this preferences file.
        val rolled = prefs.getBoolean("rolled_back", false)
        if (rolled) {
            // Clearing on read means each set flag is reported as true only once.
            prefs.edit().remove("rolled_back").apply()
        }
        promise.resolve(rolled)
    }

    @ReactMethod
    fun getVersionCode(promise: Promise) {
        // Resolves the same fixed value that install writes as apk_version_code.
        try { promise.resolve(6) }
        catch (e: Exception) { promise.reject("ERROR", e.message) }
    }

    @ReactMethod
    fun getVersionName(promise: Promise) {
        try { promise.resolve("1.3.82") }
        catch (e: Exception) { promise.reject("ERROR", e.message) }
    }

    @ReactMethod
    fun clearBundlePath(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("app_js_cache", Context.MODE_PRIVATE)
            // Read before the keys are removed, so the bundle file can still be deleted
            // afterwards.
            val path = prefs.getString("bundle_path", null)
            prefs.edit()
                .remove("bundle_path")
                .remove("apk_version_code")
                .remove("apk_version_name")
                .remove("boot_attempts")
                .apply()
            if (path != null) {
                // A failed delete is ignored, so the promise still resolves true after the
                // preference edits are applied.
                try { File(path).delete() } catch (e: Exception) {}
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }
}
