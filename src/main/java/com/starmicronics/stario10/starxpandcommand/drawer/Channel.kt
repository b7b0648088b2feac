package com.starmicronics.stario10.starxpandcommand.drawer

/**
 * Drawer channel; written as "No.1" and "No.2".
 */
enum class Channel {
    /**
     * Names cannot hold a dot, hence No1 for channel No.1.
     */
    No1,
    No2
}
