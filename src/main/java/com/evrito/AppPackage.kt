package com.evrito

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The app's native modules. OtaUpdateModule is an earlier version's: it stands beside
 * AppBundleModule under its own name and keeps its own store.
 */
class AppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AppBundleModule(reactContext), CallForegroundModule(reactContext), OtaUpdateModule(reactContext))
}
