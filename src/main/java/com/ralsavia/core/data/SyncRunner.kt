package com.ralsavia.core.data

import com.ralsavia.core.ingest.HeaderHttpFetcher
import com.ralsavia.core.ingest.HttpFetcher
import com.ralsavia.core.ingest.RuleCodec
import com.ralsavia.core.ingest.SourceSetup
import com.ralsavia.core.ingest.SourceSync
import com.ralsavia.core.ingest.SyncFailure
import com.ralsavia.core.ingest.SyncPolicy
import com.ralsavia.core.model.ChannelId
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orchestrates per-source sync: reads the credentials, the source's rules and the EPG overrides,
 * drives the ingest engine off the main thread, and persists via [GuideRepository.apply]. After a
 * sync it updates the source's health and prunes airings that ended more than [KEEP_PAST] ago.
 *
 * Syncs run one at a time under [lock]. Failures other than cancellation are classified and
 * recorded rather than thrown, so one bad source never aborts [syncAll].
 */
class SyncRunner(
    private val db: GuideDatabase,
    private val vault: CredentialVault,
    private val guideRepository: GuideRepository,
    private val fetcher: HttpFetcher,
    private val policy: SyncPolicy = SyncPolicy(),
    private val now: () -> Instant = { Instant.now() },
    private val headerFetcher: HeaderHttpFetcher = defaultHeaderFetcher(),
) {
    private val lock = Mutex()

    suspend fun syncSource(id: String): SourceSyncResult = lock.withLock { runOne(id) }

    // Calls runOne rather than syncSource because Mutex is not reentrant, and re-locking here
    // would suspend forever.
    suspend fun syncAll(): SyncSummary = lock.withLock {
        SyncSummary(db.sources().all().map { runOne(it.id) })
    }

    /** Syncs only sources the policy deems due at [now]; the others are reported as skipped. */
    suspend fun syncDue(
        interval: Duration = SyncPolicy.DEFAULT_INTERVAL,
        isAppStart: Boolean = false,
    ): SyncSummary = lock.withLock {
        // One timestamp serves every source in this pass; a nextRun at or before it counts as due.
        val current = now()
        val results = db.sources().all().map { source ->
            val health = health(source).syncState()
            val next = policy.nextRun(health, current, interval, isAppStart = isAppStart)
            if (next <= current) runOne(source.id)
            else SourceSyncResult(source.id, source.name, failure = null, channelCount = 0, guideUpdated = false, skipped = true)
        }
        SyncSummary(results)
    }

    private suspend fun runOne(sourceId: String): SourceSyncResult {
        val source = db.sources().get(sourceId)
            ?: return SourceSyncResult(sourceId, "", SyncFailure.Misconfigured, 0, false)
        return try {
            val input = SourceSetup.buildInput(
                id = source.id,
                kind = source.kind,
                serverUrl = source.serverUrl,
                username = source.username,
                password = vault.get(source.id),
                epgUrls = SourceSetup.decodeEpgUrls(source.epgUrls),
            )
            // Rules that fail to decode are dropped rather than failing the sync.
            val rules = db.viewer().rules(source.id).mapNotNull { RuleCodec.decode(it.json) }
            val overrides = buildMap {
                for (o in db.viewer().epgOverrides()) {
                    // An override that throws while being added is skipped, so one bad row cannot
                    // fail the sync.
                    runCatching { put(ChannelId(o.channelId), o.epgChannelId) }
                }
            }

            // Blocking HTTP off the main thread.
            val result = withContext(Dispatchers.IO) {
                SourceSync(fetcher, headerFetcher, now)
                    .sync(input, rules, overrides, null, options = options(source))
            }

            // A previously-populated source coming back with no channels is recorded as a failure.
            if (result.channels.isEmpty() && db.sources().channelCount(source.id) > 0) {
                // Returning before apply keeps the stored lineup in place instead of replacing it
                // with nothing.
                return fail(source, SyncFailure.EmptyLineup)
            }

            // Position 3 gives a position offset of 300000.
            guideRepository.apply(result, positionOffset = source.position * POSITION_STRIDE)
            // The cutoff is now minus 1209600 seconds (14 days).
            db.airings().deleteEndedBefore(now().epochSecond - KEEP_PAST.seconds)

            // Update health on the latest stored copy of the source.
            val guideUpdated = result.publish != null
            // The source was removed while syncing; return without upserting so it is not written
            // back.
            val current = db.sources().get(sourceId) ?: return SourceSyncResult(sourceId, source.name, null, result.channels.size, guideUpdated)
            val updatedHealth = health(current).afterSuccess(guideUpdated, now().epochSecond)
            // Keep a stored server timezone; otherwise use the one detected during this sync.
            val detectedTz = result.account?.serverTimezone?.id
            db.sources().upsert(withHealth(current, updatedHealth).copy(
                serverTimezone = current.serverTimezone ?: detectedTz,
            ))
            SourceSyncResult(sourceId, source.name, null, result.channels.size, guideUpdated)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops; otherwise the catch below
            // would record it as a source failure.
            throw cancelled
        } catch (error: Exception) {
            fail(source, SyncFailure.classify(error))
        }
    }

    private suspend fun fail(source: SourceEntity, failure: SyncFailure): SourceSyncResult {
        // A source removed while syncing is not written back.
        db.sources().get(source.id)?.let { current ->
            val updated = health(current).afterFailure(failure, now().epochSecond)
            db.sources().upsert(withHealth(current, updated))
        }
        // Reports the channel count still stored, since a failed sync leaves the existing lineup
        // untouched.
        return SourceSyncResult(source.id, source.name, failure, db.sources().channelCount(source.id), false)
    }

    private companion object {
        /** Id offset stride between sources, applied as `position * POSITION_STRIDE`. */
        @Deprecated("Internal id-offset stride")
        const val POSITION_STRIDE = 100000
        private val KEEP_PAST: Duration = Duration.ofDays(14)
    }
}
