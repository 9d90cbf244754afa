/*
 * Computes the SHA-1 fingerprint of the host package's first signing certificate as a lowercase
 * hex string with no separators. It returns an empty string when there is no signer or the lookup
 * or parsing throws.
 */
package adrop.support

import sdk.AdropSdk
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object SigningFingerprintProvider : () -> String {
    override fun invoke(): String {
        var resultString = ""
        val cntx = AdropSdk.getInstance().application()
        val pm = cntx.packageManager

        try {
            // API 33 takes a flags object, API 28 to 32 read signingInfo.apkContentsSigners, and
            // older releases use the legacy signatures array.
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    AppInfo.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                ).signingInfo.apkContentsSigners
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(
                    AppInfo.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo.apkContentsSigners
            } else {
                pm.getPackageInfo(AppInfo.packageName, PackageManager.GET_SIGNATURES).signatures
            }

            // Only the first signer is hashed; any further signers are ignored.
            if (signatures.isNotEmpty()) {
                val signature = signatures[0]
                val cft = CertificateFactory.getInstance("X.509")
                val certStream = ByteArrayInputStream(signature.toByteArray())
                val cert = cft.generateCertificate(certStream) as X509Certificate
                val md = MessageDigest.getInstance("SHA-1")
                // The digest covers the certificate's DER encoding, giving 20 bytes and so 40 hex
                // characters.
                val fingerprint = md.digest(cert.encoded)

                for (byte in fingerprint) {
                    // Masking with 0xFF turns signed bytes into 0 to 255, so -1 becomes "ff".
                    // Single digits get a leading zero, so 10 becomes "0a".
                    val appendString = Integer.toHexString(0xFF and byte.toInt())
                    if (appendString.length < 2) resultString += "0"
                    resultString += appendString
                }
            }

        } catch (e: Exception) {
            // Every call that can throw runs before the hex loop, so on failure the result is
            // still empty.
            AppInfo.logger.log("Exception when signing certificate fingerprint. $e")
        }

        return resultString
    }
}
