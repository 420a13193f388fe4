package com.ralsavia.core.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Where the helper lives, read from the helper registry JSON. Pollinations is the default, and a
 * URL in the registry overrides it.
 *
 * The key is never read from the registry; the caller passes it in.
 */
class GuideHelperConfig(
    val endpoint: String = DEFAULT_ENDPOINT,
    val apiKey: String? = null,
    val model: String? = null,
) {
    /**
     * The key is masked so that logging the config never prints it.
     */
    override fun toString(): String =
        "GuideHelperConfig(endpoint=$endpoint, model=$model, key=${if (apiKey.isNullOrBlank()) "none" else "***"})"

    companion object {
        const val DEFAULT_ENDPOINT = "https://text.pollinations.ai/openai"

        /**
         * Falls back to Pollinations whenever the registry is unreadable or carries no usable
         * helper value.
         */
        fun fromRegistry(registry: String, apiKey: String? = null): GuideHelperConfig {
            val helper = try {
                ((json.parseToJsonElement(registry) as? JsonObject)
                    ?.get("helper") as? JsonObject)
            } catch (_: Exception) {
                null
            }
            // The endpoint is trimmed before the check. It may be http here; GuideHelper then
            // refuses to send a key to it.
            val endpoint = (helper?.get("endpoint") as? JsonPrimitive)?.contentOrNull
                ?.trim()
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?: DEFAULT_ENDPOINT
            // A blank model becomes null, so no "model" field is sent.
            val model = (helper?.get("model") as? JsonPrimitive)?.contentOrNull
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            return GuideHelperConfig(endpoint, apiKey?.trim()?.takeIf { it.isNotEmpty() }, model)
        }

        /**
         * The registry is read leniently, unlike the strict parser used for helper answers.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
