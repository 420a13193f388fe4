/*
 * Tests the pairing server on the loopback address. The phone-side form is fetched and posted over
 * real HTTP through the session's code URL. Each accepted submission reaches the onSubmission
 * callback, which collects it in received.
 */
package com.ralsavia.core.pairing

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingServerTest {
    private val received = mutableListOf<PairingSubmission>()
    private val server = PairingServer(InetAddress.getLoopbackAddress(), onSubmission = { received += it })

    /**
     * Each test starts the server itself, and it is stopped after every test.
     */
    @After fun stop() = server.stop()

    /**
     * Posts the fields as a URL-encoded form and returns the status code with the response body.
     */
    private fun post(url: String, vararg fields: Pair<String, String>): Pair<Int, String> {
        val body = fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(body.toByteArray()) }
        // HttpURLConnection throws when inputStream is read for an error status, so the body of an
        // error comes from errorStream.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to stream.bufferedReader().readText()
    }

    @Test fun phoneSubmitsOnePlaylistThroughTheCodeUrl() {
        server.start()
        val url = server.urlFor("127.0.0.1")
        val form = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, form.responseCode)
        // A GET on the code URL serves the form, which has an m3u field.
        assertTrue(form.inputStream.bufferedReader().readText().contains("name=\"m3u\""))

        val (status, _) = post(url, "type" to "m3u", "m3u" to "http://127.0.0.1/list.m3u", "epg" to "http://127.0.0.1/g.xml")
        assertEquals(200, status)
        assertEquals(PairingSource.M3u("http://127.0.0.1/list.m3u"), received.single().source)
        assertEquals("http://127.0.0.1/g.xml", received.single().epgUrl)

        // Single use: the same code is gone after one submission.
        assertEquals(404, post(url, "type" to "m3u", "m3u" to "http://127.0.0.1/b.m3u").first)
        // The refused second post never reaches the callback.
        assertEquals(1, received.size)
    }

    @Test fun invalidFieldsAreRefusedWithTheirMessageAndTheCodeStaysUsable() {
        server.start()
        val url = server.urlFor("127.0.0.1")
        val (status, page) = post(url, "type" to "stalker", "portal" to "http://127.0.0.1/c/", "mac" to "00:1A:79")
        assertEquals(400, status)
        // A MAC of only three octets is refused with a message naming the field.
        assertTrue(page.contains("MAC address"))
        assertEquals(200, post(url, "type" to "stalker", "portal" to "http://127.0.0.1/c/", "mac" to "00-1a-79-00-00-01").first)
        // A dashed, lower-case MAC is stored colon-separated and upper-case, and only the valid
        // post was delivered.
        assertEquals(PairingSource.Stalker("http://127.0.0.1/c/", "00:1A:79:00:00:01"), received.single().source)
        // An unknown code gets a 404.
        assertEquals(404, (URL("http://127.0.0.1:${server.boundPort}/s/wrongcode").openConnection() as HttpURLConnection).responseCode)
    }

    @Test fun aServerStartedAgainAfterStopServesItsNewSession() {
        server.start()
        server.stop()
        server.start()
        // After a restart, the new session's URL answers.
        assertEquals(200, (URL(server.urlFor("127.0.0.1")).openConnection() as HttpURLConnection).responseCode)
    }
}
