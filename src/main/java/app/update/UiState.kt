package app.update

/** How the power button looks: off, on, the connecting glow, or an error. */
enum class UiState { OFF, ON, CONNECTING, ERROR }
