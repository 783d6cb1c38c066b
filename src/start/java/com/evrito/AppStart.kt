package com.evrito

import android.app.Activity
import android.app.QueuedWork
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.nio.file.Files

/**
 * The app's start on this machine, where Robolectric stands in for the phone (see the README's start
 * command). It launches the app's launcher activity from the manifest, prints the JS bundle that the
 * start chose, then does React Native's part: it calls the module methods in the system property
 * "calls", one word a line, `Module.method` followed by its string arguments, and prints what each
 * resolves or rejects with. The argument `files:NAME` is NAME in the app's files folder, and
 * `files:NAME=LOCAL` copies the local file LOCAL there first. The app's data stays in
 * target/app-data from one start to the next.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val kept = File("target/app-data").absoluteFile.apply { mkdirs() }
        app.dataDir.deleteRecursively()
        Files.createSymbolicLink(app.dataDir.toPath(), kept.toPath())
        // Media that the phone would decode: any clip plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        val manager = (app as ReactApplication).reactNativeHost.reactInstanceManager
        println("bundle: " + (manager.jsBundleFile ?: "built into the APK"))

        val modules = manager.currentReactContext
        val isCall = { word: String -> '.' in word && modules.getNativeModule(word.substringBefore('.')) != null }
        val words = System.getProperty("calls", "").split('\n').filter { it.isNotEmpty() }
        var i = 0
        while (i < words.size) {
            val call = words[i]
            require(isCall(call)) { "not Module.method: $call" }
            val args = words.drop(i + 1).takeWhile { !isCall(it) }.map { argument(it, app.filesDir) }
            i += 1 + args.size
            val module = modules.getNativeModule(call.substringBefore('.'))!!
            val method = module.javaClass.methods.first {
                it.name == call.substringAfter('.') && it.parameterCount - args.size in 0..1
            }
            if (method.parameterTypes.lastOrNull() == Promise::class.java) {
                method.invoke(module, *args.toTypedArray(), object : Promise {
                    override fun resolve(value: Any?) = println("$call -> $value")
                    override fun reject(code: String, message: String?) = println("$call rejected $code: $message")
                })
            } else {
                println("$call -> ${method.invoke(module, *args.toTypedArray())}")
            }
        }
        // Preferences written with apply reach the disk before the process ends.
        QueuedWork.waitToFinish()
    }

    private fun argument(word: String, filesDir: File): String {
        if (!word.startsWith("files:")) return word
        val name = word.removePrefix("files:").substringBefore('=')
        val target = File(filesDir, name)
        if ('=' in word) File(word.substringAfter('=')).copyTo(target, overwrite = true)
        return target.path
    }
}
