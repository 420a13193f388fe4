package com.ralsavia.tv

import android.app.Application

import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.data.SyncScheduler
import com.ralsavia.core.ingest.SettingsCodec

import java.time.Duration

class LotEpgApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed before the settings read and scheduling below.
        DataGraph.get(this).crashLog.install()
        // Schedule the background sync using the last-saved refresh interval.
        val json = getSharedPreferences("lot_settings", MODE_PRIVATE).getString("app_settings", null)
        // Uses 24 hours when nothing is saved, decoding gives null, or the field is null.
        val hours = json?.let { SettingsCodec.decode(it)?.refreshIntervalHours } ?: 24
        SyncScheduler.schedule(this, interval = Duration.ofHours(hours.toLong()))
    }
}
