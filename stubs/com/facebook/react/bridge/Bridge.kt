// Stand-in for React Native's bridge (com.facebook.react.bridge), whose Android library is not served
// here: only the types and members that the app calls or overrides. The app itself is built against
// React Native's own.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
}

/** Marks the module methods that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    internal val nativeModules = LinkedHashMap<String, NativeModule>()

    fun getNativeModule(name: String): NativeModule? = nativeModules[name]
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    open fun getConstants(): Map<String, Any>? = null

    override fun invalidate() {}
}

/** A map handed to JS; it keeps what is put in it. */
class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun putString(key: String, value: String?) { values[key] = value }
    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
    override fun toString(): String = values.toString()
}

object Arguments {
    @JvmStatic fun createMap(): WritableMap = WritableMap()
}
