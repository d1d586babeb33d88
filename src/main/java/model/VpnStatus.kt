package model

import app.profile.VpnState

/** A snapshot of the VPN state with the message that goes with it (an error's text). */
data class VpnStatus @JvmOverloads constructor(
    @JvmField val state: VpnState = VpnState.DISCONNECTED,
    @JvmField val message: String? = null,
)
