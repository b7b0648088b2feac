package com.starmicronics.stario10.starxpandcommand.display

/**
 * Display cursor state.
 */
enum class CursorState {
    On,
    Blink,
    Off
}
