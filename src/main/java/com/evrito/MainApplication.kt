package com.evrito

import android.app.Application
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import java.io.File

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost =
        object : ReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> = listOf(AppPackage())

            /**
             * The bundle recorded by AppBundleModule in "app_js_cache", while it is for this APK and
             * its starts reach markBootSuccessful. Null loads the bundle built into the APK.
             */
            override fun getJSBundleFile(): String? {
                val prefs = getSharedPreferences("app_js_cache", MODE_PRIVATE)
                val path = prefs.getString("bundle_path", null) ?: return null
                val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                val stale = prefs.getInt("apk_version_code", 0).toLong() != versionCode || !File(path).exists()
                val attempts = prefs.getInt("boot_attempts", 0)
                if (stale || attempts >= MAX_BOOT_ATTEMPTS) {
                    File(path).delete()
                    val edit = prefs.edit()
                        .remove("bundle_path")
                        .remove("apk_version_code")
                        .remove("apk_version_name")
                        .remove("boot_attempts")
                    // Only a bundle that kept failing is reported by consumeRollback.
                    if (!stale) edit.putBoolean("rolled_back", true)
                    edit.commit()
                    return null
                }
                // Counted with commit before the bundle runs, so a crash right after still counts.
                prefs.edit().putInt("boot_attempts", attempts + 1).commit()
                return path
            }
        }

    companion object {
        /** Starts in a row without markBootSuccessful after which the bundle is rolled back. */
        const val MAX_BOOT_ATTEMPTS = 3
    }
}
