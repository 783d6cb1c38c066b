package com.evrito

import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Checks a downloaded JS bundle: SHA256withRSA over the file's bytes, against the key held here. */
object OtaSignature {
    // RSA public key (X.509, base64). It stands in for the release key; see the README.
    private const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqxxz2zxhYgmIXkQawXPx4irIdzVaqYA3wZLNTltYjBSIl5skQW91qkWhOxFPgO9RO2DeNgaJkX1baffzVEGcwy3ShtJn4R2hLz6ChC2cg0O15AGsyYAErHLI8Fyj50En4bVN9a8+iiSV3WCICAtGb2+ipYSJTpBjBwNgtQqrgOC4uEPDaJU6WNJXXEKGuv8Uui5lfNfUsCbKN1+yMRp+VTjAsq+Do34nMszpZnDd9ZCqRN4H5untibE/0W7c3Zmei0qpbiPfuTqNe95SP7juD9MrdbVpdSgZ94nwEMyedZ6jFzpOQM2wdsv/uTRgAYq98S6cD9ZccycGltbOv4ALIQIDAQAB"

    /** False, never an exception, for a signature (base64) that doesn't decode or doesn't match. */
    fun verify(file: File, signature: String): Boolean =
        try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(file.readBytes())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
}
