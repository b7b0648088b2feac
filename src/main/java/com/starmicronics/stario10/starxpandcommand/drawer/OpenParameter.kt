package com.starmicronics.stario10.starxpandcommand.drawer

/**
 * Opens the drawer on a channel (default No1) with a drive pulse of onTime ms (default 200).
 */
class OpenParameter {
    var channel: Channel = Channel.No1
        private set
    var onTime: Int = 200
        private set

    /**
     * Setters return this so calls chain, for example
     * OpenParameter().setChannel(Channel.No2).setOnTime(300).
     */
    fun setChannel(channel: Channel): OpenParameter = apply { this.channel = channel }

    fun setOnTime(onTime: Int): OpenParameter = apply { this.onTime = onTime }
}
