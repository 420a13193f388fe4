package com.ralsavia.core.data

import androidx.room.withTransaction
import com.ralsavia.core.ingest.CatchupType
import com.ralsavia.core.ingest.HeaderHttpFetcher
import com.ralsavia.core.ingest.HttpFetcher
import com.ralsavia.core.ingest.LoginRejected
import com.ralsavia.core.ingest.SourceHealth
import com.ralsavia.core.ingest.SourceOptions
import com.ralsavia.core.ingest.SourceSetup
import com.ralsavia.core.ingest.StalkerAccount
import com.ralsavia.core.ingest.StalkerClient
import com.ralsavia.core.ingest.XtreamAccount
import com.ralsavia.core.ingest.XtreamClient
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

/**
 * The live guide's source registry. Credentials are kept out of the source rows:
 * they go to the [CredentialVault], keyed by the source's id.
 */
class SourceRepository(
    private val db: GuideDatabase,
    private val vault: CredentialVault,
    private val fetcher: HttpFetcher,
    private val now: () -> Instant = Instant::now,
    /** Header-capable fetcher for Stalker/Ministra portals. */
    private val headerFetcher: HeaderHttpFetcher = defaultHeaderFetcher(),
) {

    /**
     * This re-emits whenever either the source rows or the channel counts change.
     */
    fun observeSources(): Flow<List<SourceSummary>> =
        combine(db.sources().observeAll(), db.sources().observeChannelCounts()) { sources, counts ->
            val channelCounts = counts.associate { it.sourceId to it.count }
            // The clock is read once per emission, so every summary in one list is judged at the
            // same instant.
            val at = now()
            sources.map { source ->
                SourceSummary(
                    source.id,
                    source.kind,
                    source.name,
                    SourceSetup.displayHost(source.serverUrl),
                    channelCounts[source.id] ?: 0,
                    source.lastSyncEpochSec,
                    health(source).status(at),
                    source.lastError,
                )
            }
        }

    /**
     * Add a source: stores the server details, routes the credential to the
     * vault, and returns the new source id. Invalid input throws
     * [IllegalArgumentException].
     */
    suspend fun add(draft: SourceDraft): String {
        // Validation runs before anything touches the vault, so rejected input leaves no
        // credential behind.
        validate(draft, requireSecret = true)
        val id = UUID.randomUUID().toString()
        val stored = SourceSetup.storedLocation(draft.kind, draft.serverUrl)
        // Xtream keeps its password and Stalker its MAC address in the vault.
        val secretToStore = if (draft.kind == "xtream" || draft.kind == "stalker") {
            // Validation has already required a non-blank secret for both kinds, so this is never
            // null here.
            draft.secret?.trim()
        } else {
            stored.secretLink // credentials embedded in URLs still go to vault.
        }
        // The credential goes in first; if the row write below fails, the catch removes it again.
        secretToStore?.let { vault.put(id, it) }
        try {
            db.sources().upsert(
                SourceEntity(
                    id = id,
                    kind = draft.kind,
                    name = draft.name.trim(),
                    serverUrl = stored.serverUrl,
                    username = draft.username?.trim()?.ifEmpty { null },
                    epgUrls = SourceSetup.encodeEpgUrls(draft.epgUrls),
                    serverTimezone = draft.serverTimezone,
                    db.sources().nextPosition(),
                    null,
                    timeShiftHours = SourceOptions.clampHours(draft.timeShiftHours ?: 0),
                    catchupOffsetHours = SourceOptions.clampHours(draft.catchupOffsetHours ?: 0),
                    catchupType = CatchupType.fromCode(draft.catchupType).code,
                ),
            )
        } catch (e: Exception) {
            // No orphaned credential if the registry write fails.
            vault.remove(id)
            // The original failure reaches the caller once the vault entry is gone.
            throw e
        }
        return id
    }

    /** Edit a source; a blank [SourceDraft.secret] keeps the stored credential. */
    suspend fun update(id: String, draft: SourceDraft) {
        val existing = db.sources().get(id)
            ?: throw IllegalArgumentException("Unknown source")
        // The vault entry holds a password, a MAC or a link depending on the kind, so switching
        // kinds would misread it.
        require(draft.kind == existing.kind) { "A source's type can't be changed" }
        // With requireSecret = false, a blank secret passes, but a MAC that is given must still be
        // valid.
        validate(draft, requireSecret = false)
        val stored = SourceSetup.storedLocation(draft.kind, draft.serverUrl)
        if (draft.kind == "xtream" || draft.kind == "stalker") {
            // Only a non-blank secret replaces the stored one.
            draft.secret?.trim()?.takeIf(String::isNotBlank)?.let { vault.put(id, it) }
        } else {
            val secret = stored.secretLink
            when {
                // m3u/EPG credentials embedded in a new address replace the
                // stored ones.
                secret != null -> vault.put(id, secret)
                // A rehomed address without its credentials must not keep
                // posting the old server's secrets to the new one.
                stored.serverUrl != existing.serverUrl -> vault.remove(id)
            }
        }
        // This reads the pre-edit row, so only an error recorded before this edit is checked.
        val health = health(existing)
        db.sources().upsert(
            existing.copy(
                name = draft.name.trim(),
                serverUrl = stored.serverUrl,
                username = draft.username?.trim()?.ifEmpty { null },
                epgUrls = SourceSetup.encodeEpgUrls(draft.epgUrls),
                serverTimezone = draft.serverTimezone ?: existing.serverTimezone,
                // A rejected login is cleared so the edited source starts
                // clean; any other error stays.
                lastError = if (health.lastError == "login_rejected") null else existing.lastError,
                // null = keep: only an edit that set options changes them.
                timeShiftHours = draft.timeShiftHours?.let { SourceOptions.clampHours(it) }
                    ?: existing.timeShiftHours,
                catchupOffsetHours = draft.catchupOffsetHours?.let { SourceOptions.clampHours(it) }
                    ?: existing.catchupOffsetHours,
                catchupType = draft.catchupType?.let { CatchupType.fromCode(it).code }
                    ?: existing.catchupType,
            ),
        )
    }

    /**
     * The stored details to pre-fill the edit form. The secret is never part of
     * this.
     */
    suspend fun details(id: String): SourceDetails? =
        db.sources().get(id)?.let {
            SourceDetails(
                it.id, it.kind, it.name, it.serverUrl, it.username,
                SourceSetup.decodeEpgUrls(it.epgUrls),
                options(it),
            )
        }

    /** Remove a source and its stored credential. */
    suspend fun remove(id: String) {
        // The row is purged before the credential. If the purge throws, the credential stays with
        // the row it belongs to.
        db.withTransaction { db.sources().purge(id) }
        vault.remove(id)
    }

    /** The playlist editor's name for [remove]. */
    suspend fun delete(id: String) = remove(id)

    /**
     * Probe a draft with a one-shot request — nothing is stored. m3u reads
     * only the first 4096 bytes of the playlist and looks for an #EXT tag;
     * xtream makes its single login call; stalker handshakes and loads the
     * profile.
     */
    suspend fun verify(draft: SourceDraft): VerifyResult = withContext(Dispatchers.IO) {
        try {
            // An invalid draft is reported as a result rather than thrown, so callers can always
            // show an outcome.
            validate(draft, requireSecret = true)
        } catch (_: IllegalArgumentException) {
            return@withContext VerifyResult.Invalid
        }
        try {
            when (draft.kind) {
                "xtream" -> {
                    val account = XtreamAccount(
                        draft.serverUrl,
                        draft.username.orEmpty().trim(),
                        draft.secret.orEmpty().trim(),
                    )
                    if (XtreamClient(account, fetcher).login().authenticated) {
                        VerifyResult.Ok
                    } else {
                        VerifyResult.LoginRejected
                    }
                }
                "stalker" -> {
                    // The portal address plus the source's MAC identity.
                    val account = StalkerAccount(
                        draft.serverUrl,
                        draft.secret.orEmpty(),
                    )
                    val client = StalkerClient(account, headerFetcher)
                    client.handshake()
                    // The profile is read only so that a failed load throws and is mapped below.
                    client.getProfile()
                    VerifyResult.Ok
                }
                else -> {
                    val head = fetcher.open(draft.serverUrl.trim()).use { stream ->
                        val buffer = ByteArray(4096)
                        // read returns -1 at end of stream. Coercing it to 0 gives an empty head,
                        // which becomes Invalid. One read may return fewer than 4096 bytes.
                        val read = stream.read(buffer).coerceAtLeast(0)
                        String(buffer, 0, read, Charsets.UTF_8)
                    }
                    // Any #EXT tag, such as #EXTM3U or #EXTINF, counts as a playlist.
                    if ("#EXT" in head) VerifyResult.Ok else VerifyResult.Invalid
                }
            }
        } catch (_: LoginRejected) {
            VerifyResult.LoginRejected
        } catch (_: IOException) {
            VerifyResult.Unreachable
        } catch (_: Exception) {
            VerifyResult.Invalid
        }
    }

    private fun validate(draft: SourceDraft, requireSecret: Boolean) {
        require(SourceSetup.isSupportedKind(draft.kind)) { "Unsupported source type" }
        require(draft.name.isNotBlank()) { "Name is missing" }
        require(draft.serverUrl.isNotBlank()) { "Address is missing" }
        if (draft.kind == "xtream") {
            require(!draft.username.isNullOrBlank()) { "Username is missing" }
            // On edit, the password may be left blank to keep the stored one.
            if (requireSecret) require(!draft.secret.isNullOrBlank()) { "Password is missing" }
        }
        if (draft.kind == "stalker") {
            val mac = draft.secret?.takeIf(String::isNotBlank)
            // On edit, a blank MAC keeps the stored one. A MAC that is entered must still be
            // valid.
            if (mac != null || requireSecret) {
                require(mac != null && StalkerAccount.isValidMac(mac)) {
                    "MAC address is missing or invalid"
                }
            }
        }
    }
}

// --- lossless entity <-> value mapping ---

fun health(source: SourceEntity): SourceHealth = with(source) {
    SourceHealth(lastSyncEpochSec, lastAttemptEpochSec, lastGuideOkEpochSec, lastError, consecutiveFailures)
}

/**
 * Overwrites all five health fields, nulls included, so withHealth(h).health() equals h. Identity
 * and per-source guide knobs are left unchanged, so recording a sync outcome cannot reset user
 * options.
 */
fun withHealth(source: SourceEntity, h: SourceHealth): SourceEntity = source.copy(
    lastSyncEpochSec = h.lastSyncEpochSec,
    lastAttemptEpochSec = h.lastAttemptEpochSec,
    lastGuideOkEpochSec = h.lastGuideOkEpochSec,
    lastError = h.lastError,
    consecutiveFailures = h.consecutiveFailures,
)

// Clamp on READ: an out-of-range stored value comes back within the range allowed by clampHours.
fun options(source: SourceEntity): SourceOptions = with(source) {
    SourceOptions(SourceOptions.clampHours(timeShiftHours),
        SourceOptions.clampHours(catchupOffsetHours), CatchupType.fromCode(catchupType))
}
