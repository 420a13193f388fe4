package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId
import java.net.SocketTimeoutException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The helper. It calls an OpenAI-compatible chat endpoint (by default Pollinations). It is given a
 * short, closed list of candidates and asked for JSON.
 *
 * Everything is a plain request + raw body + a defensive read out of whatever comes back.
 *
 * The model can only pick *which candidate*; the parser drops any id that was not offered.
 */
class GuideHelper(
    private val config: GuideHelperConfig,
    private val fetcher: PostFetcher,
    private val timeoutMs: Int = 8_000,
    private val maxSuggestions: Int = 3,
) {
    /** Suggest which candidate could be the guide id for a channel. Empty when nothing fits. */
    fun matchChannel(channelName: String, candidates: List<HelperCandidate>): HelperResult =
        ask(
            question = "Which candidate is the TV guide channel for the channel named " +
                "\"${clean(channelName)}\"?",
            candidates = candidates,
        )

    /** [matchChannel] for every channel under review; channels without suggestions are left out. */
    fun matchSuggestions(review: Wizard.MatchReview): Map<ChannelId, List<HelperSuggestion>> =
        review.items.mapNotNull { item ->
            val result = matchChannel(item.channelName, item.candidates.map { HelperCandidate(it.xmltvId, it.xmltvName) })
            (result as? HelperResult.Suggested)?.suggestions?.takeIf { it.isNotEmpty() }?.let { item.channelId to it }
        }.toMap()

    /**
     * Suggest which existing group name fits a set of channels. The candidates are the groups
     * given by the caller.
     */
    fun suggestGroup(channelNames: List<String>, groups: List<String>): HelperResult {
        // Only the first 20 channel names go into the prompt, each cut to 120 characters by
        // clean(), so a large selection cannot grow the request without bound.
        val question = "Which group fits these channels: " +
            channelNames.take(20).joinToString("; ") { "\"${clean(it)}\"" } + "?"
        // Each group name is both id and label, so the parser accepts only the exact group names
        // that were passed in.
        return ask(question, groups.map { HelperCandidate(it, it) })
    }

    /**
     * The prompt strips quotes and newlines: without this a crafted channel name could break out
     * of its quoting.
     */
    private fun clean(value: String): String = value.replace('"', '\'').replace('\n', ' ').take(120)

    private fun ask(question: String, candidates: List<HelperCandidate>): HelperResult {
        // With nothing to pick from, no request is made and the answer is an empty suggestion
        // list, not a failure.
        if (candidates.isEmpty()) return HelperResult.Suggested(emptyList())
        // Only on https: the bearer token must never ride a clear-text request.
        val apiKey = config.apiKey?.takeIf { it.isNotBlank() }
        // A blank key counts as no key. Plain http is allowed only when no Authorization header
        // would be sent.
        if (apiKey != null && !config.endpoint.startsWith("https://")) {
            return HelperResult.Unavailable("Key is only sent over https")
        }
        val headers = buildMap {
            put("Content-Type", "application/json")
            put("Accept", "application/json")
            apiKey?.let { put("Authorization", "Bearer $it") }
        }
        // The timeout catch must stay ahead of the general Exception catch; in the other order a
        // timeout would be reported as a connect failure.
        return try {
            val response = fetcher.post(
                HelperRequest(
                    url = config.endpoint,
                    headers = headers,
                    body = requestBody(question, candidates),
                    timeoutMs = timeoutMs,
                ),
            )
            // Any status other than exactly 200 counts as unavailable, including other 2xx codes.
            if (response.status != 200) {
                HelperResult.Unavailable("Helper answered ${response.status}")
            } else {
                parse(response.body, candidates.map { it.id }.toSet())
            }
        } catch (_: SocketTimeoutException) {
            HelperResult.Unavailable("Timed out")
        } catch (e: Exception) {
            // Only the exception's class name is reported, never its message.
            HelperResult.Unavailable("Could not connect (${e.javaClass.simpleName})")
        }
    }

    private fun requestBody(question: String, candidates: List<HelperCandidate>): String =
        buildJsonObject {
            // With no model configured, the "model" field is left out of the body entirely.
            config.model?.let { put("model", it) }
            put("temperature", 0)
            putJsonArray("messages") {
                add(
                    buildJsonObject {
                        put("role", "system")
                        put(
                            "content",
                            "You help match TV channels to guide data. Answer with JSON only: " +
                                "{\"suggestions\":[{\"id\":\"<candidate id>\",\"confidence\":<0 to 1>}]}. " +
                                "Use only ids from the candidate list. Return an empty list if none " +
                                "fit.",
                        )
                    },
                )
                add(
                    buildJsonObject {
                        put("role", "user")
                        // Labels go through clean() before they reach the prompt, the same as
                        // channel names.
                        put(
                            "content",
                            question + "\nCandidates:\n" +
                                candidates.joinToString("\n") { "- id=${it.id} | ${clean(it.label)}" },
                        )
                    },
                )
            }
        }.toString()

    /**
     * Only ids this request actually offered survive, and failures are named rather than silently
     * becoming an empty list: an "unreadable answer" is a different fact from "nothing matched".
     */
    private fun parse(body: String, allowedIds: Set<String>): HelperResult {
        val json = Json { ignoreUnknownKeys = true; isLenient = false }
        return try {
            val root = json.parseToJsonElement(body) as? JsonObject ?: return bad()
            // Only the first choice is read; any others are ignored.
            val message = (root["choices"] as? JsonArray)
                ?.firstOrNull()
                ?.let { (it as? JsonObject)?.get("message") as? JsonObject }
            val content = (message?.get("content") as? JsonPrimitive)?.contentOrNull ?: return bad()

            // Models fence their JSON; take the braces rather than trusting the framing.
            val start = content.indexOf('{')
            val end = content.lastIndexOf('}')
            // The content may be fenced, as in ```json {...} ```; this keeps the text from the
            // first '{' to the last '}'. No braces, or a '}' only before the first '{', counts as
            // unreadable.
            if (start < 0 || end < start) return bad()
            val answer = json.parseToJsonElement(content.substring(start, end + 1)) as? JsonObject
                ?: return bad()
            // A missing "suggestions" array is unreadable, but an empty one is a valid "nothing
            // matched". Duplicates are removed before sorting, so the first listed copy of an id
            // keeps its confidence.
            val parsed = (answer["suggestions"] as? JsonArray)
                ?.mapNotNull { element -> suggestion(element, allowedIds) }
                ?.distinctBy { it.id }
                ?.sortedByDescending { it.confidence }
                ?.take(maxSuggestions)
                ?: return bad()
            HelperResult.Suggested(parsed)
        } catch (_: Exception) {
            bad()
        }
    }

    private fun bad() = HelperResult.Unavailable("Unreadable answer")

    private fun suggestion(element: JsonElement, allowedIds: Set<String>): HelperSuggestion? {
        val obj = element as? JsonObject ?: return null
        // The id must be a JSON string. A bare number such as 5 is dropped even when "5" was
        // offered.
        val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        if (id !in allowedIds) return null
        // A missing or non-numeric confidence becomes 0.0. Values outside the range are clamped,
        // so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        val confidence = (obj["confidence"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        return HelperSuggestion(id, confidence.coerceIn(0.0, 1.0))
    }
}
