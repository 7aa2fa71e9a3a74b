package com.jetbrains.rd.platform.codeWithMe.network.turn

import java.net.InetSocketAddress

data class TurnServerAllocationInfo(
    val turnAddress: InetSocketAddress,
    val username: String,
    val password: String,
    val relayedAddress: InetSocketAddress,
    val mappedAddress: InetSocketAddress,
    val turnSocket: TurnDatagramSocketWrapper
) {
    /**
     * Computed once at construction from the data-class hash of all six constructor values, so
     * distinct allocations can share an id.
     */
    val allocationId = hashCode()
}
