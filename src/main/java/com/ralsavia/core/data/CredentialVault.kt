package com.ralsavia.core.data

import android.content.Context

/**
 * Per-source secret store, keyed by source id: the Xtream password, the Stalker MAC, or an M3U or
 * EPG link that carries credentials. Kept in the app's private preferences, apart from the guide
 * database, so backups and source rows never hold a secret.
 */
class CredentialVault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("credential_vault", Context.MODE_PRIVATE)

    fun get(id: String): String? = prefs.getString(id, null)

    fun put(id: String, secret: String) {
        prefs.edit().putString(id, secret).commit()
    }

    fun remove(id: String) {
        prefs.edit().remove(id).commit()
    }
}
