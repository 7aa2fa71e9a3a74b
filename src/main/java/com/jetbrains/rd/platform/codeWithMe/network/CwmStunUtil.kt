package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.codeWithMe.ice.IceServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl

object CwmStunUtil {

    // Servers without username and credential, parsed to STUN urls over UDP or with no transport given
    fun filterSimpleStunServers(servers: List<IceServer>): List<StunTurnUrl> {
        return servers.filter { server: IceServer -> server.username() == null && server.credential() == null }
            .mapNotNull {
            s: IceServer -> StunTurnUrl.tryParse(s.url())
        }
            .filter {
            u: StunTurnUrl -> u.protocol == StunTurnUrl.Protocol.STUN && (u.transport == StunTurnUrl.Transport.UDP || u.transport == null)
        }
    }

    // Servers with username and credential whose url is TURN over UDP or with no transport given
    fun filterTurnServers(servers: List<IceServer>): List<IceServer> {
        return servers.filter { server: IceServer -> server.username() != null && server.credential() != null }
            .filter {
            s: IceServer ->
            val parsed: StunTurnUrl? = StunTurnUrl.tryParse(s.url())
            val protocol: StunTurnUrl.Protocol? = parsed?.protocol
            val transport: StunTurnUrl.Transport? = parsed?.transport
            protocol == StunTurnUrl.Protocol.TURN && (transport == StunTurnUrl.Transport.UDP || transport == null)
        }
    }
}
