/*
 * Relays UDP traffic to and from peers through a TURN server, over one DatagramSocketWrapper whose
 * every send goes to turnServerAddress. Packets arriving from the server reach
 * turnServerPacketHandler. If a packet's channel number is in peersByChannel, it is routed as peer
 * data through dispatchDataFromPeer. Otherwise it is decoded as a STUN message and passed to the
 * handlers registered for its message type. Outgoing data is framed by send as channel data,
 * passed raw, or wrapped in a STUN Send indication. The concurrent maps and the signal are shared
 * between Lifetime-scoped registrations and the receive path, and log text is decoded lazily from
 * packed string tables.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.TurnPacketEvent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rd.util.reactive.Signal
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.ice4j.StunException
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Indication
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

class TurnDatagramSocketWrapper(
  lifetime: Lifetime,
  private val turnServerAddress: InetSocketAddress,
  val stunStack: StunStack,
) : IDatagramSocketWrapper {
  /**
   * The string tables live in the companion, so every instance shares one decode and one cache.
   */
  companion object {
    /** Packed string constants of this class, decoded lazily by [decryptString]. */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(31).also { strings ->
      val count = unpackStrings("", 11, 80, strings, 0)
      // The second call starts at the index returned by the first, so the two blobs fill
      // consecutive slots of the 31-entry array.
      unpackStrings("", 30, 67, strings, count)
    }
    /**
     * Holds each decoded string by slot; decryptString fills a slot on first use and returns the
     * cached value on later calls.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(31)

    private val logger: Logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

    /**
     * Splits [blob] into length-prefixed parts (the first one is [firstLength] long), unmasks each part
     * and stores them into [into] starting at [offset]. Returns the index after the last stored part.
     */
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, into: Array<String?>, offset: Int): Int {
      // The first part's length comes from firstLength; each later length is the code of the one
      // char just before that part, so a part can be at most 65535 chars long.
      var count = offset
      var start = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(start, start + length).toCharArray()
        for (position in chars.indices) {
          // The mask repeats every 7 positions: position 9, for example, is combined with
          // blobMask(9 % 7 = 2) and then with key.
          chars[position] = (chars[position].code xor (key xor blobMask(position % 7))).toChar()
        }
        into[count++] = String(chars).intern()
        start += length
        // Parsing stops once the consumed length reaches the blob's end, and the returned index is
        // where the next call may continue.
        if (start >= blob.length) return count
        length = blob[start].code
        start++
      }
    }

    /**
     * Only called with positions 0 to 6, because unpackStrings reduces the position modulo 7.
     */
    private fun blobMask(position: Int): Int = when (position) {
      0 -> 91; 1 -> 122; 2 -> 26; 3 -> 61; 4 -> 87; 5 -> 12
      else -> 5
    }

    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot is found by XORing id, key and a constant and keeping 16 bits; the result must
      // fall in 0..30 or the array access throws.
      val index = (id xor key xor 0x19ed) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first char's low byte, passed through substitution, gives one shift that is subtracted
      // from both lane keys.
      val shift = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // Even positions start from the low byte of seed xor key, and odd positions from the next
      // byte; each start is wrapped into 0..255, so 5 minus a shift of 32 becomes 229.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Each lane key is rotated right by 3 within 8 bits and XORed with the char just
          // decoded, so every char in a lane depends on all earlier chars of that lane. For
          // example, 0x10 rotates to 0x02 before that XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Maps one byte to another; inputs 0..254 are listed, and 255 falls to else, since the caller
     * masks with 0xff.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 220; 1 -> 159; 2 -> 121; 3 -> 216; 4 -> 152; 5 -> 211; 6 -> 140; 7 -> 118; 8 -> 58; 9 -> 139
      10 -> 45; 11 -> 113; 12 -> 55; 13 -> 174; 14 -> 83; 15 -> 119; 16 -> 93; 17 -> 161; 18 -> 205; 19 -> 154
      20 -> 178; 21 -> 200; 22 -> 51; 23 -> 137; 24 -> 134; 25 -> 124; 26 -> 54; 27 -> 0; 28 -> 80; 29 -> 209
      30 -> 177; 31 -> 20; 32 -> 30; 33 -> 207; 34 -> 86; 35 -> 247; 36 -> 242; 37 -> 206; 38 -> 146; 39 -> 236
      40 -> 172; 41 -> 168; 42 -> 204; 43 -> 112; 44 -> 218; 45 -> 229; 46 -> 237; 47 -> 196; 48 -> 31; 49 -> 19
      50 -> 78; 51 -> 33; 52 -> 2; 53 -> 96; 54 -> 36; 55 -> 92; 56 -> 252; 57 -> 68; 58 -> 1; 59 -> 61
      60 -> 81; 61 -> 49; 62 -> 170; 63 -> 114; 64 -> 60; 65 -> 65; 66 -> 123; 67 -> 18; 68 -> 16; 69 -> 98
      70 -> 132; 71 -> 5; 72 -> 120; 73 -> 197; 74 -> 59; 75 -> 21; 76 -> 228; 77 -> 7; 78 -> 23; 79 -> 12
      80 -> 95; 81 -> 8; 82 -> 3; 83 -> 48; 84 -> 145; 85 -> 108; 86 -> 91; 87 -> 72; 88 -> 74; 89 -> 232
      90 -> 135; 91 -> 11; 92 -> 22; 93 -> 149; 94 -> 84; 95 -> 117; 96 -> 34; 97 -> 89; 98 -> 141; 99 -> 64
      100 -> 27; 101 -> 224; 102 -> 225; 103 -> 193; 104 -> 127; 105 -> 66; 106 -> 165; 107 -> 109; 108 -> 110; 109 -> 38
      110 -> 67; 111 -> 69; 112 -> 88; 113 -> 155; 114 -> 73; 115 -> 162; 116 -> 94; 117 -> 202; 118 -> 122; 119 -> 47
      120 -> 233; 121 -> 167; 122 -> 75; 123 -> 53; 124 -> 240; 125 -> 158; 126 -> 245; 127 -> 143; 128 -> 195; 129 -> 217
      130 -> 79; 131 -> 255; 132 -> 227; 133 -> 43; 134 -> 181; 135 -> 9; 136 -> 235; 137 -> 175; 138 -> 191; 139 -> 116
      140 -> 189; 141 -> 35; 142 -> 62; 143 -> 173; 144 -> 187; 145 -> 144; 146 -> 190; 147 -> 28; 148 -> 6; 149 -> 188
      150 -> 230; 151 -> 150; 152 -> 248; 153 -> 166; 154 -> 129; 155 -> 142; 156 -> 42; 157 -> 115; 158 -> 243; 159 -> 157
      160 -> 97; 161 -> 226; 162 -> 133; 163 -> 85; 164 -> 63; 165 -> 77; 166 -> 25; 167 -> 151; 168 -> 138; 169 -> 46
      170 -> 153; 171 -> 4; 172 -> 147; 173 -> 164; 174 -> 169; 175 -> 214; 176 -> 104; 177 -> 160; 178 -> 182; 179 -> 26
      180 -> 111; 181 -> 241; 182 -> 221; 183 -> 17; 184 -> 99; 185 -> 136; 186 -> 125; 187 -> 246; 188 -> 176; 189 -> 212
      190 -> 128; 191 -> 126; 192 -> 223; 193 -> 105; 194 -> 57; 195 -> 198; 196 -> 41; 197 -> 201; 198 -> 199; 199 -> 56
      200 -> 131; 201 -> 222; 202 -> 103; 203 -> 82; 204 -> 100; 205 -> 29; 206 -> 185; 207 -> 184; 208 -> 10; 209 -> 194
      210 -> 244; 211 -> 90; 212 -> 148; 213 -> 183; 214 -> 192; 215 -> 70; 216 -> 234; 217 -> 203; 218 -> 106; 219 -> 13
      220 -> 171; 221 -> 231; 222 -> 40; 223 -> 71; 224 -> 24; 225 -> 208; 226 -> 32; 227 -> 130; 228 -> 186; 229 -> 210
      230 -> 156; 231 -> 215; 232 -> 251; 233 -> 163; 234 -> 44; 235 -> 14; 236 -> 39; 237 -> 101; 238 -> 15; 239 -> 239
      240 -> 180; 241 -> 213; 242 -> 219; 243 -> 253; 244 -> 107; 245 -> 179; 246 -> 52; 247 -> 249; 248 -> 254; 249 -> 238
      250 -> 102; 251 -> 87; 252 -> 76; 253 -> 250; 254 -> 50
      else -> 37
    }
  }

  /**
   * Every outgoing packet, whatever its framing, leaves through this socket toward
   * turnServerAddress. send reads channelsByPeer and the receive path reads peersByChannel, so
   * two-way channel traffic needs both maps to agree.
   */
  val socket: DatagramSocketWrapper = DatagramSocketWrapper(lifetime)
  /* channel number by peer address */
  val channelsByPeer: ConcurrentHashMap<InetSocketAddress, Char> = ConcurrentHashMap()
  /* advise remained packet by peer address */
  val advisesByPeer: ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit> = ConcurrentHashMap()
  /* peer addresses by our assigned channel number */
  val peersByChannel: ConcurrentHashMap<Char, InetSocketAddress> = ConcurrentHashMap()
  /* advice for all packets from server not relative to the peers */
  val remainingPacketsAdvise: Signal<TurnPacketEvent> = Signal()
  /* advice for STUN messages by message type */
  private val messageEvents: MultiMap<Char, (Message) -> Unit> = MultiMap.createConcurrent()

  /**
   * Without this registration nothing the server sends would be dispatched; it stays active for
   * the whole constructor lifetime.
   */
  init {
    // toInt keeps only the low 32 bits of the literal.
    val stringKey = 47412961328972L.toInt()
    logger.info(decryptString(817352520 - 10380, 817352520 + 1716, stringKey) + turnServerAddress)

    socket.adviseOnSpecificAddressPackets(
      lifetime,
      turnServerAddress,
      { turnServerPacketHandler(it) },
    )
  }

  override fun getLocalAddress(): InetSocketAddress? = socket.getLocalAddress()

  /**
   * Server notifies us about packets sent to us via a turn server from a peer at the [peerAddress] address.
   */
  fun dispatchDataFromPeer(peerAddress: InetSocketAddress, data: ByteArray) {
    val handler: ((ByteArray) -> Unit)? = advisesByPeer[peerAddress] // check to see if an advice exists
    // A peer with no handler of its own falls back to the signal, so adviseOnRemainingPackets
    // listeners receive it.
    when (handler) {
      null -> remainingPacketsAdvise.fire(TurnPacketEvent(peerAddress, data))
      else -> handler(data)
    }
  }

  fun adviseOnSpecificMessages(adviseLifetime: Lifetime, messageTypes: Array<Char>, handler: (Message) -> Unit) {
    // Each type is registered separately, with the same handler and lifetime.
    for (type in messageTypes)
      adviseOnSpecificMessage(adviseLifetime, type, handler)
  }

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    // Listeners see only what dispatchDataFromPeer could not route to a peer-specific handler.
    remainingPacketsAdvise.advise(adviseLifetime, { handler(it.address, it.data) })
  }

  override fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // A later registration for the same address replaces the earlier one. When either lifetime
    // ends, remove(address) deletes whatever handler is stored at that moment.
    adviseLifetime.bracket(
      { advisesByPeer[address] = handler },
      { advisesByPeer.remove(address) }
    )
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    val stringKey = 112324017729392L.toInt()
    val channelNumber: Char? = channelsByPeer[address]
    // The order of the cases matters: a bound channel is checked before the server-address test,
    // so an address in channelsByPeer always gets channel framing.
    when {
      /* peer was bound to a channel which we are aware of/remember about */
      channelNumber != null -> {
        logger.trace(
          decryptString(2033026770 - 20539, 2033026770 - 8112, stringKey) + toHex(channelNumber) +
          decryptString(2033026770 - 20540, -2033026770 + 28624, stringKey) + address
        )
        // TurnChannelPacketUtils adds the channel number to the payload, and the server forwards
        // it to the peer bound to that channel.
        socket.send(
          TurnChannelPacketUtils.formatPacket(channelNumber, buffer),
          turnServerAddress
        )
      }
      address == turnServerAddress -> {
        logger.trace { decryptString(2033026770 - 20545, 2033026770 - 3864, stringKey) + address }
        // Traffic addressed to the server itself goes out unchanged.
        socket.send(
          buffer,
          address
        )
      }
      else -> {
        logger.trace { decryptString(2033026770 - 20546, 2033026770 - 33925, stringKey) + address }
        // wrap with indication
        val transactionID = TransactionID.createNewTransactionID()
        val bytes: ByteArray = transactionID.bytes

        val message: Indication = MessageFactory.createSendIndication(
          TransportAddress(address, Transport.UDP),
          buffer,
          bytes,
        )
        message.transactionID = bytes

        // Encoding uses the stunStack passed to the constructor, the only use of that stack in
        // this class.
        socket.send(
          message.encode(stunStack),
          turnServerAddress
        )
      }
    }
  }

  /* --- Packet Dispatching -------------------------------------------- */

  /**
   * Handles all packets coming from the turn server.
   *
   * Distinguishes STUN messages from data packets.
   */
  private fun turnServerPacketHandler(packet: ByteArray) {
    val stringKey = 112453040889005L.toInt()
    // Both values are computed for every packet, including STUN messages, but they are used only
    // when the number is in peersByChannel.
    val channelNumber: Char = TurnChannelPacketUtils.getChannelNumberFromPacket(packet)
    val packetBytes: ByteArray = TurnChannelPacketUtils.getPacketBytes(packet)

    when {
      /* first, we have to figure out whether this packet is a channel packet */
      peersByChannel.containsKey(channelNumber) -> {
        val peerAddress: InetSocketAddress = peersByChannel.getValue(channelNumber)

        logger.trace {
          decryptString(-2087814030 - 14114, -2087814030 - 18352, stringKey) + toHex(channelNumber) +
          decryptString(-2087814030 - 14113, 2087814030 - 71, stringKey) + peerAddress
        }

        dispatchDataFromPeer(peerAddress, packetBytes)
        return
      }
    }

    /* otherwise decode it as a STUN message */
    val message: Message = try {
      // STUN decoding uses the whole packet, not packetBytes.
      Message.decode(packet, 0, packet.size)
    } catch (e: StunException) {
      // A packet that fails to decode is logged and dropped, and no handler sees it.
      logger.error(decryptString(-2087814030 - 14111, 2087814030 + 21229, stringKey), e)
      return
    }

    logger.trace { decryptString(-2087814030 - 14110, -2087814030 - 19851, stringKey) + toHex(message.messageType) }

    // The handlers for the type each receive the message in turn; a type with no handlers only
    // produces a warning.
    val adviseMessages: MutableCollection<(Message) -> Unit> = messageEvents.get(message.messageType)
    when {
      adviseMessages.isNotEmpty() -> {
        adviseMessages.forEach {
          it(message)
        }
      }
      else -> logger.warn(decryptString(-2087814030 - 14108, 2087814030 - 251, stringKey) + toHex(message.messageType))
    }
  }

  private fun adviseOnSpecificMessage(adviseLifetime: Lifetime, messageType: Char, handler: (Message) -> Unit) {
    // The handler is added under its type, and on termination only that handler is removed from
    // that type.
    messageEvents.putValue(messageType, handler)
    adviseLifetime.onTermination {
      messageEvents.remove(messageType, handler)
    }
  }

  private fun toHex(value: Char): String {
    val stringKey = 103016231750158L.toInt()
    // Formats the char's code, narrowed to Short, with String.format and a pattern taken from the
    // string table.
    return decryptString(1441114650 + 43482, -1441114650 - 54685, stringKey).format(value.code.toShort())
  }
}
