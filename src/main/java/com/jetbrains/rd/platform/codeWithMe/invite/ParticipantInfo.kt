/*
 * Holds one participant's invite fields and writes them in a fixed binary order to a DataOutput,
 * starting with version.
 */
package com.jetbrains.rd.platform.codeWithMe.invite

import java.io.DataOutput
import java.util.Date

data class ParticipantInfo(
  val name: String,
  val token: String,
  val timestamp: Date?,
  val count: Int,
  val enabled: Boolean,
  val version: Int,
) {
  fun write(out: DataOutput) {
    out.writeInt(version)
    out.writeUTF(name)
    out.writeUTF(token)
    // The nullable timestamp goes through SessionRecord.DateCodec to fit one Int slot; any reader
    // must follow this field order.
    out.writeInt(SessionRecord.DateCodec.encode(timestamp))
    out.writeInt(count)
    out.writeBoolean(enabled)
  }

  companion object
}
