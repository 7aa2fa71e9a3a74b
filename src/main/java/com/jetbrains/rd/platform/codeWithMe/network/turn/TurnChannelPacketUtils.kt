/*
 * Builds and reads TURN ChannelData messages in network byte order.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import java.nio.ByteBuffer

// TURN ChannelData messages (RFC 5766, section 11.4): channel number and length, two bytes each, then the data
object TurnChannelPacketUtils {
  private const val HEADER_SIZE = 4

  /**
   * putChar writes the channel as two big-endian bytes.
   */
  fun formatPacket(channel: Char, data: ByteArray): ByteArray =
    ByteBuffer.allocate(HEADER_SIZE + data.size).putChar(channel).putShort(data.size.toShort()).put(data).array()

  /**
   * A packet under two bytes gives channel 0.
   */
  fun getChannelNumberFromPacket(packet: ByteArray): Char =
    if (packet.size < 2) 0.toChar() else ByteBuffer.wrap(packet).getChar(0)

  // the data of the message, as far as the packet holds it
  fun getPacketBytes(packet: ByteArray): ByteArray {
    if (packet.size < HEADER_SIZE) return ByteArray(0)
    // The length is read unsigned; a header that claims 10 bytes on an 8-byte packet yields the 4
    // bytes present.
    val length = ByteBuffer.wrap(packet).getShort(2).toInt() and 0xffff
    return packet.copyOfRange(HEADER_SIZE, minOf(packet.size, HEADER_SIZE + length))
  }
}
