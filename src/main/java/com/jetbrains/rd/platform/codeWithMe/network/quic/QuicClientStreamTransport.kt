/*
 * Runs a QUIC client connection to one peer over a shared datagram socket, driving a native quiche
 * connection from a single dedicated daemon thread. A socket callback queues datagrams from the
 * peer, callers queue outgoing byte arrays in toSendQueue, and stream data read from the
 * connection is handed out through receivedQueue. Whoever adds work also adds a token to
 * wakeupQueue, so the thread's timed poll returns early. Each loop pass feeds in datagrams, runs
 * quiche timers, updates the connection state, reads streams, writes queued data and flushes
 * packets to the peer. The native connection is created in the constructor and freed by the thread
 * when it exits, and lifetime termination interrupts that thread.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionStateProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import kotlin.concurrent.thread
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Client side of a QUIC stream transport. The lifetime bounds both the socket subscriptions and
 * the worker thread, and hostName is passed to quiche_connect together with the peer.
 */
class QuicClientStreamTransport(private val lifetime: Lifetime, private val localSocket  :  IDatagramSocketWrapper, private val peer : InetSocketAddress, private val hostName: String)  :  QuicStreamTransport() {
    /**
     * Filled by the socket callback and drained only by the QUIC thread. It is unbounded, so
     * datagrams pile up if the thread stalls.
     */
    private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
    /**
     * Each element is a copy of exactly the bytes returned by one quiche_conn_stream_recv call.
     */
    override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    /**
     * Polled from the head by the QUIC thread. A partially written item has its unsent tail pushed
     * back to the front, which keeps byte order intact.
     */
    override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    /**
     * Only the presence of an entry matters. The loop consumes at most one token per pass, so
     * surplus tokens just cause extra passes.
     */
    override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()
    private val stateProperty = ConnectionStateProperty()
    override val connected :  IPropertyView<ConnectionState> = stateProperty

    /**
     * Assigned in init after the packet handlers are registered. It is freed in the thread's
     * finally block and must not be touched after the thread ends.
     */
    private val conn : PointerByReference

    init {
        // Each datagram is paired with the configured peer address rather than a sender read from
        // the packet. The wake token lets the thread process it before the quiche timeout expires.
        localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes : ByteArray ->
            val seed = 51588440436286L.toInt()
            if (LOG.isTraceEnabled)
                LOG.trace(decodeCallbackString(-1588306260 + 45684, -1588306260 + 62651, seed) + peer.printToString() + decodeCallbackString(-1588306260 + 45687, -1588306260 + 55601, seed) + datagramBytes.size)
            socketReceivedDatagrams.add(peer to datagramBytes)
            wakeupQueue.add(true)
        }

        localSocket.adviseOnRemainingPackets(lifetime) { _, _ ->
        }

        // Pre-seeded token so the first loop pass runs at once instead of waiting out a timeout,
        // letting quiche_conn_send emit the first handshake packets.
        wakeupQueue.add(true)

        // Must come before the thread starts, because quicThread reads conn immediately.
        conn = quicConnect()

        val seed = 46008952182479L.toInt()
        // The priority of 10 equals Thread.MAX_PRIORITY. Being a daemon, the thread does not keep
        // the JVM alive.
        val thread = thread(isDaemon = true, name = decodeString(-1262466240 - 28259, 1262466240 + 49762, seed) + peer, priority = 10) {
            quicThread()
        }

        // The interrupt makes the blocking poll throw InterruptedException, which ends the loop,
        // and the finally block then frees conn.
        lifetime.onTermination {
          thread.interrupt()
        }
    }

    /**
     * Builds a native client connection with a random 16-byte source connection id and a config
     * offering two application protocols. It returns the native handle that the QUIC thread
     * drives.
     */
    private fun quicConnect(): PointerByReference
    {
        val seed = 22559621000513L.toInt()
        val scid = Random.nextBytes(16)
        val config = QuicheConfig()
        config.setCommonSensibleOptions()
        config.setSupportedProtocols(decodeString(1842188850 + 5451, -1842188850 - 14033, seed), decodeString(1842188850 + 5450, 1842188850 + 6979, seed))
        return Quiche.library.quiche_connect(hostName, scid, NativeSize(scid.size.toLong()), config.pointer)
    }

    /**
     * Event loop that owns conn. Only this thread calls quiche on it after construction and only
     * this thread changes stateProperty.
     */
    private fun quicThread() {
        val seed = 90372725403446L.toInt()
        // the final log message differs when the loop ends without an error
        var stoppedNormally = false
        try {
            // A 64 KiB buffer shared by stream reads and packet output. Each use copies the bytes
            // out before the buffer is reused.
            val streamBuf = ByteBuffer.allocate(65536)
            // A one-byte flag that quiche_conn_stream_recv sets when the stream's final data has
            // arrived.
            val fin = ByteBuffer.allocate(1)
            LOG.info(decodeString(1976404530 + 56023, -1976404530 - 51044, seed) + peer + decodeString(1976404530 + 56028, -1976404530 - 49384, seed))
            while (stateProperty.value !is ConnectionState.FAULTED && stateProperty.value != ConnectionState.CLOSED) {
                if (LOG.isTraceEnabled)
                    LOG.trace(decodeString(1976404530 + 56029, -1976404530 - 48165, seed) + Quiche.library.quiche_conn_timeout_as_millis(conn) + decodeString(1976404530 + 56026, -1976404530 - 58665, seed))

                // Time until quiche's next timer, in nanoseconds. For example, a negative result
                // becomes 1 000 000 000 ns, so the loop wakes after at most one second.
                var timeout = Quiche.library.quiche_conn_timeout_as_nanos(conn)

                // a negative value means there is no timeout
                if (timeout < 0)
                    timeout = 1000000000 // wake up every second even if there is no timeout

                // The returned token is ignored. The call only serves to block until there is work
                // or the timer is due.
                wakeupQueue.poll(timeout, TimeUnit.NANOSECONDS)

                // Checked after every wait, so a terminated lifetime stops the loop even without
                // an interrupt.
                if (lifetime.isNotAlive || (stateProperty.value is ConnectionState.FAULTED && stateProperty.value == ConnectionState.CLOSED)) {
                    LOG.info(decodeString(1976404530 + 56027, 1976404530 + 40124, seed) + peer + decodeString(1976404530 + 56016, 1976404530 + 33725, seed))
                    break
                }

                // feed all received datagrams to the connection
                while (true) {
                    val datagram = socketReceivedDatagrams.poll() ?: break
                    if (LOG.isTraceEnabled)
                        LOG.trace(decodeString(1976404530 + 56017, 1976404530 + 33295, seed) + datagram.first.printToString() + decodeString(1976404530 + 56014, 1976404530 + 44744, seed) + QuicheCommon.toNativeSize(datagram.second.size))
                    val recv = Quiche.library.quiche_conn_recv(
                            conn,
                            ByteBuffer.wrap(datagram.second),
                            QuicheCommon.toNativeSize(datagram.second.size)
                    ).toLong()
                    QuicheCommon.assertQuicheError(decodeString(1976404530 + 56015, -1976404530 - 55258, seed), recv)
                }

                // Runs any expired quiche timers on every pass, including passes woken early by a
                // token.
                Quiche.library.quiche_conn_on_timeout(conn)

                // Promotes the state to CONNECTED once the handshake finishes. This is checked on
                // each pass because completion can come with any datagram.
                if (stateProperty.value ==  ConnectionState.NOT_CONNECTED)
                {
                    val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(conn))
                    if (LOG.isTraceEnabled)
                        LOG.trace(decodeString(1976404530 + 56020, 1976404530 + 40284, seed) + established)
                    if (established)
                        stateProperty.set(ConnectionState.CONNECTED)
                }
                // A closed connection is only detected from CONNECTED. The break skips reading and
                // flushing for this pass and ends the loop.
                if (stateProperty.value ==  ConnectionState.CONNECTED && QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(conn)))
                {
                    stateProperty.set(ConnectionState.CLOSED)
                    break
                }

                // Visits each readable stream once per pass and reads at most 65536 bytes from it.
                // Anything left stays readable and is taken on a later pass.
                if (stateProperty.value == ConnectionState.CONNECTED) {
                    val readable = Quiche.library.quiche_conn_readable(conn)
                    try {
                        while (true) {
                            val stream_id = LongByReference()
                            if (QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(readable, stream_id)))
                            {
                                val recv = Quiche.library.quiche_conn_stream_recv(conn, stream_id.value, streamBuf, QuicheCommon.toNativeSize(streamBuf.capacity()), fin).toLong()
                                QuicheCommon.assertQuicheError(decodeString(1976404530 + 56021, 1976404530 + 31330, seed), recv)
                                if (LOG.isTraceEnabled)
                                    LOG.trace("$peer${decodeString(1976404530 + 56018, 1976404530 + 31736, seed)}${stream_id.value} $recv${decodeString(1976404530 + 56019, 1976404530 + 35005, seed)}")
                                // Copies just the bytes read. For example, recv = 1200 gives a
                                // 1200-byte array regardless of the buffer's capacity.
                                receivedQueue.add(streamBuf.array().copyOf(recv.toInt()))
                                // A fin on any stream closes the whole connection with application
                                // error code 0. The flush loop below still runs in this pass, so
                                // the close can go out before the loop condition ends the thread.
                                if (QuicheCommon.toBoolean(fin.get(0)))
                                {
                                    LOG.info("$peer${decodeString(1976404530 + 56040, -1976404530 - 60060, seed)}")
                                    val closeResult = Quiche.library.quiche_conn_close(conn, QuicheCommon.toByte(true), 0, Pointer.NULL, QuicheCommon.toNativeSize(0))
                                    if (closeResult < 0)
                                        LOG.warn(decodeString(1976404530 + 56041, -1976404530 - 52592, seed) + QuicheCommon.getQuicheErrorName(closeResult))
                                    stateProperty.set(ConnectionState.CLOSED)
                                    break
                                }
                            }
                            else { break }
                        }
                    }
                    finally {
                        // The iterator is freed even when a read error throws out of the loop.
                        Quiche.library.quiche_stream_iter_free(readable)
                    }
                }

                // Application data may be written once the handshake is complete or while 0-RTT
                // early data is allowed.
                val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(conn))
                val inEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(conn))
                if (LOG.isTraceEnabled)
                    LOG.trace(decodeString(1976404530 + 56038, 1976404530 + 59604, seed) + established + decodeString(1976404530 + 56039, -1976404530 - 62680, seed) + inEarlyData)

                if (established || inEarlyData)
                {
                    while (true)
                    {
                        val nextItemToSend = toSendQueue.poll() ?: break
                        // All outgoing data goes to stream 4 with fin false, so the stream stays
                        // open for later items.
                        val streamId=4L
                        val written = Quiche.library.quiche_conn_stream_send(conn, streamId, nextItemToSend, QuicheCommon.toNativeSize(nextItemToSend.size), QuicheCommon.toByte(false)).toLong()
                        QuicheCommon.assertQuicheError(decodeString(1976404530 + 56044, 1976404530 + 33658, seed), written)
                        // Quiche reporting more bytes than were offered is treated as fatal, and
                        // the Throwable handler turns it into FAULTED.
                        if (written > nextItemToSend.size)
                            throw IOException(decodeString(1976404530 + 56045, 1976404530 + 40159, seed) + written + decodeString(1976404530 + 56042, -1976404530 - 46084, seed) + nextItemToSend.size)
                        // Partial write under flow control. For example, a 10000-byte item with
                        // written = 4000 puts a 6000-byte remainder at the front and queues a wake
                        // token. A zero write stops the loop so it does not spin, while a non-zero
                        // write retries the remainder at once.
                        if (written < nextItemToSend.size)
                        {
                            if (LOG.isTraceEnabled)
                                LOG.trace(decodeString(1976404530 + 56043, -1976404530 - 31156, seed) + written + decodeString(1976404530 + 56032, -1976404530 - 57116, seed) + nextItemToSend.size)

                            // put the unsent part back to be sent first
                            val needSend = nextItemToSend.copyOfRange(written.toInt(), nextItemToSend.size)
                            toSendQueue.addFirst(needSend)
                            wakeupQueue.add(true)
                            if (written == 0L) break
                        }
                    }
                }

                // Flushes every packet quiche has ready into streamBuf and sends each one to the
                // peer. A result of -1 is quiche's "done" code, meaning nothing is left to send.
                while (true)
                {
                    streamBuf.rewind()
                    if (LOG.isTraceEnabled)
                        LOG.trace(decodeString(1976404530 + 56033, 1976404530 + 62405, seed) + streamBuf.capacity() + decodeString(1976404530 + 56030, -1976404530 - 33350, seed) + streamBuf.printToString())
                    val written = Quiche.library.quiche_conn_send(conn, streamBuf, QuicheCommon.toNativeSize(streamBuf.capacity())).toLong()
                    if (LOG.isTraceEnabled)
                        LOG.trace(decodeString(1976404530 + 56031, -1976404530 - 49010, seed) + written + decodeString(1976404530 + 56036, 1976404530 + 37544, seed))
                    if (written == -1L) break
                    QuicheCommon.assertQuicheError(decodeString(1976404530 + 56037, 1976404530 + 50396, seed), written)
                    if (LOG.isTraceEnabled)
                        LOG.trace("$peer${decodeString(1976404530 + 56034, -1976404530 - 32058, seed)}$written${decodeString(1976404530 + 56035, -1976404530 - 62869, seed)}")
                    try {
                        if (LOG.isTraceEnabled)
                            LOG.trace(decodeString(1976404530 + 56056, 1976404530 + 31305, seed) + written + decodeString(1976404530 + 56057, -1976404530 - 35350, seed) + localSocket.localAddress.printToString() + decodeString(1976404530 + 56054, -1976404530 - 44583, seed) + peer.printToString())
                        // A failed send is logged but not fatal. The packet is lost and QUIC's own
                        // loss recovery is left to resend its data.
                        localSocket.send(streamBuf.array().copyOf(written.toInt()), peer)
                    }
                    catch (e: IOException) {
                        LOG.warn(decodeString(1976404530 + 56061, -1976404530 - 47102, seed) + e.message, e)
                    }
                }
            }
            // Reached only when the loop exits by its condition or a break, and it selects the
            // final log text in finally.
            stoppedNormally = true
        }
        catch (e : InterruptedException)
        {
            // Interruption comes from lifetime termination. The state is left unchanged here,
            // unlike the FAULTED case below.
            LOG.info(decodeString(1976404530 + 56027, 1976404530 + 40124, seed) + peer + decodeString(1976404530 + 56059, 1976404530 + 51577, seed))
        }
        catch (e: Throwable)
        {
            LOG.warn(decodeString(1976404530 + 56027, 1976404530 + 40124, seed) + peer + decodeString(1976404530 + 56049, 1976404530 + 58506, seed) + e.message, e)
            // Observers of connected receive the exception inside FAULTED.
            stateProperty.set(ConnectionState.FAULTED(e))
        }
        finally{
            // Runs on every exit path, so conn is released exactly once by the thread that used
            // it.
            Quiche.library.quiche_conn_free(conn)

            LOG.info(decodeString(1976404530 + 56027, 1976404530 + 40124, seed) + peer + (if (stoppedNormally) decodeString(1976404530 + 56058, -1976404530 - 62662, seed) else decodeString(1976404530 + 56048, 1976404530 + 41255, seed)))
        }
    }

    /**
     * Holds the logger and the tables that all log and thread-name text is decoded from.
     */
    companion object {

        /**
         * A 256-entry table indexed by the low byte of an encoded entry's first character, giving
         * the base key for decodeString.
         */
        private val STRING_KEYS = intArrayOf(
            25, 112, 203, 40, 242, 208, 20, 169, 107, 55, 134, 218, 113, 145, 56, 212,
            151, 99, 194, 216, 76, 230, 91, 234, 250, 229, 159, 133, 119, 59, 132, 189,
            252, 26, 50, 199, 156, 239, 182, 117, 161, 244, 83, 14, 175, 23, 143, 41,
            130, 162, 103, 177, 72, 95, 245, 58, 248, 147, 69, 197, 138, 253, 172, 64,
            84, 121, 63, 34, 104, 73, 210, 168, 204, 24, 118, 3, 52, 85, 18, 8,
            70, 202, 181, 192, 144, 96, 166, 47, 9, 22, 65, 243, 206, 209, 186, 57,
            11, 125, 195, 176, 15, 196, 37, 251, 122, 114, 36, 135, 27, 249, 54, 16,
            163, 220, 94, 154, 223, 116, 224, 38, 97, 131, 219, 90, 227, 80, 78, 2,
            74, 232, 153, 1, 141, 108, 79, 42, 255, 226, 46, 44, 214, 67, 217, 142,
            123, 165, 188, 235, 43, 62, 128, 146, 213, 173, 231, 149, 98, 105, 207, 124,
            236, 12, 167, 139, 126, 68, 106, 190, 21, 115, 191, 35, 136, 157, 140, 158,
            110, 129, 152, 109, 221, 71, 77, 6, 205, 89, 237, 160, 0, 164, 31, 39,
            222, 241, 137, 198, 4, 238, 32, 66, 178, 10, 88, 211, 111, 5, 92, 170,
            53, 184, 228, 28, 120, 30, 171, 86, 81, 45, 225, 150, 87, 187, 82, 93,
            60, 215, 49, 100, 180, 200, 19, 127, 148, 61, 7, 51, 13, 185, 193, 33,
            174, 29, 101, 48, 201, 75, 102, 183, 254, 179, 233, 17, 246, 155, 247, 240
        )

        /**
         * The same kind of 256-entry table, used only by decodeCallbackString.
         */
        private val CALLBACK_STRING_KEYS = intArrayOf(
            28, 131, 148, 106, 169, 179, 84, 183, 91, 144, 110, 30, 190, 117, 46, 203,
            67, 142, 223, 87, 57, 251, 3, 134, 55, 21, 25, 154, 48, 130, 32, 214,
            44, 6, 11, 56, 189, 254, 231, 164, 104, 107, 255, 125, 26, 174, 184, 7,
            75, 8, 253, 221, 246, 212, 83, 14, 70, 94, 50, 61, 58, 129, 99, 111,
            205, 147, 29, 42, 47, 66, 80, 200, 102, 167, 211, 20, 53, 38, 204, 181,
            73, 59, 182, 116, 22, 175, 177, 209, 103, 100, 145, 115, 74, 141, 88, 64,
            5, 176, 43, 143, 219, 9, 222, 118, 10, 140, 105, 128, 202, 96, 252, 24,
            198, 228, 250, 226, 36, 180, 54, 233, 40, 79, 112, 187, 149, 178, 16, 199,
            85, 234, 248, 23, 241, 163, 123, 68, 230, 224, 124, 195, 62, 82, 89, 71,
            217, 108, 242, 165, 216, 173, 191, 0, 247, 225, 51, 192, 35, 146, 120, 41,
            232, 69, 168, 98, 193, 92, 138, 237, 1, 127, 72, 97, 208, 197, 213, 196,
            90, 194, 153, 121, 159, 240, 170, 218, 2, 215, 157, 156, 60, 13, 37, 235,
            245, 244, 114, 229, 133, 137, 52, 122, 136, 162, 249, 236, 220, 150, 151, 95,
            139, 49, 31, 19, 152, 17, 135, 33, 119, 78, 109, 172, 34, 188, 206, 201,
            171, 161, 186, 185, 238, 76, 86, 239, 65, 93, 18, 160, 27, 207, 77, 113,
            155, 81, 63, 158, 210, 12, 45, 39, 243, 227, 126, 4, 101, 166, 132, 15
        )

        /**
         * The 48 slots are filled by two unpack calls. The second starts at the count returned by
         * the first, so the entries sit back to back.
         */
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(48).also {
            val count = unpackStrings("", 5, 116, intArrayOf(119, 73, 38, 85, 105, 86, 87), it, 0)
            unpackStrings("", 16, 43, intArrayOf(119, 73, 38, 85, 105, 86, 87), it, count)
        }
        /**
         * A lazy cache parallel to encodedStrings. A slot is filled the first time decodeEntry
         * resolves it.
         */
        private val decodedStrings = arrayOfNulls<String>(48)

        private val encodedCallbackStrings: Array<String?> = arrayOfNulls<String>(3).also {
            unpackStrings("", 13, 27, intArrayOf(23, 71, 21, 85, 105, 57, 10), it, 0)
        }
        private val decodedCallbackStrings = arrayOfNulls<String>(3)

        private val LOG: Logger = Logger.getInstance(QuicClientStreamTransport::class.java)

        // entries are packed one after another, every entry after the first is prefixed with its length
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, rotation: IntArray, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                val chars = packed.substring(offset, offset + length).toCharArray()
                for (j in chars.indices)
                    chars[j] = (chars[j].code xor (key xor rotation[j % 7])).toChar()
                target[count++] = String(chars).intern()
                offset += length
                if (offset >= packed.length) return count
                // The length prefix is a single character's code, so one entry can be at most
                // 65535 characters long.
                length = packed[offset].code
                offset++
            }
        }

        /**
         * Shares decodeEntry with decodeCallbackString, differing only in tables, mask and cache.
         */
        private fun decodeString(selector: Int, salt: Int, seed: Int): String =
            decodeEntry(encodedStrings, decodedStrings, STRING_KEYS, 0xffff8a3c.toInt(), selector, salt, seed)

        private fun decodeCallbackString(selector: Int, salt: Int, seed: Int): String =
            decodeEntry(encodedCallbackStrings, decodedCallbackStrings, CALLBACK_STRING_KEYS, 0xffffbf1f.toInt(), selector, salt, seed)

        // decodes a table entry once and caches the result
        private fun decodeEntry(encoded: Array<String?>, decoded: Array<String?>, keys: IntArray, mask: Int, selector: Int, salt: Int, seed: Int): String {
            val slot = (selector xor seed xor mask) and 0xffff
            // A cache hit returns the same interned string without decoding again.
            decoded[slot]?.let { return it }
            val chars = encoded[slot]!!.toCharArray()
            val key = keys[chars[0].code and 0xff]
            val mixed = salt xor seed
            // Keys wrap into 0..255. For example, a low byte of 10 with a table key of 30 gives
            // -20, which becomes 236.
            var even = (mixed and 0xff) - key
            if (even < 0) even += 256
            var odd = ((mixed and 0xffff) ushr 8) - key
            if (odd < 0) odd += 256
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor even).toChar()
                    // The running key is rotated right by 3 within a byte and then XORed with the
                    // decoded character. For example, 0x01 rotates to 0x20.
                    even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
                }
            }
            val result = String(chars).intern()
            decoded[slot] = result
            return result
        }
    }
}
