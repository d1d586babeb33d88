/*
 * Follows the power button when a profile is present: first the notification permission request,
 * then VPN consent, then the connect command, plus the declined-consent and disconnect paths.
 * Consent is driven by ShadowVpnService's prepare result and by results fed back with
 * receiveResult, and started services are read from the application's shadow.
 */
package com.rentetix.vpn

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import app.profile.Profile
import app.profile.VpnState
import app.profile.VpnStateHolder
import com.rentetix.vpn.bg.KEY
import com.rentetix.vpn.bg.RentetixVpnService
import model.VpnStatus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import store.ProfileStore

@RunWith(RobolectricTestRunner::class)
class PowerButtonTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun reset() {
        freshApp()
        // Uses the service test's KEY, so the screen has a valid profile.
        ProfileStore.add(Profile("p", KEY, 12, null))
    }

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun powerAsksNotificationsThenConsentThenConnects() {
        // A non-null prepare intent means the VPN consent screen must be shown.
        ShadowVpnService.setPrepareResult(Intent("test.VPN_CONSENT"))
        val activity = screen()
        activity.findViewById<RentetixButton>(R.id.power_button).performClick()
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        shadowOf(activity).nextStartedActivityForResult // the permission dialog
        assertNull(shadowOf(activity).nextStartedActivityForResult) // no consent before the answer
        // refused: the VPN consent still comes next
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("test.VPN_CONSENT", consent.intent.action)
        // Accepting consent sets CONNECTING at once and sends ACTION_CONNECT to the service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(VpnState.CONNECTING, VpnStateHolder.state.value.state)
        assertEquals(RentetixVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
    }

    @Test fun declinedConsentStartsNothingAndPowerWhileConnectedDisconnects() {
        // With notifications already granted, the click goes straight to consent.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val activity = screen()
        val power = activity.findViewById<RentetixButton>(R.id.power_button)
        power.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled consent leaves the state equal to a fresh VpnStatus and starts no service.
        assertEquals(VpnStatus(), VpnStateHolder.state.value)
        assertNull(shadowOf(app).nextStartedService)

        // While connected, power moves to DISCONNECTING and sends ACTION_DISCONNECT.
        VpnStateHolder.set(VpnState.CONNECTED)
        power.performClick()
        assertEquals(VpnState.DISCONNECTING, VpnStateHolder.state.value.state)
        assertEquals(RentetixVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
    }
}
