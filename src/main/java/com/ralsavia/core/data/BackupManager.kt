package com.ralsavia.core.data

import android.content.Context
import androidx.room.withTransaction
import com.ralsavia.core.ingest.Backup
import com.ralsavia.core.ingest.BackupCodec
import com.ralsavia.core.ingest.BackupFormatException
import com.ralsavia.core.ingest.BackupRemap
import com.ralsavia.core.ingest.BackupRule
import com.ralsavia.core.ingest.BackupSource
import com.ralsavia.core.ingest.RuleCodec
import com.ralsavia.core.ingest.SourceSetup
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.Charsets

/**
 * The one home for backup and restore I/O.
 *
 * The codec (`BackupCodec`) turns a [com.ralsavia.core.ingest.Backup]
 * into text and back. Everything that actually needs Android lives here:
 * reading the real config out of the database, writing the file, reading it
 * back, and putting the rows in.
 */
class BackupManager(
    private val db: GuideDatabase,
    private val vault: CredentialVault,
    private val sourceRepository: SourceRepository,
) {

    suspend fun export(
        file: File,
        settingsJson: String,
        includeSecrets: Boolean,
    ): BackupSummary = withContext(Dispatchers.IO) {
        val sources = db.sources().all()
        // Rules are collected per source scope plus the "" scope, deduplicated by id in case a row
        // comes back from more than one scope, and ordered by position. Rows whose JSON fails to
        // decode are dropped from the backup without notice.
        val backup = Backup(
            sources = sources.map {
                BackupSource(
                    id = it.id,
                    kind = it.kind,
                    name = it.name,
                    serverUrl = it.serverUrl,
                    username = it.username,
                    epgUrls = SourceSetup.decodeEpgUrls(it.epgUrls),
                    // Secrets come from the vault, and only when asked for.
                    password = if (includeSecrets) vault.get(it.id) else null,
                )
            },
            rules = (sources.map { it.id } + "")
                .flatMap { scope -> db.viewer().rules(scope) }
                .distinctBy { it.id }
                .sortedBy { it.position }
                .mapNotNull { row ->
                    RuleCodec.decode(row.json)?.let {
                        BackupRule(rule = it, sourceId = row.sourceId, position = row.position)
                    }
                },
            favourites = db.viewer().observeFavorites().first().map { it.channelId },
            epgOverrides = db.viewer().epgOverrides().associate { it.channelId to it.epgChannelId },
            // Stored as already-serialised JSON: the settings model lives in
            // the app layer, the backup format must not need to know it.
            settings = mapOf("appSettings" to settingsJson),
        )
        val text = BackupCodec.encode(backup, includeSecrets)

        file.absoluteFile.parentFile?.mkdirs()
        // Write then publish via a rename on the SAME directory. A crash or
        // storage fault mid-write leaves a stray .tmp, never a truncated file
        // sitting at the real backup path waiting to be chosen for a restore.
        // (The previous backup is deleted only if the first rename fails.)
        val tmp = File(file.absolutePath + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        // File.renameTo may fail when the target already exists, so the old file is deleted and
        // the rename is tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) {
                // Both renames failed, so the old backup may already be gone. The temp file is
                // removed so nothing half-published is left behind.
                tmp.delete()
                throw IOException("The backup file could not be written.")
            }
        }

        BackupSummary(
            sources = backup.sources.size,
            rules = backup.rules.size,
            favorites = backup.favourites.size,
            epgOverrides = backup.epgOverrides.size,
            includesSecrets = includeSecrets,
        )
    }

    suspend fun import(file: File): RestoreResult = withContext(Dispatchers.IO) {
        if (!file.isFile) throw BackupFormatException("The backup file was not found.")
        if (file.length() > MAX_BYTES) {
            // Cheap guard against somebody handing us the wrong huge file.
            throw BackupFormatException("This file is too large to be a backup.")
        }
        // A decode failure is rethrown here, before anything has been written to the database.
        val backup = BackupCodec.decode(file.readText(Charsets.UTF_8)).getOrThrow()

        val existing = db.sources().all()
        val idMap = mutableMapOf<String, String>()   // backup source id -> local id
        var sourcesAdded = 0

        for (source in backup.sources) {
            // Merge onto a source the user already has (same kind, same
            // account): "restore yesterday's file" must not leave them with
            // two copies of everything. Compare stored-address forms (see
            // SourceSetup). Xtream and Stalker carry their place in
            // serverUrl; other kinds keep it in `password` when there is one.
            val location = if (source.kind == "xtream" || source.kind == "stalker") source.serverUrl
            else source.password ?: source.serverUrl
            // When storedLocation rejects the location, the raw serverUrl is used so matching
            // still has something to compare.
            val storedUrl = try {
                SourceSetup.storedLocation(source.kind, location).serverUrl
            } catch (_: Exception) {
                source.serverUrl
            }
            // A match needs the same kind, stored address and username. The password is not
            // compared, and a matched source keeps its existing credential.
            val match = existing.firstOrNull {
                it.kind == source.kind &&
                    it.serverUrl == storedUrl &&
                    it.username == source.username
            }
            if (match != null) {
                idMap[source.id] = match.id
                continue
            }

            // A credentialed source restored without its password is stored
            // directly under a new id, keeping its stored address.
            val needsPassword = source.kind == "xtream" || source.kind == "stalker"
            // The repository is bypassed, so no credential goes to the vault. The source keeps its
            // stored address, and its password field stays null.
            if (needsPassword && source.password.isNullOrBlank()) {
                val id = UUID.randomUUID().toString()
                val position = db.sources().nextPosition()
                db.sources().upsert(
                    SourceEntity(
                        id,
                        source.kind,
                        source.name,
                        storedUrl,
                        source.username,
                        SourceSetup.encodeEpgUrls(source.epgUrls),
                        null,
                        position,
                        null,
                    )
                )
                idMap[source.id] = id
                sourcesAdded++
                continue
            }

            // Only IllegalArgumentException is caught. Any other exception aborts the import, and
            // sources added earlier in this loop stay, because they sit outside the transaction
            // below.
            try {
                // Through the repository, not a raw upsert: a location it
                // rejects skips just this source.
                val id = sourceRepository.add(
                    SourceDraft(
                        kind = source.kind,
                        name = source.name,
                        serverUrl = location,
                        username = source.username,
                        secret = source.password,
                        epgUrls = source.epgUrls,
                    )
                )
                idMap[source.id] = id
                sourcesAdded++
            } catch (_: IllegalArgumentException) {
                // Skip this source rather than abort the whole restore.
            }
        }

        // Additions only, and idempotent, so one transaction: a crash
        // halfway must not leave half the rules and half the favourites.
        var rulesAdded = 0
        var favouritesAdded = 0
        // The transaction covers rules, EPG overrides and favourites only; restored sources are
        // already committed.
        db.withTransaction {
        // Existing rules come from every local source the backup maps to, plus the "" scope.
        // Restoring the same file twice therefore adds no rules.
        val existingRules = (idMap.values.toSet() + "")
            .flatMap { scope -> db.viewer().rules(scope) }
            .distinctBy { it.id }
            .map { it.sourceId to it.json }
            .toMutableSet()

        for (rule in backup.rules) {
            // Rules of a source that was not restored are skipped.
            val sourceId = rule.sourceId?.let { idMap[it] ?: "" }
            // A null sourceId stays null. A backup id missing from idMap becomes "", meaning its
            // source was skipped, and the rule is dropped.
            if (rule.sourceId != null && sourceId == "") continue
            val remapped = BackupRemap.rule(rule.rule, idMap)
            val json = RuleCodec.encode(remapped)
            // Compare in the database's own stored form (the encoded text).
            if (!existingRules.add(sourceId to json)) continue
            db.viewer().addRule(
                RuleEntity(
                    sourceId = sourceId,
                    position = rule.position,
                    json = json,
                )
            )
            rulesAdded++
        }

        // Override keys are remapped through idMap so they point at local source ids. These writes
        // are not counted in the result.
        for ((channelId, epgId) in backup.epgOverrides) {
            db.viewer().putEpgOverride(
                EpgOverrideEntity(
                    channelId = BackupRemap.channelId(channelId, idMap),
                    epgChannelId = epgId,
                )
            )
        }

        val existingFavourites = db.viewer().observeFavorites().first()
        val known = existingFavourites.map { it.channelId }.toMutableSet()
        // New favourites go after the highest existing position. For example, positions 0, 1 and 4
        // give 5; with no favourites, numbering starts at 0.
        var nextPosition = (existingFavourites.maxOfOrNull { it.position } ?: -1) + 1
        for (favourite in backup.favourites) {
            val remapped = BackupRemap.channelId(favourite, idMap)
            // Skips channels that are already favourites and repeats within the backup.
            if (!known.add(remapped)) continue
            db.viewer().addFavorite(FavoriteEntity(channelId = remapped, position = nextPosition++))
            favouritesAdded++
        }
        }

        // settingsJson is null when the backup has no "appSettings" entry. Settings are returned
        // for the caller to apply, not applied here.
        RestoreResult(
            settingsJson = backup.settings["appSettings"],
            sourcesAdded = sourcesAdded,
            rulesAdded = rulesAdded,
            favoritesAdded = favouritesAdded,
        )
    }

    companion object {
        const val FILE_NAME = "ralsavia-backup.json"
        // Only guards against somebody handing us the wrong huge file.
        private const val MAX_BYTES = 16 * 1024 * 1024L

        /** Home of the app's backup files: the app's external `backup`
         *  files folder, or the internal files directory when
         *  `getExternalFilesDir` returns null (storage unmounted). */
        fun defaultFile(context: Context): File {
            val base = context.getExternalFilesDir("backup") ?: context.filesDir
            return File(base, FILE_NAME)
        }
    }
}
