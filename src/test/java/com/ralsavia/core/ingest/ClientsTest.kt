/*
 * Runs the XtreamClient, the Stalker classes and GuideHelper against one StandInServer on a
 * loopback port. The companion starts that server once before any test and stops it after all of
 * them, so every test builds its addresses from the same port through base. Each test drives a
 * client or SourceSync through the shared UrlConnectionFetcher. It then checks the parsed
 * channels, the guide coverage and the resolved play links, and the errors raised for a wrong
 * password, an unknown box and an API key that would be sent over plain http.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.time.Instant
import java.time.ZoneId
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import stubs.server.StandInServer

/** The Xtream and Stalker clients against the stand-in servers on loopback. */
class ClientsTest {
    companion object {
        private lateinit var server: StandInServer
        /**
         * A getter rather than a stored value, so it is built only after start() has assigned a
         * port.
         */
        private val base get() = "http://127.0.0.1:${server.port}"

        @BeforeClass @JvmStatic fun start() { server = StandInServer.start() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    /**
     * One fetcher serves every test, and the Stalker sync passes it in both fetcher slots.
     */
    private val http = UrlConnectionFetcher()

    @Test fun xtreamAccountSyncsItsLiveStreamsAndGuide() {
        val account = XtreamAccount("127.0.0.1:${server.port}/player_api.php?username=x", "demo", "demo")
        val info = XtreamClient(account, http).login()
        assertEquals(listOf("m3u8", "ts"), info.allowedFormats)
        assertEquals(ZoneId.of("Europe/Rome"), info.serverTimezone)

        // The arguments are the source, an empty rule list, no guide overrides and no previous
        // result.
        val outcome = SourceSync(http).sync(SourceInput.Xtream("x", account), emptyList(), emptyMap(), null)
        assertEquals(6, outcome.channels.size)
        val first = outcome.channels.first()
        assertEquals("News One HD" to listOf("News"), first.channel.name to first.channel.groups)
        assertEquals(3, first.channel.catchup!!.windowDays)
        assertEquals("$base/live/demo/demo/1.ts", first.streamUrl)
        assertEquals(listOf("News", "International"), outcome.channels[1].channel.groups)
        assertEquals(null, outcome.guides.single().error)
        // The coverage key joins the source id "x" and the stream id 1 as "x:1".
        assertTrue(outcome.publish!!.generation.coverage.getValue(ChannelId("x:1")).airings.isNotEmpty())
        assertTrue(outcome.account!!.authenticated)
    }

    @Test fun xtreamRejectsAWrongPassword() {
        val client = XtreamClient(XtreamAccount(base, "demo", "wrong"), http)
        assertFalse(client.login().authenticated)
        try {
            // After a refused login the guide call must fail with the server's HTTP 401, not
            // return an empty guide.
            client.guide(AiringCollector(emptyList()))
            fail("the guide needs a login")
        } catch (e: HttpStatusException) {
            assertEquals(401, e.code)
        }
    }

    @Test fun stalkerPortalSyncsItsChannelsAndResolvesPlayLinks() {
        // Stalker sync takes a second fetcher, and UrlConnectionFetcher fills both roles here.
        val outcome = SourceSync(http, http).sync(
            SourceInput.Stalker("st", "127.0.0.1:${server.port}/c/", "00:1a:79:00:00:01"), emptyList(), emptyMap(), null,
        )
        val first = outcome.channels.first()
        assertEquals(6, outcome.channels.size)
        assertEquals(listOf("News"), first.channel.groups)
        assertEquals("news.one", first.channel.epgChannelId)
        // The portal's archive of 72 hours is three days of catch-up.
        assertEquals(3, first.channel.catchup!!.windowDays)
        // The synced stream URL is a portal reference that still has to be resolved into a
        // playable link, as done below.
        assertTrue(StalkerLinks.isStalker(first.streamUrl))

        // The MAC is upper case here, while the sync used lower case, so both spellings are
        // accepted.
        val account = StalkerAccount("$base/stalker_portal/c/", "00:1A:79:00:00:01")
        // The endpoint replaces the trailing "c/" segment of the portal address with
        // "server/load.php".
        assertEquals("$base/stalker_portal/server/load.php", account.endpoint)
        val client = StalkerClient(account, http)
        assertEquals("demo box", client.getProfile().name)
        assertEquals("News", client.genres().first().title)
        val link = StalkerLinkResolver(http).resolve(first.streamUrl, account)
        assertTrue(link, link.startsWith("$base/play/") && link.endsWith("/1.ts"))
        // The resolved link must really stream: the read body has to be exactly 12,032 bytes.
        assertEquals(12_032, http.open(link).use { it.readBytes().size })
    }

    @Test fun stalkerRefusesAnUnknownBox() {
        val client = StalkerClient(StalkerAccount("$base/c/", "00:1A:79:FF:FF:FF"), http)
        try {
            // The handshake for an unregistered MAC throws LoginRejected, which classify maps to
            // the non-retried login failure.
            client.handshake()
            fail("an unknown MAC gets no token")
        } catch (e: LoginRejected) {
            assertEquals(SyncFailure.LoginRejected, SyncFailure.classify(e))
        }
        // Only five octets, so the format check fails, and the constructor enforces the same check
        // by throwing IllegalArgumentException.
        assertFalse(StalkerAccount.isValidMac("00:1A:79:00:00"))
        try {
            StalkerAccount("$base/c/", "not a mac")
            fail("the MAC is checked")
        } catch (_: IllegalArgumentException) {
        }
    }

    @Test fun guideHelperSuggestionsBecomeWizardProposals() {
        val film4 = Channel(ChannelId("s:3"), "UK: Film4", null)
        // Two guide entries compete for the channel, one plain and one with "+1", so the helper
        // has to choose.
        val guide = listOf(XmltvChannel("film4.uk", listOf("Film4")), XmltvChannel("film4p1.uk", listOf("Film4 +1")))
        val review = Wizard.matching(listOf(film4), guide)
        val helper = GuideHelper(GuideHelperConfig("$base/helper/chat"), HttpUrlPostFetcher())
        val suggestions = helper.matchSuggestions(review)
        assertEquals("film4.uk", suggestions.getValue(film4.id).first().id)
        // The helper's suggestions go in as the last argument, and only proposals with Suggested
        // evidence come from them.
        val session = WizardProposals.build(
            listOf(film4), emptyList(), guide, emptySet(), emptyMap(), Instant.now(), false, suggestions,
        )
        val suggested = session.proposalsFor(WizardStep.MATCHING).filter { it.evidence == EvidenceKind.Suggested }
        assertEquals(mapOf(film4.id to "film4.uk"), suggested.first().overrides)
        // No helper to reach, or a key that would go out in clear text: no suggestions.
        assertEquals(emptyMap<ChannelId, List<HelperSuggestion>>(), GuideHelper(GuideHelperConfig("http://127.0.0.1:1/chat"), HttpUrlPostFetcher()).matchSuggestions(review))
        // matchChannel reports this refusal as a HelperResult.Unavailable value with a reason
        // instead of throwing.
        assertEquals(
            HelperResult.Unavailable("Key is only sent over https"),
            GuideHelper(GuideHelperConfig("$base/helper/chat", apiKey = "k"), HttpUrlPostFetcher()).matchChannel("Film4", listOf(HelperCandidate("a", "A"))),
        )
    }
}
