/*
 * Decodes an encoded session record from Base64 and reads it field by field to pin down its binary
 * layout: the header, the participant count, then each participant.
 */
package com.jetbrains.rd.platform.codeWithMe.invite

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.Base64
import java.util.Date

class SessionRecordTest {
  @Test
  fun `encode lays out the record and its participants`() {
    val alice = ParticipantInfo("alice", "t1", Date(1_700_000_000_000), 3, true, 2)
    val bob = ParticipantInfo("bob", "t2", null, 0, false, 1)
    val record = SessionRecord("session", "key", Date(1_600_000_000_500), 7, listOf(alice, bob), SessionRecord.FLAG_ONE)

    val input = DataInputStream(ByteArrayInputStream(Base64.getDecoder().decode(record.encode())))
    // The flag comes first, as a four-byte int.
    assertEquals(SessionRecord.FLAG_ONE, input.readInt())
    assertEquals("session", input.readUTF())
    assertEquals("key", input.readUTF())
    // Dates are whole seconds: 1_600_000_000_500 ms reads as 1_600_000_000, with the 500 ms
    // dropped.
    assertEquals(1_600_000_000, input.readInt())
    assertEquals(7, input.readInt())
    assertEquals(2, input.readInt())
    // Bob has no date, so his seconds field is 0.
    for ((participant, seconds) in listOf(alice to 1_700_000_000, bob to 0)) {
      assertEquals(participant.version, input.readInt())
      assertEquals(participant.name, input.readUTF())
      assertEquals(participant.token, input.readUTF())
      assertEquals(seconds, input.readInt())
      assertEquals(participant.count, input.readInt())
      assertEquals(participant.enabled, input.readBoolean())
    }
    // No bytes may follow the last participant.
    assertEquals(-1, input.read())
  }
}
