/*
 * Exposes a QUIC stream as blocking queues of received and outgoing byte arrays, a queue of
 * wake-up signals and an observable connection state.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.util.reactive.IPropertyView
import java.util.concurrent.BlockingDeque

// A stream over QUIC: what arrived, what waits to be sent, and wake-ups of the connection's thread
abstract class QuicStreamTransport {
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  abstract val wakeupQueue: BlockingDeque<Boolean>
  abstract val connected: IPropertyView<ConnectionState>
}
