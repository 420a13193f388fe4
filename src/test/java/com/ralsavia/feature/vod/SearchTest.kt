package com.ralsavia.feature.vod

import android.app.Application
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.speech.RecognizerIntent
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser

/** Android TV global search through the app's content provider, and the voice recogniser's result. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lineup = listOf(
        Channel(ChannelId("s1:harbour 1"), "Harbour News", "101"),
        Channel(ChannelId("s1:n24"), "News 24", null),
        Channel(ChannelId("s1:sport"), "Sport", "7"),
    )

    /** The authority searchable.xml names; the resolver finds the provider by the manifest's. */
    private val authority = app.resources.getXml(R.xml.searchable).run {
        while (next() != XmlPullParser.START_TAG) Unit
        getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority")
    }

    private fun rows(path: String, vararg args: String): List<List<String?>> =
        app.contentResolver.query(Uri.parse("content://$authority/$path"), null, null, arrayOf(*args), null)!!.use { c: Cursor ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    @After fun clear() {
        GlobalSearchProvider.source = null
    }

    @Test fun providerAnswersChannelHitsWithTheirLinks() {
        // The source as AppState.onSnapshot sets it.
        GlobalSearchProvider.source = { q ->
            Browse.searchChannels(q, lineup).take(10).map { c ->
                SearchHit(c.id.value, c.name, c.displayNumber?.let { "Channel $it" }, intentData = "lotg://channel/" + Uri.encode(c.id.value))
            }
        }
        val hits = rows("${SearchManager.SUGGEST_URI_PATH_QUERY}/news")
        assertEquals(listOf("News 24", "Harbour News"), hits.map { it[1] })
        assertEquals(listOf("s1:harbour 1", "Harbour News", "Channel 101", null, null, Intent.ACTION_VIEW, "lotg://channel/s1%3Aharbour%201", "s1:harbour 1"), hits[1])
    }

    @Test fun providerQueryFromArgsCappedAndNeverFailing() {
        val asked = mutableListOf<String>()
        GlobalSearchProvider.source = { q -> asked += q; List(40) { SearchHit("$it", "Hit $it", intentData = "lotg://channel/$it") } }
        assertEquals(GlobalSearchProvider.MAX_HITS, rows(SearchManager.SUGGEST_URI_PATH_QUERY, "sport").size)
        assertEquals(emptyList<Any>(), rows("${SearchManager.SUGGEST_URI_PATH_QUERY}/ "))
        assertEquals(listOf("sport"), asked)
        GlobalSearchProvider.source = { error("no lineup") }
        assertEquals(emptyList<Any>(), rows("${SearchManager.SUGGEST_URI_PATH_QUERY}/news"))
    }

    @Test fun recogniserResultGivesTheQuery() {
        assertFalse(VoiceSearch.isAvailable(app.packageManager))
        val recogniser = ComponentName("org.example.speech", "org.example.speech.Recognise")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(recogniser)
            addIntentFilterForActivity(recogniser, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        assertTrue(VoiceSearch.isAvailable(app.packageManager))
        assertEquals("Search channels and shows", VoiceSearch.intent().getStringExtra(RecognizerIntent.EXTRA_PROMPT))

        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" ", " harbour news "))
        assertEquals("harbour news", VoiceSearch.parseResult(result))
        assertNull(VoiceSearch.parseResult(Intent()))
    }
}
