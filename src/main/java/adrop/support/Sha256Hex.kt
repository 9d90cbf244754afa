package adrop.support

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the digest as lowercase hex. It returns
 * an empty string if the algorithm is unavailable.
 */
object Sha256Hex {
    fun sha256Hex(input: String): String {
        return try {
            val hashBytes = MessageDigest.getInstance("SHA-256").digest(
                input.toByteArray(Charsets.UTF_8)
            )
            val hex = StringBuilder()
            for (b in hashBytes) {
                // Each of the 32 digest bytes becomes two hex digits, zero-padded, giving a
                // 64-character string.
                hex.append(String.format("%02x", b))
            }
            hex.toString()
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }
}
