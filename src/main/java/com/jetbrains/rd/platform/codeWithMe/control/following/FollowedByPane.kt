/*
 * Shows who is following in a small pane: a label names the first user in the followers list and
 * takes that user's background color, and a second label shows how many others there are, with an
 * HTML tooltip listing them. Setting followers is the only thing that changes the view. All texts
 * come from CodeWithMePlatformBundle using keys returned by decodeString. The companion object
 * unpacks its string table once, and decodeString decodes each slot on first use and caches the
 * result.
 */
package com.jetbrains.rd.platform.codeWithMe.control.following

import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.control.backgroundColor
import com.jetbrains.rd.platform.codeWithMe.toolbar.CodeWithMeUsersGroup
import javax.swing.JComponent
import javax.swing.JLabel

internal class FollowedByPane : StatePane {
  private val plusLabel = JLabel()
  private val label = JLabel()
  /**
   * The label comes before plusLabel so the count appears after the first user's name.
   */
  private val panel = StatePane.createPane().apply {
    add(label)
    add(plusLabel)
  }
  override val view: JComponent = panel

  /**
   * A null or empty list only stores the value and leaves the previous text, color and tooltip on
   * screen.
   */
  var followers: List<RdUserModel>? = null
    set(value) {
      field = value
      if (!value.isNullOrEmpty()) {
        val first = value.first()
        view.background = first.backgroundColor
        // With exactly one follower the count label is hidden and its tooltip cleared, so no stale
        // count or list remains from an earlier larger list.
        if (value.size == 1) {
          label.text = CodeWithMePlatformBundle.message(decodeString(-1877008018, 1877013078, STRING_KEY.toInt()), first.name)
          plusLabel.isVisible = false
          plusLabel.toolTipText = null

        }
        else {
          label.text = CodeWithMePlatformBundle.message(decodeString(-1877008017, 1877004721, STRING_KEY.toInt()), first.name)
          plusLabel.isVisible = true
          // For 20 followers this shows 19: the tooltip names the 14 at indices 1 to 14, and the
          // message below covers the other 5.
          plusLabel.text = "${value.size - 1}"
          // The first user is already shown in the label; the tooltip lists at most the next 14
          var participants = ""
          value.filterIndexed { index, _ -> index > 0 && index < 15 }.map {
            CodeWithMeUsersGroup.getName(it, null, true)
          }.forEach {
            // Each name is wrapped in two decoded fragments, built up in list order.
            participants = participants + decodeString(-1877008020, -1876991988, STRING_KEY.toInt()) + it +
                           decodeString(-1877008019, -1876985206, STRING_KEY.toInt())
          }
          // The extra note appears only when names were cut off, that is, when the list has more
          // than 15 entries.
          val notShowedParticipants = if (value.size > 15)
            HtmlBuilder()
              .append(HtmlChunk.div().addText(CodeWithMePlatformBundle.message(decodeString(-1877008022, -1876994817, STRING_KEY.toInt()),
                                                                               value.size - 15)))
              .toString()
          else ""

          // The tooltip is the list wrapped in a decoded prefix and suffix.
          plusLabel.toolTipText = decodeString(-1877008024, 1876993079, STRING_KEY.toInt()) + participants + notShowedParticipants +
                                  decodeString(-1877008023, -1877003619, STRING_KEY.toInt())
        }
      }
    }

  private companion object {
    /**
     * Passed to decodeString as toInt(), which keeps only the low 32 bits.
     */
    private const val STRING_KEY = 5684659707765L

    // Per-position masks used to unpack the string table
    private val UNPACK_MASKS = intArrayOf(96, 73, 36, 110, 47, 78, 127)

    // Substitution table that derives a string's key from its first character
    private val KEY_TABLE = intArrayOf(
      116, 251, 140, 160, 76, 81, 85, 161, 75, 27, 93, 225, 213, 66, 176, 73,
      22, 64, 253, 45, 109, 151, 144, 54, 107, 203, 170, 154, 30, 222, 220, 173,
      95, 164, 208, 142, 114, 69, 115, 248, 123, 48, 112, 247, 212, 237, 192, 152,
      67, 163, 20, 35, 24, 88, 23, 105, 32, 181, 46, 41, 139, 217, 243, 122,
      3, 233, 86, 133, 156, 245, 227, 244, 102, 205, 38, 219, 187, 169, 155, 4,
      40, 5, 42, 125, 101, 63, 177, 127, 111, 131, 108, 52, 59, 56, 62, 128,
      126, 229, 99, 185, 26, 252, 200, 79, 228, 147, 15, 175, 223, 55, 148, 71,
      12, 18, 84, 47, 221, 16, 57, 49, 34, 178, 135, 92, 197, 141, 254, 171,
      14, 238, 206, 98, 196, 53, 89, 118, 234, 194, 124, 236, 202, 6, 179, 17,
      36, 82, 166, 190, 184, 168, 110, 83, 255, 103, 0, 50, 7, 120, 218, 174,
      137, 78, 91, 44, 61, 198, 9, 241, 119, 65, 159, 21, 68, 72, 25, 199,
      150, 19, 129, 242, 96, 189, 158, 240, 172, 29, 13, 239, 100, 183, 193, 90,
      215, 11, 204, 207, 58, 191, 28, 94, 214, 132, 60, 167, 235, 51, 121, 210,
      37, 31, 74, 162, 231, 188, 201, 153, 182, 136, 39, 130, 80, 250, 149, 8,
      186, 209, 165, 33, 145, 143, 106, 246, 232, 146, 230, 117, 224, 43, 180, 1,
      87, 195, 77, 113, 216, 134, 157, 70, 104, 138, 249, 97, 10, 211, 2, 226
    )

    /**
     * Both arrays have 8 slots, and decodeString indexes them by slot, so any slot outside 0 to 7
     * throws.
     */
    private val packedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(8)
      var count = 0
      var source = ""
      var segmentLength = 42
      var xorKey = 92
      var index = -1
      var lastTable = false
      // Each segment's length is stored in the character that precedes it
      while (true) {
        index++
        val chars = source.substring(index, index + segmentLength).toCharArray()
        var position = 0
        do {
          chars[position] = (chars[position].code xor (xorKey xor UNPACK_MASKS[position % 7])).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        index += segmentLength
        if (index < source.length) {
          segmentLength = source[index].code
          continue
        }
        if (lastTable) break
        source = ""
        segmentLength = 6
        xorKey = 66
        index = -1
        lastTable = true
      }
      packedStrings = strings
      decodedStrings = arrayOfNulls(8)
    }

    /**
     * The slot is found from id and key. On the first call for a slot, the packed string is
     * decoded and both the decoded string and the slot are cached, so later calls with the same
     * slot return the cached string whatever salt is passed.
     */
    private fun decodeString(id: Int, salt: Int, key: Int): String {
      val slot = (id xor key xor 0x7e1b) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = packedStrings[slot]!!.toCharArray()
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = salt xor key
        // Two running keys come from the low and second bytes of salt xor key, each reduced by the
        // table entry for the first character and wrapped into 0 to 255. For example, 10 minus 20
        // gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Characters at even positions use evenKey and those at odd positions use oddKey. After
        // each character its key is rotated right by three bits within one byte and mixed with the
        // character just decoded, so every character depends on all earlier ones of the same
        // parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
