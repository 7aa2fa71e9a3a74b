/*
 * Wraps a UDP socket bound to a free local port. A daemon thread receives datagrams and routes
 * each one to the handler advised for its sender's address, or else to the remaining-packets
 * signal. Handlers last as long as the lifetimes passed to the advise methods, and ending the
 * constructor's lifetime closes the socket and stops the thread.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rd.util.reactive.Signal
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

data class TurnPacketEvent(val address: InetSocketAddress, val data: ByteArray)

// A UDP socket on a free local port; it is closed when the lifetime ends
class DatagramSocketWrapper(lifetime: Lifetime) : IDatagramSocketWrapper {
  private val socket = DatagramSocket()
  private val handlersByAddress = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  private val remainingPackets = Signal<TurnPacketEvent>()

  init {
    lifetime.onTermination { socket.close() }
    thread(isDaemon = true, name = "Datagram receiver ${socket.localSocketAddress}") { receive() }
  }

  private fun receive() {
    // Every receive reuses one buffer, so each datagram's bytes are copied out before the next
    // receive overwrites them.
    val buffer = ByteArray(65536)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      } catch (e: SocketException) {
        // Closing the socket at the end of the lifetime makes receive throw, which ends the loop.
        break
      }
      val address = packet.socketAddress as InetSocketAddress
      val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      // A handler returns Unit, which is not null, so the signal fires only when no handler is
      // registered for the address.
      handlersByAddress[address]?.invoke(data) ?: remainingPackets.fire(TurnPacketEvent(address, data))
    }
  }

  override fun getLocalAddress(): InetSocketAddress? = socket.localSocketAddress as InetSocketAddress?

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    lifetime.bracket({ handlersByAddress[address] = handler }, { handlersByAddress.remove(address) })
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingPackets.advise(lifetime) { handler(it.address, it.data) }
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) = socket.send(DatagramPacket(buffer, buffer.size, address))
}
