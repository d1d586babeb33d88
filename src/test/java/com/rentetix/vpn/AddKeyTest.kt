/*
 * Tests adding keys through MainActivity's add-key sheet and removing them through ProfileSheet,
 * reading the results back from ProfileStore after freshApp resets process state. submit opens the
 * sheet, types into key_input and taps confirm; success closes the sheet, while failure keeps it
 * open with key_error shown. Subscription links are served by a local HttpServer from serving.
 * submitLink keeps the main looper running until the expected profile appears, since that profile
 * is stored only after the fetch.
 */
package com.rentetix.vpn

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.profile.Profile
import app.update.ProfileSheet
import app.update.UpdateDialogClickListener
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import store.ProfileStore
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AddKeyTest {
    /**
     * Two keys told apart by host, port and label; stored raw strings are compared against them.
     */
    private val a = "vless://11111111-aaaa-bbbb-cccc-123456789abc@a.example.net:443?security=tls#Alpha"
    private val b = "vless://22222222-aaaa-bbbb-cccc-123456789abc@b.example.net:8443#Beta"
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        freshApp()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun submit(text: String): Dialog {
        activity.showAddKeyDialog()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<TextView>(R.id.key_input).setText(text)
        sheet.findViewById<View>(R.id.confirm_button).performClick()
        return sheet
    }

    /** Serves each body under its path while [block] runs with the server's address. */
    private fun serving(vararg bodies: Pair<String, ByteArray>, block: (String) -> Unit) {
        // Port 0 lets the system pick a free port; block receives the matching localhost base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 makes HttpServer send the body chunked, with no set length.
        for ((path, body) in bodies) server.createContext(path) { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body) } }
        server.start()
        try { block("http://localhost:${server.address.port}") } finally { server.stop(0) }
    }

    /** Submits a subscription link and runs the main looper while [fetching] holds, 10 s at most. */
    private fun submitLink(link: String, fetching: () -> Boolean): Dialog {
        val sheet = submit(link)
        val deadline = System.currentTimeMillis() + 10_000
        // If the deadline passes the loop just ends, and the caller's assertions report the
        // failure.
        while (fetching() && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        return sheet
    }

    /**
     * Collects the text of every TextView under v, depth first in child order.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun twoKeysAreStoredAndTheLastIsActive() {
        // Surrounding spaces and the newline are trimmed, so the stored raw equals a.
        assertFalse(submit("  $a\n").isShowing)
        val sheet = submit(b)
        assertFalse(sheet.isShowing)
        // Profiles keep the order they were added in; the last one added becomes current and names
        // the server card by its label.
        assertEquals(listOf(a, b), ProfileStore.profiles().map { it.raw })
        assertEquals(b, ProfileStore.current()!!.raw)
        assertEquals("Beta", activity.serverName.text.toString())
    }

    @Test
    fun badKeysShowTheirMessageAndKeepTheSheet() {
        // The third key has no port, so its message quotes an empty port.
        for ((key, message) in listOf(
            "" to "Вставьте ключ",
            "ss://abc@h:1" to "Ключ должен начинаться с vless://",
            "vless://u@a.example.net" to "В ключе неверный порт: «»",
        )) {
            val sheet = submit(key)
            val error = sheet.findViewById<TextView>(R.id.key_error)
            assertEquals(message, error.text.toString())
            assertEquals(View.VISIBLE, error.visibility)
            assertTrue(sheet.isShowing)
            // Editing the input hides the error again.
            sheet.findViewById<TextView>(R.id.key_input).append("x")
            assertEquals(View.GONE, error.visibility)
            sheet.dismiss()
        }
        assertEquals(emptyList<Profile>(), ProfileStore.profiles())
    }

    @Test
    fun subscriptionLinksPlainAndBase64GiveTheirFirstKey() = serving(
        "/plain" to "$a\r\n$b\n".toByteArray(), "/b64" to Base64.getEncoder().encode("$b\n$a".toByteArray()),
    ) { base ->
        val links = listOf("/plain", "/b64").map { base + it }
        for ((i, link) in links.withIndex()) {
            // Waits until a profile beyond the i already stored exists.
            assertFalse(submitLink(link) { ProfileStore.profiles().size <= i }.isShowing)
        }
        val stored = ProfileStore.profiles()
        assertEquals(listOf(a, b), stored.map { it.raw })
        // Each profile remembers the link it came from, and the second becomes current.
        assertEquals(links, stored.map { it.subUrl })
        assertEquals(stored[1], ProfileStore.current())
    }

    @Test
    fun aSubscriptionGivesItsFirstKeyThatParses() = serving("/" to "vless://@de.example.net:443\n$b".toByteArray()) { base ->
        submitLink("$base/") { ProfileStore.profiles().isEmpty() }
        assertEquals(listOf(b), ProfileStore.profiles().map { it.raw })
    }

    @Test
    fun deletingRedrawsTheListAndClosesTheSheetWhenEmpty() {
        val alpha = Profile("alpha", a, 12, null).also { ProfileStore.add(it) }
        val beta = Profile("beta", b, 12, null).also { ProfileStore.add(it) }
        val sheet = ProfileSheet(activity).apply { show() }
        val dialog = sheet.dialog!!
        // The positive button of an UpdateDialogClickListener on the sheet removes beta; alpha
        // becomes current, and the sheet stays open, redrawn with only alpha's row.
        UpdateDialogClickListener(sheet, beta, 0).onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(alpha), ProfileStore.profiles())
        assertEquals(alpha, ProfileStore.current())
        assertTrue(dialog.isShowing)
        val rows = texts(dialog.window!!.decorView).filter { "Alpha" in it || "Beta" in it }
        assertEquals(listOf("✓ \uD83C\uDF10  Alpha"), rows)
        // Removing the last profile clears current and closes the sheet.
        UpdateDialogClickListener(sheet, alpha, 0).onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(emptyList<Profile>(), ProfileStore.profiles())
        assertEquals(null, ProfileStore.current())
        assertFalse(dialog.isShowing)
    }
}
