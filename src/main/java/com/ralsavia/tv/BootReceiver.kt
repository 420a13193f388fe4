/*
 * Reschedules DVR recordings on boot, then reads saved settings and starts the main activity in a
 * new task when start-on-boot is enabled.
 */
package com.ralsavia.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ralsavia.core.ingest.SettingsCodec
import com.ralsavia.feature.dvr.DvrBoot

/** On boot, reschedules recordings and, if "start on boot" is enabled, launches the app. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only normal boot and quick-boot power-on broadcasts continue; every other action returns
        // early.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED
            && intent.action != "android.intent.action.QUICKBOOT_POWERON") return
        DvrBoot.reschedule(context)
        val prefs = context.getSharedPreferences("lot_settings", Context.MODE_PRIVATE)
        // If no settings string is stored, settings stay null, so the app is not launched.
        val settings = prefs.getString("app_settings", null)?.let { SettingsCodec.decode(it) }
        if (settings?.startOnBoot == true) {
            runCatching {
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
