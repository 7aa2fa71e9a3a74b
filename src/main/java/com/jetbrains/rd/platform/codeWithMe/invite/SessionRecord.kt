package com.jetbrains.rd.platform.codeWithMe.invite

import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Date

public data class SessionRecord(
  val name: String,
  val key: String,
  val timestamp: Date?,
  val revision: Int,
  val entries: List<ParticipantInfo>,
  val flags: Int,
) {
  public fun hasFlag(flagMask: Int): Boolean {
    return (this.flags and flagMask) != 0
  }

  public fun encode(): String {
    val baos = ByteArrayOutputStream()
    this.writeTo(DataOutputStream(baos))
    val b64 = Base64.getEncoder().encode(baos.toByteArray())
    return String(b64, StandardCharsets.UTF_8)
  }

  // Layout: flags, name, key, encoded timestamp, revision, entry count, entries.
  private fun writeTo(out: DataOutput) {
    out.writeInt(this.flags)
    out.writeUTF(this.name)
    out.writeUTF(this.key)
    out.writeInt(dateCodec.encode(this.timestamp))
    out.writeInt(this.revision)
    out.writeInt(this.entries.size)

    for (entry in this.entries) {
      entry.write(out)
    }
  }

  public companion object {
    public const val FLAG_ONE: Int = 1

    private val dateCodec: DateCodec = DateCodec(null)
  }

  // A date as whole seconds since the base date (the epoch when none is given); no date at all is 0
  public class DateCodec(base: Date?) {
    private val baseMillis = base?.time ?: 0L

    public fun encode(date: Date?): Int = if (date == null) 0 else ((date.time - baseMillis) / 1000).toInt()

    public companion object {
      public fun encode(date: Date?): Int = dateCodec.encode(date)
    }
  }
}
