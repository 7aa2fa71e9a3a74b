/*
 * Binds the native quiche QUIC library through JNA and adds configuration and error helpers. The
 * interface lists the C functions by their native names. The library loads lazily on first use of
 * Quiche.library, so a missing native library surfaces there as an UnsatisfiedLinkError.
 * QuicheConfig creates a native config and sets limits and ALPN protocols on it. QuicheCommon
 * converts sizes and booleans for these calls and turns negative results into IOExceptions that
 * carry quiche's error name.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.nio.ByteBuffer

// Binding of the native quiche library (quiche.h), the functions this project calls
@Suppress("FunctionName")
interface Quiche : Library {
  fun quiche_config_new(version: Int): Pointer
  fun quiche_config_set_application_protos(config: Pointer, protos: ByteArray, protosLen: NativeSize): Int
  fun quiche_config_set_max_idle_timeout(config: Pointer, millis: Long)
  fun quiche_config_set_initial_max_data(config: Pointer, bytes: Long)
  fun quiche_config_set_initial_max_stream_data_bidi_local(config: Pointer, bytes: Long)
  fun quiche_config_set_initial_max_stream_data_bidi_remote(config: Pointer, bytes: Long)
  fun quiche_config_set_initial_max_streams_bidi(config: Pointer, streams: Long)
  fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, config: Pointer): PointerByReference
  fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long
  fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long
  fun quiche_conn_on_timeout(conn: PointerByReference)
  fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize): NativeSize
  fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize): NativeSize
  /**
   * quiche's booleans arrive as bytes, and QuicheCommon.toBoolean reads any nonzero value as true.
   */
  fun quiche_conn_is_established(conn: PointerByReference): Byte
  fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte
  fun quiche_conn_is_closed(conn: PointerByReference): Byte
  fun quiche_conn_readable(conn: PointerByReference): Pointer
  fun quiche_stream_iter_next(iter: Pointer, streamId: LongByReference): Byte
  fun quiche_stream_iter_free(iter: Pointer)
  fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, bufLen: NativeSize, fin: ByteBuffer): NativeSize
  fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize
  fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int
  fun quiche_conn_free(conn: PointerByReference)

  companion object {
    const val QUICHE_PROTOCOL_VERSION: Int = 1

    val library: Quiche by lazy { Native.load("quiche", Quiche::class.java) }
  }
}

class QuicheConfig {
  val pointer: Pointer = Quiche.library.quiche_config_new(Quiche.QUICHE_PROTOCOL_VERSION)

  fun setCommonSensibleOptions() {
    // The idle timeout is in milliseconds, so 30 s. The connection-wide data window is 10 MB, each
    // bidirectional stream gets 1 MB whether opened locally or remotely, and up to 100
    // bidirectional streams are allowed.
    Quiche.library.quiche_config_set_max_idle_timeout(pointer, 30_000)
    Quiche.library.quiche_config_set_initial_max_data(pointer, 10_000_000)
    Quiche.library.quiche_config_set_initial_max_stream_data_bidi_local(pointer, 1_000_000)
    Quiche.library.quiche_config_set_initial_max_stream_data_bidi_remote(pointer, 1_000_000)
    Quiche.library.quiche_config_set_initial_max_streams_bidi(pointer, 100)
  }

  // ALPN protocols, each prefixed with its length
  fun setSupportedProtocols(vararg protocols: String) {
    // "hq" becomes the bytes 2, 'h', 'q', and the protocols are concatenated with no separator.
    val wire = protocols.flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray()
    QuicheCommon.assertQuicheError("quiche_config_set_application_protos",
      Quiche.library.quiche_config_set_application_protos(pointer, wire, QuicheCommon.toNativeSize(wire.size)).toLong())
  }
}

object QuicheCommon {
  /**
   * Index i names quiche error -(i+1): -1 is DONE and -10 is TLS_FAIL.
   */
  private val errorNames = listOf(
    "DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET", "INVALID_STATE",
    "INVALID_STREAM_STATE", "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL", "FLOW_CONTROL",
    "STREAM_LIMIT", "FINAL_SIZE", "CONGESTION_CONTROL",
  )

  fun toNativeSize(value: Int): NativeSize = NativeSize(value.toLong())

  fun toBoolean(value: Byte): Boolean = value != 0.toByte()

  fun toByte(value: Boolean): Byte = if (value) 1 else 0

  // quiche reports errors as negative results
  fun assertQuicheError(operation: String, result: Long) {
    // A zero or positive result passes; the result is narrowed to Int for the name lookup.
    if (result < 0) throw IOException("$operation failed: ${getQuicheErrorName(result.toInt())}")
  }

  /**
   * Codes outside the list, or ones that are not negative, fall back to "error" and the number, so
   * -20 gives "error -20".
   */
  fun getQuicheErrorName(error: Int): String = errorNames.getOrNull(-error - 1)?.let { "QUICHE_ERR_$it" } ?: "error $error"
}
