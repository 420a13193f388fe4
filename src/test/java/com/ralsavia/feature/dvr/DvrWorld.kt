package com.ralsavia.feature.dvr

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.ralsavia.core.data.AiringEntity
import com.ralsavia.core.data.ChannelEntity
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.DvrSettings
import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.RecordingStatus
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.StandInServer

/**
 * The DVR's surroundings in a test: the app's own [DataGraph] (on Robolectric's per-test app), a guide
 * written into its database, the stand-in server playing the channels' streams on loopback, and the
 * alarm manager. Padding is off so recordings span their airings exactly.
 */
class DvrWorld : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = StandInServer.start()
    val base = "http://127.0.0.1:${server.port}"
    val repo = DataGraph.get(app).dvrRepository
    private val db = DataGraph.get(app).database
    private val am = shadowOf(app.getSystemService(AlarmManager::class.java))

    init {
        runBlocking { repo.setSettings(DvrSettings(startEarlyMinutes = 0, stopLateMinutes = 0, maxConcurrent = 2)) }
    }

    /** A channel playing [path] of the stand-in server. */
    fun channel(id: String, path: String) = runBlocking {
        db.channels().insertChannels(
            listOf(ChannelEntity(id, "src", "Channel $id", "Channel $id", null, null, id, null, base + path, 0, null)),
        )
    }

    /** An airing of [channel] from [startSec] to [endSec] seconds from now, written to the guide. */
    fun airing(channel: String, title: String, startSec: Long, endSec: Long): Airing {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val a = Airing("$channel@$startSec", ChannelId(channel), title, now.plusSeconds(startSec), now.plusSeconds(endSec))
        runBlocking {
            db.airings().insert(
                listOf(AiringEntity(a.id, channel, title, null, null, null, null, a.start.epochSecond, a.end.epochSecond, 1)),
            )
        }
        return a
    }

    /** The armed alarms, as (trigger time, intent they send). */
    fun alarms(): List<Pair<Instant, Intent>> =
        am.scheduledAlarms.map { Instant.ofEpochMilli(it.triggerAtTime) to shadowOf(it.operation).savedIntent }

    /** Sends every armed alarm's operation, as the system does when they fall due. */
    fun fireAlarms() = am.scheduledAlarms.forEach { am.fireAlarm(it) }

    /** The service the fired alarm started (or null when none was). */
    fun startedService(): ServiceController<RecordingService>? =
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(RecordingService::class.java, it) }

    /** Waits (real time: the recorder works on the IO dispatcher) until [id]'s recording leaves Scheduled and Recording. */
    fun awaitEnd(id: String, seconds: Long = 30): Recording {
        val until = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val r = runBlocking { repo.recording(id) }!!
            if (r.status != RecordingStatus.Scheduled && r.status != RecordingStatus.Recording) return r
            check(System.currentTimeMillis() < until) { "still ${r.status}" }
            Thread.sleep(100)
        }
    }

    override fun close() = server.stop()
}
