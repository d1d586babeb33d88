/*
 * Checks what MainActivity shows for each state in VpnStateHolder. Without a profile, it checks
 * which views are present. With one, it checks the status text and colour, the dot tint, and the
 * power button's state and enabled flag. States are set on VpnStateHolder directly, and the main
 * looper is idled so the screen has applied them before its views are read.
 */
package com.rentetix.vpn

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.profile.Profile
import app.profile.VpnState
import app.profile.VpnStateHolder
import app.update.UiState
import com.rentetix.vpn.bg.RentetixVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import store.ProfileStore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Its label Netherlands-1 is what the server card's flag and name are derived from.
     */
    private val key = "vless://0f1e2d3c-aaaa-bbbb-cccc-123456789abc@nl.example.net:443?security=tls#Netherlands-1"

    @Before
    fun setUp() {
        freshApp()
    }

    @Test
    fun noProfileShowsOnlyTheAddKeyButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // With no profile, power opens the add-key sheet instead of connecting.
        activity.powerBtn.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.key_input))
        // Even while connecting, a screen with no profile keeps the status pill and server card
        // hidden and the power button enabled.
        VpnStateHolder.set(VpnState.CONNECTING)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.statusPill.visibility)
        assertEquals(View.GONE, activity.serverCard.visibility)
        assertEquals(View.VISIBLE, activity.addKeyBtn.visibility)
        assertEquals(true, activity.powerBtn.isEnabled)
        assertEquals("Версия 1.2.2", activity.findViewById<TextView>(R.id.version_text).text.toString())
    }

    @Test
    fun statusFollowsEachState() {
        ProfileStore.add(Profile("p1", key, 12, null))
        // A created service keeps the states set below from falling back to DISCONNECTED, which
        // the last test shows happens within a second when there is none.
        Robolectric.buildService(RentetixVpnService::class.java).create()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.serverCard.visibility)
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1", activity.serverFlag.text.toString())
        // The name is the label without its -1 suffix.
        assertEquals("Netherlands", activity.serverName.text.toString())
        // Each case is a state, an optional message, and the expected text, colour resource and
        // button UiState; ERROR shows its message when one is given and a default text otherwise.
        val cases = listOf(
            Triple(VpnState.CONNECTING, null, Triple("Подключение…", R.color.status_connecting, UiState.CONNECTING)),
            Triple(VpnState.CONNECTED, null, Triple("Подключено", R.color.status_connected, UiState.ON)),
            Triple(VpnState.DISCONNECTING, null, Triple("Отключение…", R.color.status_connecting, UiState.CONNECTING)),
            Triple(VpnState.DISCONNECTED, null, Triple("Отключено", R.color.status_disconnected, UiState.OFF)),
            Triple(VpnState.ERROR, "сервер недоступен", Triple("сервер недоступен", R.color.status_error, UiState.ERROR)),
            Triple(VpnState.ERROR, null, Triple("Ошибка подключения", R.color.status_error, UiState.ERROR)),
        )
        for ((state, message, expected) in cases) {
            VpnStateHolder.set(state, message)
            ShadowLooper.idleMainLooper()
            assertEquals(expected.first, activity.statusText.text.toString())
            assertEquals(ContextCompat.getColor(activity, expected.second), activity.statusText.currentTextColor)
            assertEquals(ContextCompat.getColor(activity, expected.second), activity.statusDot.backgroundTintList!!.defaultColor)
            assertEquals(expected.third, activity.powerBtn.uiState)
            // Power is disabled during the two transitional states and enabled in the others.
            assertEquals(state != VpnState.CONNECTING && state != VpnState.DISCONNECTING, activity.powerBtn.isEnabled)
            if (state == VpnState.CONNECTED) {
                // Half a second after connecting, the button's rotation is back at 0.
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
                assertEquals(0f, activity.powerBtn.rotation)
            }
        }
    }

    @Test
    fun refreshWithNoServiceFallsBackToDisconnected() {
        ProfileStore.add(Profile("p1", key, 12, null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        VpnStateHolder.set(VpnState.CONNECTED)
        ShadowLooper.idleMainLooper()
        assertEquals("Подключено", activity.statusText.text.toString())
        // After one second of looper time the screen finds no service and resets the shared state
        // to DISCONNECTED.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(VpnState.DISCONNECTED, VpnStateHolder.state.value.state)
        assertEquals("Отключено", activity.statusText.text.toString())
    }
}
