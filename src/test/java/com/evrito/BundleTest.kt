/*
 * Tests the downloaded-bundle life cycle through the app's own startup. Each start() tears the
 * bridge down and runs MainApplication.getJSBundleFile again, so calling it several times plays
 * out repeated launches. Preferences in "app_js_cache" and the files folder carry over between
 * starts within a test, which is what lets boot counting, rollback and stale-record handling be
 * checked by counting starts. A download is written to download.tmp, signed here and passed to
 * AppBundleModule.installVerifiedBundle.
 */
package com.evrito

import android.app.Activity
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BundleTest {
    /**
     * Canonical form, because the tests compare it as a plain string with what
     * installVerifiedBundle resolves and what getJSBundleFile returns.
     */
    private val bundle get() = File(app.filesDir, "index.bundle").canonicalPath

    /**
     * Every call rewrites the same file, so its default text gives identical bytes while "other"
     * gives bytes that a given signature no longer matches.
     */
    private fun download(text: String = "console.log(1)") = File(app.filesDir, "download.tmp").apply { writeText(text) }

    /**
     * Signs in the format that OtaSignature.verify reads: SHA256withRSA over the whole file,
     * base64. The key in ota_key.pem must pair with OtaSignature's public key for the accepting
     * tests to pass.
     */
    private fun sign(file: File): String {
        // Drops the PEM armour lines, leaving the base64 body that is joined and decoded as
        // PKCS#8.
        val pem = javaClass.getResource("/ota_key.pem")!!.readText().lines().filter { !it.startsWith("-----") }
        val key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem.joinToString(""))))
        return Signature.getInstance("SHA256withRSA").run {
            initSign(key)
            update(file.readBytes())
            Base64.getEncoder().encodeToString(sign())
        }
    }

    /**
     * Returns the resolved target path or "rejected:CODE". Its start() happens before the bundle
     * is recorded, so it adds no boot attempt.
     */
    private fun install(): Any? {
        val temp = download()
        return call { start().module<AppBundleModule>().installVerifiedBundle(temp.path, bundle, sign(temp), it) }
    }

    @Test
    fun launcherStartsTheAppWithItsModules() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        val manager = app.reactNativeHost.reactInstanceManager
        assertNull(manager.jsBundleFile)
        val bundles = manager.module<AppBundleModule>()
        assertEquals(6, call(bundles::getVersionCode))
        assertEquals("1.3.82", call(bundles::getVersionName))
    }

    @Test
    fun verifiedBundleIsMovedAndChosenAtTheNextStart() {
        // Starts at 343 and 344 count attempts 1 and 2, still under the limit of 3.
        assertEquals(bundle, install())
        assertFalse(File(app.filesDir, "download.tmp").exists())
        assertTrue(File(bundle).exists())
        assertEquals(bundle, call(start().module<AppBundleModule>()::getBundlePath))
        assertEquals(bundle, start().jsBundleFile)
    }

    @Test
    fun rejectedBundlesAreDeleted() {
        val bundles = start().module<AppBundleModule>()
        val other = sign(download("other"))
        // One signature is valid but covers other bytes, and one isn't base64 at all; both must
        // reject with the same code and delete the download.
        for (signature in listOf(other, "not base64!")) {
            val temp = download()
            assertEquals("rejected:INVALID_SIGNATURE", call { bundles.installVerifiedBundle(temp.path, bundle, signature, it) })
            assertFalse(temp.exists())
        }
        // A file outside filesDir is refused by its path and is left where it is.
        val outside = File(app.cacheDir, "download.tmp").apply { writeText("x") }
        assertEquals("rejected:INVALID_PATH", call { bundles.installVerifiedBundle(outside.path, bundle, sign(outside), it) })
        assertTrue(outside.exists())
        assertNull(start().jsBundleFile)
    }

    @Test
    fun bundleThatNeverMarksSuccessIsRolledBackOnce() {
        install()
        // Attempts go 0→1, 1→2, 2→3, and each of these starts still returns the bundle.
        repeat(MainApplication.MAX_BOOT_ATTEMPTS) { assertEquals(bundle, start().jsBundleFile) }
        // With 3 attempts reached, this start deletes the file and sets rolled_back.
        val manager = start()
        assertNull(manager.jsBundleFile)
        assertFalse(File(bundle).exists())
        val bundles = manager.module<AppBundleModule>()
        // The first read reports the rollback and the second gets false, so the flag is consumed.
        assertEquals(true, call(bundles::consumeRollback))
        assertEquals(false, call(bundles::consumeRollback))
    }

    @Test
    fun bundleThatMarksSuccessKeepsBeingChosen() {
        install()
        // Five starts, two past the limit, stay on the bundle only if markBootSuccessful keeps the
        // attempt count below MAX_BOOT_ATTEMPTS.
        repeat(MainApplication.MAX_BOOT_ATTEMPTS + 2) {
            val manager = start()
            assertEquals(bundle, manager.jsBundleFile)
            call(manager.module<AppBundleModule>()::markBootSuccessful)
        }
    }

    @Test
    fun staleRecordIsDroppedWithoutRollback() {
        install()
        // A missing file makes the record stale.
        File(bundle).delete()
        assertNull(start().jsBundleFile)
        install()
        // 5 differs from the APK's version code, which is 6 in the launcher test, so the record is
        // stale. Being stale, it deletes the file without reporting a rollback.
        app.getSharedPreferences("app_js_cache", Context.MODE_PRIVATE).edit().putInt("apk_version_code", 5).commit()
        val manager = start()
        assertNull(manager.jsBundleFile)
        assertFalse(File(bundle).exists())
        assertEquals(false, call(manager.module<AppBundleModule>()::consumeRollback))
    }

    @Test
    fun clearBundlePathRemovesRecordAndFile() {
        install()
        assertEquals(true, call(start().module<AppBundleModule>()::clearBundlePath))
        assertFalse(File(bundle).exists())
        assertNull(start().jsBundleFile)
    }

    @Test
    fun earlierVersionKeepsItsOwnBundlePath() {
        // OtaUpdateModule keeps its own store, so its path never reaches getJSBundleFile, which
        // reads only "app_js_cache".
        val ota = start().module<OtaUpdateModule>()
        val file = download()
        call { ota.setBundlePath(file.path, it) }
        assertEquals(file.path, call(ota::getBundlePath))
        assertNull(start().jsBundleFile)
        call(ota::clearBundlePath)
        assertNull(call(ota::getBundlePath))
        assertFalse(file.exists())
    }
}
