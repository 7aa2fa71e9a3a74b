/*
 * Holds one snapshot of five permission settings and turns it into statistics event data. The
 * companion builds one enum event field per setting and groups all five under two object fields
 * that share the same child fields. Field names are decoded during companion initialization:
 * unpackStrings fills a packed table, and decodeString unmasks one slot on demand and caches it.
 * The arrays holding these strings must be declared above the field declarations, because
 * companion properties initialize in textual order.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.internal.statistic.eventLog.events.ObjectEventField
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

/**
 * Carries one value per permission category; as a data class, two snapshots are equal only when
 * all five values match.
 */
data class PermissionStatisticsData(
  val mode: PermissionsMode,
  val file: FileAccessLevel,
  val terminal: TerminalAccessLevel,
  val run: RunAccessLevel,
  val otherToolWindows: ToolWindowAccessLevel
) {

  companion object {
    /**
     * Only the low 32 bits of this value reach decodeString, through toInt() at each call site.
     */
    private const val FIELD_NAME_KEY = 73936994388855L

    // Field names are kept encoded and decoded on first use.
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Has the same 19 slots as the unpacked table; each slot is filled on its first decode and
     * reused afterwards.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(19)

    /**
     * Holds 256 entries, indexed by the low byte of an encoded string's first char, and yields the
     * offset that decodeString subtracts from both keys.
     */
    private val substitution: IntArray = intArrayOf(
      171, 215, 80, 86, 52, 71, 93, 210, 28, 43, 140, 116, 192, 223, 233, 186,
      57, 51, 166, 139, 153, 115, 125, 41, 169, 19, 74, 38, 1, 221, 194, 164,
      39, 111, 131, 49, 182, 229, 112, 236, 114, 183, 145, 246, 56, 65, 5, 46,
      216, 132, 13, 14, 193, 151, 82, 133, 92, 118, 88, 10, 18, 94, 124, 31,
      248, 53, 148, 224, 77, 235, 58, 154, 240, 81, 129, 190, 55, 25, 175, 200,
      149, 127, 73, 113, 50, 83, 100, 199, 185, 180, 108, 211, 21, 230, 217, 147,
      32, 9, 249, 184, 128, 76, 64, 63, 24, 126, 238, 156, 234, 220, 135, 143,
      36, 227, 209, 214, 225, 44, 6, 177, 47, 228, 54, 87, 98, 206, 109, 8,
      105, 106, 170, 7, 198, 243, 191, 208, 141, 146, 212, 62, 222, 251, 173, 137,
      167, 91, 22, 242, 4, 78, 163, 255, 60, 35, 67, 68, 241, 226, 117, 84,
      138, 130, 2, 59, 239, 160, 16, 40, 231, 96, 144, 104, 79, 196, 69, 75,
      162, 17, 66, 97, 11, 12, 253, 178, 204, 142, 232, 123, 27, 218, 181, 244,
      15, 61, 203, 247, 103, 3, 172, 197, 122, 150, 213, 23, 207, 188, 165, 72,
      48, 85, 237, 20, 245, 95, 121, 155, 102, 33, 254, 168, 159, 205, 161, 30,
      34, 134, 37, 201, 252, 107, 174, 179, 136, 110, 90, 45, 189, 195, 120, 250,
      152, 187, 0, 99, 101, 29, 119, 219, 42, 158, 157, 202, 26, 89, 70, 176,
    )

    /**
     * The first decodeString argument picks the table slot and the second seeds the keys; both are
     * combined with FIELD_NAME_KEY inside decodeString.
     */
    private val PERMISSIONS_MODE_FIELD: EnumEventField<PermissionsMode> = EventFields.Enum(
      decodeString(867683400 - (-12559).toChar().code, -867683400 - -(-283).toChar().code, FIELD_NAME_KEY.toInt()),
      PermissionsMode::class.java)
    private val PERMISSIONS_FILE_ACCESS_LEVEL_FIELD: EnumEventField<FileAccessLevel> = EventFields.Enum(
      decodeString(867683400 - (-12556).toChar().code, 867552330 + (-11451).toChar().code, FIELD_NAME_KEY.toInt()),
      FileAccessLevel::class.java)
    private val PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD: EnumEventField<TerminalAccessLevel> = EventFields.Enum(
      decodeString(867683400 - (-12557).toChar().code, -867552330 + -(-7423).toChar().code, FIELD_NAME_KEY.toInt()),
      TerminalAccessLevel::class.java)
    private val PERMISSIONS_RUN_ACCESS_LEVEL_FIELD: EnumEventField<RunAccessLevel> = EventFields.Enum(
      decodeString(867683400 - (-12562).toChar().code, 867552330 + (-11977).toChar().code, FIELD_NAME_KEY.toInt()),
      RunAccessLevel::class.java)
    private val PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD: EnumEventField<ToolWindowAccessLevel> = EventFields.Enum(
      decodeString(867683400 - (-12563).toChar().code, -867552330 + -(-6306).toChar().code, FIELD_NAME_KEY.toInt()),
      ToolWindowAccessLevel::class.java)

    /**
     * Lists the fields in the same order as the pairs in getStatisticsData; both object fields
     * below reuse this one array.
     */
    private val PERMISSIONS_LIST: Array<EnumEventField<out Enum<*>>> = arrayOf(
      PERMISSIONS_MODE_FIELD,
      PERMISSIONS_FILE_ACCESS_LEVEL_FIELD,
      PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD,
      PERMISSIONS_RUN_ACCESS_LEVEL_FIELD,
      PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD,
    )

    /**
     * Has the same children as PERMISSIONS_CHANGED_FIELD; the two differ only in their decoded
     * names.
     */
    val PERMISSIONS_FIELD: ObjectEventField = ObjectEventField(
      decodeString(867683400 - (-12560).toChar().code, -867683400 - -(-5791).toChar().code, FIELD_NAME_KEY.toInt()),
      *PERMISSIONS_LIST)
    val PERMISSIONS_CHANGED_FIELD: ObjectEventField = ObjectEventField(
      decodeString(867683400 - (-12561).toChar().code, -867552330 + -(-3480).toChar().code, FIELD_NAME_KEY.toInt()),
      *PERMISSIONS_LIST)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(19)
      var count = 0
      // The second unpackBlob call starts at the count returned by the first, so its strings are
      // appended after the first blob's strings rather than overwriting them.
      count = unpackBlob("", 4, 79, strings, count)
      unpackBlob("", 6, 66, strings, count)
      return strings
    }

    // Each masked segment is followed by a char holding the length of the next segment.
    private fun unpackBlob(blob: String, firstLength: Int, mask: Int, strings: Array<String?>, start: Int): Int {
      val segmentKeys = intArrayOf(9, 36, 106, 87, 25, 40, 76)
      var count = start
      var length = firstLength
      // Starting at -1 lets the loop's increment land on 0. With firstLength 4, the segment is
      // blob[0..4). Index then becomes 4, the length char is read there, and the next segment
      // starts at 5.
      var index = -1
      while (true) {
        index++
        val chars = blob.substring(index, index + length).toCharArray()
        var position = 0
        do {
          // A char at position p is unmasked with mask xor segmentKeys[p % 7], so position 8
          // reuses segmentKeys[1].
          chars[position] = (chars[position].code xor (mask xor segmentKeys[position % 7])).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        index += length
        if (index >= blob.length) {
          return count
        }
        length = blob[index].code
      }
    }

    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // The result must fall within 0..18 to index the 19-entry arrays.
      val slot = (selector xor key xor 0xffffb625.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val offset = substitution[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even key is the low byte of mixed minus offset, wrapped into 0..255. For example, a
        // low byte of 10 with offset 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each char, its key is rotated right by 3
        // within 8 bits and xored with the decoded char, so a key of 1 becomes 32 before the xor.
        // Because each key depends on earlier output, decoding must run left to right.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * Builds a new ObjectEventData on each call, pairing every property with its field in
   * PERMISSIONS_LIST order.
   */
  fun getStatisticsData(): ObjectEventData {
    return ObjectEventData(listOf(
      EventPair(PERMISSIONS_MODE_FIELD, mode),
      EventPair(PERMISSIONS_FILE_ACCESS_LEVEL_FIELD, file),
      EventPair(PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD, terminal),
      EventPair(PERMISSIONS_RUN_ACCESS_LEVEL_FIELD, run),
      EventPair(PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD, otherToolWindows),
    ))
  }
}
