/*
 * Parses STUN and TURN URIs into protocol, security, host, port and transport, returning null for
 * anything else.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

// A STUN or TURN server URI (RFC 7064, RFC 7065). A secure scheme (stuns, turns) runs over TLS, or DTLS where udp is asked for.
data class StunTurnUrl(val protocol: Protocol, val secure: Boolean, val host: String, val port: Int, val transport: Transport?) {
  enum class Protocol { STUN, TURN }

  enum class Transport { UDP, TCP, TLS, DTLS }

  companion object {
    private const val DEFAULT_PORT = 3478
    private const val DEFAULT_SECURE_PORT = 5349

    // scheme ":" host [":" port] ["?transport=" transport]; the host is an IP literal in brackets, or a name or IPv4 address
    private val URI_REGEX = Regex(
      """([a-z]+):(\[[0-9a-f:.]+]|[a-z0-9\-._~%!$&'()*+,;=]+)(?::([0-9]{1,5}))?(?:\?transport=([a-z0-9\-._~]+))?""",
      RegexOption.IGNORE_CASE
    )

    // null for anything that is not a STUN or TURN URI
    fun tryParse(url: String): StunTurnUrl? {
      // matchEntire requires the whole string to match, and absent groups destructure as empty
      // strings.
      val (scheme, host, port, transportName) = URI_REGEX.matchEntire(url)?.destructured ?: return null
      val (protocol, secure) = when (scheme.lowercase()) {
        "stun" -> Protocol.STUN to false
        "stuns" -> Protocol.STUN to true
        "turn" -> Protocol.TURN to false
        "turns" -> Protocol.TURN to true
        else -> return null
      }
      // STUN URIs have no query
      if (protocol == Protocol.STUN && transportName.isNotEmpty()) return null
      // A missing port becomes 3478, or 5349 for a secure scheme. The regex allows five digits, so
      // 70000 passes it and is rejected next.
      val portNumber = if (port.isEmpty()) (if (secure) DEFAULT_SECURE_PORT else DEFAULT_PORT) else port.toInt()
      if (portNumber > 65535) return null
      // "turns:h?transport=udp" gives DTLS, "turn:h?transport=tcp" gives TCP, plain "turn:h" gives
      // null and so leaves the transport unchosen, and any other transport name fails.
      val transport = when (transportName.lowercase()) {
        "" -> if (secure) Transport.TLS else null
        "udp" -> if (secure) Transport.DTLS else Transport.UDP
        "tcp" -> if (secure) Transport.TLS else Transport.TCP
        else -> return null
      }
      // The host keeps its brackets for IP literals, such as "[::1]".
      return StunTurnUrl(protocol, secure, host, portNumber, transport)
    }
  }
}
