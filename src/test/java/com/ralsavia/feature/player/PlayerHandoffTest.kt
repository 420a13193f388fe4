/*
 * Tests two ways out of the in-app player under Robolectric: picture-in-picture, which PipHelper
 * enters only when the package manager reports the PiP feature, and ExternalPlayer, which sends a
 * VIEW intent carrying the stream URL and title. The shadow package manager switches the feature
 * off and on and registers a fake VLC activity with a matching intent filter, so each case sees
 * the device setup it needs.
 */
package com.ralsavia.feature.player

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerHandoffTest {
    @Test fun pipIsEnteredWhereTheSystemOffersItAndRefusedWhereNot() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pm = shadowOf(activity.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        assertFalse(PipHelper.enter(activity))
        assertFalse(activity.isInPictureInPictureMode)
        pm.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertTrue(PipHelper.enter(activity))
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test fun externalPlayerGetsAViewIntentWithUrlAndTitleAndItsAbsenceIsReported() {
        val app = RuntimeEnvironment.getApplication()
        // With activity checks on, starting an intent no activity can handle fails, so open()
        // reports that no external player exists.
        shadowOf(app).checkActivities(true)
        val url = "http://127.0.0.1:9/live/news.ts"
        assertFalse(ExternalPlayer.open(app, url, "Harbour News"))

        val vlc = ComponentName(ExternalPlayer.VLC, "org.videolan.vlc.StartActivity")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(vlc)
        // The filter accepts VIEW with the default category, the http scheme and video types,
        // which the intent for an http .ts URL has to match.
        pm.addIntentFilterForActivity(
            vlc,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
                addDataType("video/*")
            },
        )
        assertTrue(ExternalPlayer.open(app, url, "Harbour News"))
        // The intent open() actually started, taken from the shadow application's queue.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, sent.action to sent.dataString)
        assertEquals("Harbour News", sent.getStringExtra(Intent.EXTRA_TITLE))
    }
}
