package com.ralsavia.core.data

import android.content.SharedPreferences
import com.ralsavia.core.ingest.AppUpdate
import com.ralsavia.core.ingest.HttpFetcher
import com.ralsavia.core.ingest.UpdateInfo
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Fetches and caches the source registry, and decides whether a newer build is
 * published. The registry JSON is cached in [GuideDatabase].
 */
class UpdateChecker(
    private val db: GuideDatabase,
    private val fetcher: HttpFetcher,
    /** The app's lot_settings preferences, where the registry address is kept. */
    private val settings: SharedPreferences? = null,
) {
    /** The newer build listed in the cached registry vs [currentVersion], or
     *  null when up to date / none published. */
    suspend fun check(currentVersion: String): UpdateInfo? {
        // The registry is refreshed first from the address kept in settings, when one is set. A
        // failed refresh leaves the cached registry, which is what is read below.
        settings?.getString(KEY_REGISTRY_URL, null)?.takeIf { it.isNotBlank() }
            ?.let { url -> runCatching { refreshRegistry(url) } }
        return AppUpdate.newerThan(db.viewer().get(REGISTRY_KEY), currentVersion)
    }

    /**
     * Fetch, validate and cache the registry JSON; throws a clear failure
     * (bad address, too large, not valid JSON) without writing the cache.
     */
    suspend fun refreshRegistry(url: String) {
        val body = withContext(Dispatchers.IO) {
            val trimmed = url.trim()
            if (!(trimmed.startsWith("https://") || trimmed.startsWith("http://"))) {
                throw IOException("The registry address is not valid.")
            }
            // use closes the stream on every path, including the too-large throw.
            fetcher.open(trimmed).use { input ->
                // Bounded read: refuse a runaway response.
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The check runs after each write, so a body of exactly 262,144 bytes is
                    // accepted. The buffer may pass that by up to 8,191 bytes before the throw.
                    if (out.size() > MAX_BYTES) throw IOException("The registry is too large.")
                }
                out.toString(Charsets.UTF_8.name())
            }
        }
        // Any parse error becomes false, so malformed text and valid non-object JSON, such as an
        // array, get the same message.
        val isJsonObject = try {
            Json.parseToJsonElement(body) is JsonObject
        } catch (e: Exception) {
            false
        }
        if (!isJsonObject) throw IOException("The registry is not valid.")
        // The cache is written only after validation, so a failed refresh leaves the previous
        // registry in place.
        db.viewer().put(ViewerStateEntity(REGISTRY_KEY, body))
    }

    private companion object {
        const val REGISTRY_KEY = "source_registry"
        const val MAX_BYTES = 256 * 1024
        /** lot_settings key of the registry address. */
        const val KEY_REGISTRY_URL = "registry_url"
    }
}
