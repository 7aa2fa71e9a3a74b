/*
 * Holds a connection state that starts at NOT_CONNECTED, checks every requested move and tells
 * subscribers about each accepted one. All writes go through the value setter, which holds a
 * reentrant lock, rejects a move back to NOT_CONNECTED and most moves out of FAULTED, DECLINED or
 * CLOSED, then fires the change signal while still holding the lock. advise takes the same lock,
 * so a new handler gets the current value and is subscribed before any later write can fire. Error
 * messages come from the companion, which fills a table of stored text once at class load and
 * builds each message string on first request, then caches it.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ConnectionStateProperty : IProperty<ConnectionState> {
    private val lock = ReentrantLock()

    // Only NOT_CONNECTED and CONNECTED states are replaced; allowed moves out of a terminal state are only fired
    @Volatile
    override var value: ConnectionState = ConnectionState.NOT_CONNECTED
        set(newValue) {
            // Only the low 32 bits of the literal survive toInt; the result is the key for every
            // decodeString call in this setter.
            val stringKey = 140106928777346L.toInt()
            lock.withLock {
                // Equal values return before the signal fires, so subscribers are never told about
                // a repeat of the current state.
                if (field == newValue) return

                // NOT_CONNECTED is only a starting state: asking for it again throws, whatever the
                // current state is.
                if (newValue == ConnectionState.NOT_CONNECTED) {
                    throw IllegalStateException(
                        decodeString(-800575560 - 23237, -800575560 - 13691, stringKey) + field +
                            decodeString(-800575560 - 23238, 800575560 + 41184, stringKey)
                    )
                }

                when {
                    // From FAULTED, another FAULTED or a CLOSED is accepted without assigning
                    // field, so the stored state stays FAULTED while the signal still carries the
                    // new value; DECLINED and CONNECTED throw.
                    field is ConnectionState.FAULTED -> when (newValue) {
                        is ConnectionState.NOT_CONNECTED -> throw IllegalStateException(
                            decodeString(-800575560 - 23235, 800575560 + 22287, stringKey)
                        )
                        is ConnectionState.FAULTED -> Unit
                        is ConnectionState.CLOSED -> Unit
                        is ConnectionState.DECLINED -> throw IllegalStateException(
                            decodeString(-800575560 - 23236, -800575560 - 24731, stringKey) + field +
                                decodeString(-800575560 - 23233, 800575560 + 22789, stringKey) + newValue
                        )
                        is ConnectionState.CONNECTED -> throw IllegalStateException(
                            decodeString(-800575560 - 23234, 800575560 + 21895, stringKey) + field +
                                decodeString(-800575560 - 23231, 800575560 + 42880, stringKey) + newValue
                        )
                    }
                    // DECLINED behaves the same way: CLOSED and DECLINED are fired but not stored,
                    // and FAULTED and CONNECTED throw.
                    field is ConnectionState.DECLINED -> when (newValue) {
                        is ConnectionState.NOT_CONNECTED -> throw IllegalStateException(
                            decodeString(-800575560 - 23232, -800575560 - 37371, stringKey)
                        )
                        is ConnectionState.FAULTED -> throw IllegalStateException(
                            decodeString(-800575560 - 23234, 800575560 + 21895, stringKey) + field +
                                decodeString(-800575560 - 23231, 800575560 + 42880, stringKey) + newValue
                        )
                        is ConnectionState.CLOSED -> Unit
                        is ConnectionState.DECLINED -> Unit
                        is ConnectionState.CONNECTED -> throw IllegalStateException(
                            decodeString(-800575560 - 23234, 800575560 + 21895, stringKey) + field +
                                decodeString(-800575560 - 23231, 800575560 + 42880, stringKey) + newValue
                        )
                    }
                    // CLOSED accepts only CLOSED; field is assigned only in the else branch, that
                    // is, when the current state is NOT_CONNECTED or CONNECTED.
                    field is ConnectionState.CLOSED -> when (newValue) {
                        is ConnectionState.NOT_CONNECTED -> throw IllegalStateException(
                            decodeString(-800575560 - 23232, -800575560 - 37371, stringKey)
                        )
                        is ConnectionState.FAULTED, is ConnectionState.CONNECTED, is ConnectionState.DECLINED ->
                            throw IllegalStateException(
                                decodeString(-800575560 - 23234, 800575560 + 21895, stringKey) + field +
                                    decodeString(-800575560 - 23231, 800575560 + 42880, stringKey) + newValue
                            )
                        is ConnectionState.CLOSED -> Unit
                    }
                    else -> field = newValue
                }

                // Fired inside the lock, so notifications follow write order, and a handler on the
                // same thread may set value again because the lock is reentrant.
                _change.fire(newValue)
            }
        }

    /**
     * The signal stores no value, so a late subscriber learns the current state only through
     * advise.
     */
    private val _change = Signal<ConnectionState>()
    override val change: ISource<ConnectionState>
        get() = _change

    /**
     * Goes through the setter, so the same transition checks and notifications apply.
     */
    override fun set(newValue: ConnectionState) {
        value = newValue
    }

    override fun advise(lifetime: Lifetime, handler: (ConnectionState) -> Unit) {
        // A dead lifetime returns without calling handler even once.
        if (!lifetime.isAlive) return

        // Reading value and subscribing under one lock means no write can fire in between, so the
        // handler sees the current state first and then every later accepted change.
        lock.withLock {
            handler(value)
            change.advise(lifetime, handler)
        }
    }

    // Strings are kept encoded and decoded lazily on first use
    private companion object {
        /**
         * 256 entries, indexed by the low byte of an entry's first character; the chosen entry is
         * subtracted from both starting keys in decodeString.
         */
        private val keyTable = intArrayOf(
            205, 241, 33, 166, 193, 224, 60, 24, 190, 126,
            36, 139, 147, 217, 132, 158, 245, 102, 237, 83,
            72, 109, 97, 180, 114, 168, 232, 137, 228, 164,
            159, 202, 51, 5, 195, 151, 106, 186, 179, 198,
            248, 127, 128, 96, 143, 129, 233, 40, 42, 243,
            62, 79, 3, 230, 226, 8, 75, 225, 99, 200,
            98, 87, 122, 27, 187, 95, 45, 55, 238, 49,
            227, 15, 216, 181, 115, 167, 70, 235, 197, 220,
            81, 88, 153, 252, 134, 73, 250, 140, 138, 239,
            84, 189, 152, 204, 163, 6, 249, 9, 85, 209,
            52, 103, 119, 169, 14, 7, 32, 58, 178, 199,
            82, 165, 247, 91, 77, 131, 145, 21, 43, 107,
            50, 208, 90, 59, 104, 214, 185, 23, 30, 174,
            221, 146, 211, 223, 108, 11, 18, 141, 177, 251,
            78, 34, 65, 231, 16, 66, 192, 17, 254, 110,
            244, 41, 117, 68, 35, 86, 196, 234, 54, 46,
            0, 47, 240, 125, 44, 173, 1, 71, 105, 39,
            22, 67, 136, 29, 48, 213, 92, 26, 80, 111,
            20, 215, 246, 142, 212, 170, 12, 124, 253, 100,
            222, 63, 162, 184, 219, 176, 28, 38, 201, 160,
            53, 144, 113, 175, 194, 188, 19, 155, 161, 112,
            94, 118, 191, 210, 76, 149, 61, 31, 69, 154,
            183, 37, 229, 156, 101, 172, 148, 25, 207, 133,
            242, 120, 157, 171, 203, 255, 64, 206, 135, 123,
            236, 2, 182, 150, 57, 56, 130, 10, 116, 13,
            74, 4, 93, 89, 121, 218
        )

        /**
         * 14 slots, filled in init; decodeString picks a slot from its id and key.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of finished strings, same size; each slot stays null until its first request.
         */
        private val decodedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(14)
            var count = 0
            // Two blobs of segments, each segment is preceded by its length
            var blob = ""
            var key = 19
            var isLastBlob = false
            var position = -1
            var segmentLength = 8
            while (true) {
                // The first segment of each blob has a fixed length of 8; after it, the character
                // at position gives the next segment's length, and this increment steps past it.
                position++
                strings[count++] = decodeSegment(blob.substring(position, position + segmentLength), key)
                position += segmentLength
                if (position < blob.length) {
                    segmentLength = blob[position].code
                    continue
                }
                // After the first blob the loop switches to the second with key 90, restarting
                // position and length, and stops when the second blob ends; count keeps rising
                // across both.
                if (isLastBlob) break
                blob = ""
                key = 90
                isLastBlob = true
                position = -1
                segmentLength = 8
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(14)
        }

        private fun decodeSegment(segment: String, key: Int): String {
            val chars = segment.toCharArray()
            var index = 0
            do {
                // The mask cycles with period 7 and is combined with key by xor before being
                // applied to each character.
                val mask = when (index % 7) {
                    0 -> 51
                    1 -> 124
                    2 -> 18
                    3 -> 18
                    4 -> 100
                    5 -> 122
                    else -> 26
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            } while (index < chars.size)
            // Interned, so equal segments share one String instance.
            return String(chars).intern()
        }

        private fun decodeString(id: Int, seed: Int, key: Int): String {
            // The id is xored with key and a constant and cut to 16 bits; the result must fall in
            // 0..13 or the array access throws.
            val index = (id xor key xor 0xffffbc73.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                val base = keyTable[chars[0].code and 0xff]
                val mixed = seed xor key
                // The low byte of seed xor key starts the even key and the next byte starts the
                // odd key; base is subtracted from each and wrapped, so 10 - 200 = -190 becomes
                // 66.
                var evenKey = (mixed and 0xff) - base
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - base
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within one byte and then xored with the
                        // character just produced, so 1 becomes 32 before the xor, and each output
                        // depends on all earlier characters of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Later calls with an id that maps to this slot return the cached string without
                // touching encodedStrings.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
