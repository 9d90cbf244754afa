/*
 * Reports whether the host package is debuggable. It first reads the package's FLAG_DEBUGGABLE
 * bit. It falls back to checking for an Android debug signing certificate only when that lookup
 * throws.
 */
package adrop.support

import sdk.AdropSdk
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

object AppDebuggableCheck : Function0<Boolean> {
    override fun invoke(): Boolean {
        val cntx = AdropSdk.getInstance().application()
        val pm = cntx.packageManager
        // debuggable marks "no answer yet": it stays true only when the flag lookup throws, and
        // that is what enables the certificate check below.
        var debuggable = true
        var debuggableCheck = false


        try {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(
                    AppInfo.packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                pm.getApplicationInfo(AppInfo.packageName, 0)
            }
            // Masking leaves only the debuggable bit. For example, flags of 0x3 keep 0x2
            // (FLAG_DEBUGGABLE), so the result is true without any certificate being read.
            info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE
            if (info.flags != 0) {
                debuggableCheck = true
                debuggable = false
            } else {
                // A successful lookup with the bit clear settles the answer as false and also
                // skips the certificate path.
                debuggable = false
            }
        } catch (e: Exception) {
        }

        if (debuggable) {
            try {
                // API 33 takes a flags object, API 28 to 32 read signingInfo, and older releases
                // use the legacy signatures array.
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
                    pm.getPackageInfo(AppInfo.packageName, PackageManager.GET_SIGNATURES)
                        .signatures
                }
                for (signature in signatures) {
                    val inputStream: InputStream =
                        ByteArrayInputStream(signature.toByteArray())
                    val certificateFactory = CertificateFactory.getInstance("X.509")
                    val certificate =
                        certificateFactory.generateCertificate(inputStream) as X509Certificate
                    val subjectDN = certificate.subjectX500Principal
                    // Each signer overwrites the result, and the loop stops at the first match.
                    // The result is true only if some certificate's subject equals the debug
                    // subject; an empty signer list leaves it false.
                    debuggableCheck = subjectDN == X500Principal("CN=Android Debug,O=Android,C=US")
                    if (debuggableCheck) break
                }
            } catch (e: PackageManager.NameNotFoundException) {
                AppInfo.logger.log("isAppDebuggable NameNotFoundException $e")
            } catch (e: CertificateException) {
                AppInfo.logger.log("isAppDebuggable CertificateException $e")
            } catch (e: Exception) {
                AppInfo.logger.log("isAppDebuggable Exception $e")
            }
        }

        return debuggableCheck
    }


}
