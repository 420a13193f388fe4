package com.ralsavia.core.model

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The parental PIN, kept only as a salted SHA-256 hash: [hashHex] is the hash of the salt bytes followed by the PIN.
 */
data class ParentalLock(
    val saltHex: String,
    val hashHex: String,
) {
    fun verify(pin: String): Boolean = hash(saltHex, pin) == hashHex

    companion object {
        /** A lock for a newly chosen PIN, with a fresh random salt. */
        fun fromPin(pin: String): ParentalLock {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
            return ParentalLock(salt, hash(salt, pin))
        }

        private fun hash(saltHex: String, pin: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            return digest.digest(pin.toByteArray(Charsets.UTF_8)).toHex()
        }

        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}
