/*
 * Checks how StunTurnUrl.tryParse reads STUN and TURN URIs into protocol, secure flag, host, port
 * and transport, and how CwmStunUtil filters a list of IceServer entries. Each test calls the
 * parsers directly with fixed inputs, so the tests share no state.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.codeWithMe.ice.IceServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl.Protocol.STUN
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl.Protocol.TURN
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl.Transport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CwmStunUtilTest {
  @Test
  fun `filters keep plain STUN servers and TURN servers with credentials over UDP or no transport`() {
    val servers = listOf(
      IceServer("stun:stun.example.org", null, null),
      IceServer("stun:10.0.0.1:19302", null, null),
      IceServer("stuns:secure.example.org", null, null),
      IceServer("stun:with.credentials.org", "user", "pass"),
      IceServer("turn:turn.example.org", "user", "pass"),
      IceServer("turn:udp.example.org?transport=udp", "user", "pass"),
      IceServer("turn:tcp.example.org?transport=tcp", "user", "pass"),
      IceServer("turns:tls.example.org", "user", "pass"),
      IceServer("turn:no.credential.org", "user", null),
      IceServer("turn:bad host", "user", "pass"),
    )
    // Only plain stun entries without credentials pass this filter, and a URI with no port gets
    // 3478.
    assertEquals(
      listOf(StunTurnUrl(STUN, false, "stun.example.org", 3478, null), StunTurnUrl(STUN, false, "10.0.0.1", 19302, null)),
      CwmStunUtil.filterSimpleStunServers(servers)
    )
    // The TURN filter returns the IceServer entries themselves; tcp transport, turns, a missing
    // credential and a host with a space are all dropped.
    assertEquals(listOf(servers[4], servers[5]), CwmStunUtil.filterTurnServers(servers))
  }

  @Test
  fun `schemes give the protocol and whether it is secure`() {
    assertEquals(StunTurnUrl(STUN, false, "h", 3478, null), StunTurnUrl.tryParse("stun:h"))
    // Secure schemes default to port 5349 and TLS transport, and TURN:h below shows that the
    // scheme ignores case.
    assertEquals(StunTurnUrl(STUN, true, "h", 5349, Transport.TLS), StunTurnUrl.tryParse("stuns:h"))
    assertEquals(StunTurnUrl(TURN, false, "h", 3478, null), StunTurnUrl.tryParse("TURN:h"))
    assertEquals(StunTurnUrl(TURN, true, "h", 5349, Transport.TLS), StunTurnUrl.tryParse("turns:h"))
  }

  @Test
  fun `hosts and ports`() {
    assertEquals("192.0.2.7", StunTurnUrl.tryParse("stun:192.0.2.7")?.host)
    // An IPv6 host keeps its brackets in host.
    assertEquals("[2001:db8::1]", StunTurnUrl.tryParse("stun:[2001:db8::1]:3479")?.host)
    assertEquals(3479, StunTurnUrl.tryParse("stun:[2001:db8::1]:3479")?.port)
    assertEquals(65535, StunTurnUrl.tryParse("turns:relay.example.org:65535")?.port)
  }

  @Test
  fun `transports of plain and secure TURN`() {
    assertEquals(Transport.UDP, StunTurnUrl.tryParse("turn:h?transport=udp")?.transport)
    assertEquals(Transport.TCP, StunTurnUrl.tryParse("turn:h:80?transport=TCP")?.transport)
    // On turns, udp becomes DTLS and tcp becomes TLS; the TCP value above shows that the transport
    // also ignores case.
    assertEquals(Transport.DTLS, StunTurnUrl.tryParse("turns:h?transport=udp")?.transport)
    assertEquals(Transport.TLS, StunTurnUrl.tryParse("turns:h?transport=tcp")?.transport)
  }

  @Test
  fun `what is not a STUN or TURN URI is rejected`() {
    // Each of these must give null: no host, another scheme, the // form, user info, an empty or
    // too large port, a transport on stun, an unknown transport or query key, a space, or a
    // bracketed non-IPv6 host.
    for (url in listOf(
      "", "stun:", "http:h", "stun://h", "stun:user@h", "stun:h:", "stun:h:65536", "stun:h:123456",
      "stun:h?transport=udp", "turn:h?transport=sctp", "turn:h?foo=bar", "turn:h x", "stun:[h]",
    )) {
      assertNull(StunTurnUrl.tryParse(url), url)
    }
  }
}
