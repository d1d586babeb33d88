package app.profile

/** The VPN's connection state as the service reports it. */
enum class VpnState { CONNECTED, CONNECTING, DISCONNECTING, DISCONNECTED, ERROR }
