// Stand-in for the host side of React Native's Android library, which is not served here: an
// application names its ReactNativeHost, and the first activity's start asks that host for the JS
// bundle file and creates the native modules of its packages; clear() tears that bridge down.
// No JS runs here.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(private val application: Application) {
    private var instanceManager: ReactInstanceManager? = null

    val reactInstanceManager: ReactInstanceManager
        get() = instanceManager
            ?: ReactInstanceManager(application, getJSBundleFile(), getPackages()).also { instanceManager = it }

    /** Tears the bridge down; the next reactInstanceManager is a new start. */
    fun clear() {
        instanceManager?.destroy()
        instanceManager = null
    }

    protected abstract fun getPackages(): List<ReactPackage>

    /** The bundle to load; null loads the one built into the APK. */
    protected open fun getJSBundleFile(): String? = null
}

class ReactInstanceManager(application: Application, val jsBundleFile: String?, packages: List<ReactPackage>) {
    val currentReactContext = ReactApplicationContext(application)

    init {
        for (module in packages.flatMap { it.createNativeModules(currentReactContext) }) {
            currentReactContext.nativeModules[module.getName()] = module
        }
    }

    fun destroy() {
        currentReactContext.nativeModules.values.forEach { it.invalidate() }
    }
}

open class ReactActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ReactApplication).reactNativeHost.reactInstanceManager
    }
}
