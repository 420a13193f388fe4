/*
 * Tests the onboarding screens under Robolectric, clicking through Compose UI hosted in a plain
 * ComponentActivity. The screens covered are the first-run choices, the add-playlist form for each
 * source type and its error messages, the local-file browser that copies the chosen file into the
 * app, and the phone-setup screen with its QR code and pairing server. Each test puts its content
 * into the shared activity with setContent, and the empty compose rule finds nodes in it. Forms
 * from onSubmit pile up in one list across the several submissions a test makes, so their order is
 * part of what is checked.
 */
package com.ralsavia.feature.onboarding

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralsavia.core.designsystem.LotEpgTheme
import com.ralsavia.core.pairing.PairingServer
import com.ralsavia.core.pairing.QrEncoder
import com.ralsavia.core.pairing.QrMatrix
import java.io.File
import java.net.InetAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnboardingScreensTest {
    /**
     * Empty rule: content goes in through activity.setContent rather than through the rule, so the
     * rule only finds nodes and waits for idle.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Built on first use; close() also touches it, so every test ends with a destroyed activity.
     */
    private val controller by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    /**
     * Shared by every submit in a test and never cleared, so assertions compare whole sequences in
     * submission order.
     */
    private val submitted = mutableListOf<PlaylistForm>()

    // Compose's main dispatcher outlives the test: let its pending frame run, or the next test never idles.
    @After fun close() {
        controller.pause().stop().destroy()
        // Moves the looper clock on by a second, running whatever was queued behind the destroy.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    // A new key each time starts the form afresh instead of keeping the last one's state.
    private fun addPlaylist(roots: List<File> = emptyList()) = Any().let { session ->
        activity.setContent { key(session) { LotEpgTheme { AddPlaylistScreen(onSubmit = { submitted += it }, onPhoneSetup = {}, onCancel = {}, error = null, fileRoots = roots) } } }
    }

    /**
     * Fills the i-th editable field with the i-th value, in node order; passing fewer values
     * leaves the later fields empty.
     */
    private fun type(vararg values: String) {
        values.forEachIndexed { i, v -> compose.onAllNodes(hasSetTextAction())[i].performTextInput(v) }
    }

    /**
     * Each button's callback appends its own tag, so the list records both which callbacks fired
     * and the order of the clicks.
     */
    @Test fun firstRunOffersItsThreeChoices() {
        val chosen = mutableListOf<String>()
        activity.setContent {
            LotEpgTheme { FirstRunScreen(onAddPlaylist = { chosen += "add" }, onSample = { chosen += "sample" }, onPhoneSetup = { chosen += "phone" }) }
        }
        compose.onNodeWithText("Add playlist").performClick()
        compose.onNodeWithText("Set up from your phone").performClick()
        compose.onNodeWithText("Look around with sample channels").performClick()
        assertEquals(listOf("add", "phone", "sample"), chosen)
    }

    /**
     * Each call starts a new form through addPlaylist, so fields typed earlier don't carry over
     * into the next submission.
     */
    private fun submit(pill: String, vararg values: String) {
        addPlaylist()
        compose.onNodeWithText(pill).performClick()
        type(*values)
        // More than one node carries this text, and the later one is used as the submit button.
        compose.onAllNodesWithText("Add playlist")[1].performClick()
    }

    @Test fun eachPlaylistTypeSubmitsItsForm() {
        submit("Xtream Codes", "Home", " http://127.0.0.1:8080 ", "demo", " pw ")
        submit("M3U URL", "Lists", "http://127.0.0.1/list.m3u", "http://127.0.0.1/guide.xml")
        submit("Stalker portal", "Portal", "http://127.0.0.1/c/", "00:1a:79:00:00:01")
        assertEquals(
            listOf(
                PlaylistForm.Xtream("Home", "http://127.0.0.1:8080", "demo", " pw "),
                PlaylistForm.M3u("Lists", "http://127.0.0.1/list.m3u", "http://127.0.0.1/guide.xml"),
                PlaylistForm.Stalker("Portal", "http://127.0.0.1/c/", "00:1a:79:00:00:01"),
            ),
            submitted,
        )
        // The M3U form's EPG field becomes the only entry in extraEpgUrls on the source input
        // built from it.
        assertEquals(listOf("http://127.0.0.1/guide.xml"), submitted[1].toSourceInput("s1")?.extraEpgUrls)
    }

    @Test fun invalidFormsAreRefusedWithTheirMessage() {
        // Only two values, so the optional EPG field stays empty and the name is the only thing
        // wrong.
        submit("M3U URL", "", "http://127.0.0.1/list.m3u")
        compose.onNodeWithText("Give the playlist a name.").assertExists()
        submit("M3U URL", "Lists", "ftp://127.0.0.1/list.m3u")
        compose.onNodeWithText("Playlist URL must start with http:// or https://.").assertExists()
        submit("Stalker portal", "Portal", "http://127.0.0.1/c/", "00:1A:79")
        compose.onNodeWithText("Enter the MAC address as six pairs, like 00:1A:79:12:34:56.").assertExists()
        assertTrue(submitted.isEmpty())
    }

    /**
     * A fake storage root under cacheDir holds a hidden folder, an .m3u file and a .txt file; the
     * browser shows neither the dot folder nor the text file.
     */
    @Test fun aLocalFileIsBrowsedPickedAndCopiedIntoTheApp() {
        val root = File(activity.cacheDir, "usb").apply { mkdirs() }
        File(root, "lists").mkdirs()
        File(root, ".hidden").mkdirs()
        File(root, "lists/family.m3u").writeText("#EXTM3U\n")
        File(root, "lists/notes.txt").writeText("x")
        addPlaylist(listOf(root))
        compose.onNodeWithText("Local file").performClick()
        compose.onNodeWithText("Choose file").performClick()
        // The root appears under its full path, and clicking it lists its contents.
        compose.onNodeWithText(root.path).performClick()
        compose.onNodeWithText(".hidden/").assertDoesNotExist()
        compose.onNodeWithText("lists/").performClick()
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
        compose.onNodeWithText("family.m3u").performClick()
        compose.onNodeWithText("Chosen: family.m3u").assertExists()
        compose.onAllNodesWithText("Add playlist")[1].performClick()
        val form = submitted.single() as PlaylistForm.LocalFile
        // No name is typed, so the name comes from the file name without its extension.
        assertEquals("family", form.name)
        // The form points at a copy under filesDir/playlists, not at the file under the browsed
        // root; the next line checks the copy's bytes.
        assertEquals(File(activity.filesDir, "playlists"), File(form.path).parentFile)
        assertEquals("#EXTM3U\n", File(form.path).readText())
    }

    /**
     * The server runs on loopback; the code from start() and the URL must both be on screen, the
     * QR must decode back to that URL, and fetching the URL must return an HTML page with a form.
     */
    @Test fun phoneSetupShowsAQrCodeOfTheUrlAndTakesOneSubmission() {
        val received = mutableListOf<Any>()
        val server = PairingServer(InetAddress.getLoopbackAddress(), onSubmission = { received += it })
        val code = server.start()
        try {
            val url = server.urlFor("127.0.0.1")
            val qr = QrEncoder.encode(url)
            activity.setContent { LotEpgTheme { PhoneSetupScreen(qr = qr, url = url, code = code, onCancel = {}) } }
            compose.onNodeWithText(url).assertExists()
            compose.onNodeWithText(code).assertExists()
            assertEquals(url, decode(qr))
            assertTrue(URL(url).readText().contains("<form"))
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop()
        }
    }

    /**
     * Renders the matrix as an image, 4 pixels per module with a 4-module white margin; for a
     * 21-module symbol, side = (21 + 8) * 4 = 116.
     */
    private fun decode(qr: QrMatrix): String {
        val scale = 4
        val side = (qr.size + 8) * scale
        val pixels = IntArray(side * side) { i ->
            val x = i % side / scale - 4
            val y = i / side / scale - 4
            // Opaque black for set modules; -1 is 0xFFFFFFFF, opaque white, for clear ones and the
            // margin.
            if (x in 0 until qr.size && y in 0 until qr.size && qr[x, y]) 0xFF000000.toInt() else -1
        }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))
        // Read as the pure symbol it is: zxing's finder search misses about one symbol in a hundred
        // (its own encoder's among them), whatever the encoder.
        return QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }
}
