package com.evrito

import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Promise
import org.robolectric.RuntimeEnvironment

val app get() = RuntimeEnvironment.getApplication() as MainApplication

/** One start of the app: React Native tears down any bridge, asks for the bundle and makes the modules. */
fun start(): ReactInstanceManager {
    app.reactNativeHost.clear()
    return app.reactNativeHost.reactInstanceManager
}

inline fun <reified T> ReactInstanceManager.module(): T =
    currentReactContext.getNativeModule(T::class.java.simpleName) as T

/** What a module method resolved with, or "rejected:CODE". */
fun call(method: (Promise) -> Unit): Any? {
    var result: Any? = "unanswered"
    method(object : Promise {
        override fun resolve(value: Any?) { result = value }
        override fun reject(code: String, message: String?) { result = "rejected:$code" }
    })
    return result
}
