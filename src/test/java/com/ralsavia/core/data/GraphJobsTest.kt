/*
 * Drives backup and restore, the update check, the crash log and periodic sync through the
 * process-wide DataGraph, using a StandInServer on loopback for the playlist, guide and registry
 * files. Tests share the m3u draft, and each adds its own source where needed. The @After hook
 * stops the server and closes the graph's database.
 */
package com.ralsavia.core.data

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StandInServer

/** Backup and restore, the update check, the crash log and the sync worker, through [DataGraph]. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class GraphJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val graph = DataGraph.get(app)
    private val server = StandInServer.start()
    private val base = "http://127.0.0.1:${server.port}"
    private val m3u = SourceDraft("m3u", "Demo", "$base/files/channels.m3u", epgUrls = listOf("$base/files/guide.xml"))

    @After
    fun stop() {
        server.stop()
        graph.database.close()
    }

    @Test
    fun backupThenRestoreIntoAnEmptyDatabase() = runBlocking {
        val id = graph.sourceRepository.add(m3u)
        graph.syncRunner.syncSource(id)
        val channel = graph.database.channels().all().first()
        // The toggle is given the current state false, so the channel becomes a favourite; the
        // export below counts one.
        graph.guideStore.toggleFavorite(com.ralsavia.core.model.ChannelId(channel.id), isFavorite = false)
        graph.database.viewer().putEpgOverride(EpgOverrideEntity(channel.id, "news.one"))
        val file = BackupManager.defaultFile(app)
        // The settings JSON "{}" travels inside the backup, and secrets are left out.
        val summary = graph.backupManager.export(file, "{}", includeSecrets = false)
        assertEquals(listOf(1, 1, 1), listOf(summary.sources, summary.favorites, summary.epgOverrides))

        // Room refuses clearAllTables on the main thread, and Robolectric runs the test there, so
        // this is moved to the IO dispatcher.
        withContext(Dispatchers.IO) { graph.database.clearAllTables() }
        val restored = graph.backupManager.import(file)
        assertEquals(listOf(1, 1), listOf(restored.sourcesAdded, restored.favoritesAdded))
        assertEquals("{}", restored.settingsJson)
        // The restored source gets a new id, so the lineup is synced again under that id before
        // favourites can match channels.
        val newId = graph.database.sources().all().single().id
        graph.syncRunner.syncSource(newId)
        val now = Instant.now()
        val snapshot = graph.guideStore.observe(now, now.plus(Duration.ofHours(1))).first()
        // The restored favourite must point at a channel in the re-synced lineup.
        assertTrue(snapshot.favorites.single() in snapshot.channels.map { it.id })
        assertEquals("news.one", graph.database.viewer().epgOverrides().single().epgChannelId)
    }

    @Test
    fun updateCheckRefreshesTheRegistryFromTheSettingsAddress() = runBlocking {
        // With no registry address saved in settings, the check finds nothing.
        assertNull(graph.updateChecker.check("1.0.0"))
        // commit writes the preference synchronously, so the next check sees the address.
        app.getSharedPreferences("lot_settings", Context.MODE_PRIVATE).edit()
            .putString("registry_url", "$base/files/registry.json").commit()
        assertEquals("1.4.0", graph.updateChecker.check("1.0.0")?.latestVersion)
        // Checking from the latest version itself reports no update.
        assertNull(graph.updateChecker.check("1.4.0"))
    }

    @Test
    fun crashLogWrittenByTheInstalledHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // A no-op default handler stops the thrown exception from reaching the test runner; the
        // crash log's installed handler wraps whatever is set here.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            graph.crashLog.install()
            // join waits until the thread's uncaught-exception handling has finished before the
            // log is read.
            Thread { throw IllegalStateException("boom at the guide") }.apply { start(); join() }
            assertTrue(graph.crashLog.read()!!.contains("boom at the guide"))
            graph.crashLog.clear()
            assertNull(graph.crashLog.read())
        } finally {
            // The original handler is restored so later tests keep normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun syncWorkerRunsADueSync() = runBlocking {
        // Robolectric's network is connected but not validated, which WorkManager's CONNECTED wants.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // WorkManager needs explicit initialisation under Robolectric before SyncScheduler can
        // enqueue work.
        WorkManager.initialize(app, Configuration.Builder().build())
        val id = graph.sourceRepository.add(m3u)
        SyncScheduler.schedule(app)
        var source = graph.database.sources().get(id)
        // The loop polls for up to 150 rounds of 100 ms, about 15 seconds, idling the main looper
        // each round so WorkManager can dispatch the job.
        for (i in 0 until 150) {
            // lastSyncEpochSec is set only once a sync of the source has run.
            if (source?.lastSyncEpochSec != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
            source = graph.database.sources().get(id)
        }
        assertNotNull(source?.lastSyncEpochSec)
        assertTrue(graph.database.channels().all().isNotEmpty())
    }
}
