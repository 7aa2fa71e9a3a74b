/*
 * Shows a popup of actions from one action group right below a toolbar component, and keeps a
 * tracker for that popup on the action's presentation. assignTo and init only record the point
 * provider. The popup is built and opened by show(DataContext, JComponent), which looks up the
 * group by an id decoded in the companion, replaces any earlier popup, and gives up when the
 * component is hidden or has empty bounds. hidePopup, hideOrRepaint and dispose all cancel the
 * current popup. The companion unpacks its masked strings once at class load and decodes entries
 * on demand into a cache.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.util.Key
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.ToolbarActionTracker
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.CWMPopup
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import javax.swing.event.AncestorEvent

internal class ToolbarActionTrackingPopup : ToolbarActionTracker<CWMPopup>() {
    /**
     * Stays null until show(DataContext, JComponent) runs; cancelling does not reset it, so
     * wasCreated stays true after the popup is hidden.
     */
    private var cwmPopup: CWMPopup? = null
    override fun wasCreated(): Boolean {
        return cwmPopup !== null
    }

    override fun canShow(): Boolean {
        return true
    }

    override fun assignTo(presentation: Presentation, pointProvider: (Component, CWMPopup) -> Point) {
        // Puts this tracker on the presentation under the shared popup key so code holding the
        // presentation can find it; the cast only narrows the key's type parameter.
        presentation.putClientProperty(ToolbarActionTracker.PRESENTATION_POPUP_KEY as Key<ToolbarActionTrackingPopup>, this)
        this.pointProvider = pointProvider
    }

    override fun hidePopup() {
        cwmPopup?.cancel()
    }

    override fun init(component: JComponent, pointProvider: (Component, CWMPopup) -> Point) {
        this.pointProvider = pointProvider
    }

    /**
     * Does nothing here, since building the popup needs a DataContext, which only the other show
     * overload receives.
     */
    override fun show(component: JComponent, pointProvider: (Component, CWMPopup) -> Point) {
    }

    /**
     * Cancels the popup and stores the provider again through init; it does not reopen the popup.
     */
    override fun hideOrRepaint(component: JComponent) {
        cwmPopup?.cancel()

        if (pointProvider != null) init(
            component,
            pointProvider!!
        )
    }

    override fun dispose() {
        hidePopup()
    }

    override fun followToolbarComponent(
        component: JComponent,
        toolbar: JComponent,
        pointProvider: (Component, CWMPopup) -> Point
    ) {
        super.followToolbarComponent(component, toolbar, pointProvider)
        // When the toolbar leaves the component hierarchy, the listener stops following the
        // component.
        toolbar.addAncestorListener(object : AncestorListenerAdapter() {
            override fun ancestorRemoved(event: AncestorEvent?) {
                unfollowComponent(component)
            }
        })
    }

    fun show(dataContext: DataContext, component: JComponent) {
        // If the id names an action that is not a DefaultActionGroup, the cast throws before any
        // popup is touched.
        val action = ActionManager.getInstance().getAction(
            decrypt(-1765119690 - -11556, 1765119690 - 9087, 88779503880502L.toInt())
        ) as DefaultActionGroup
        // Cancels the previous popup before the field is overwritten, so the old one cannot stay
        // open without a reference.
        hidePopup()
        cwmPopup = CWMPopup(action, dataContext, false, EmptyRunnable.INSTANCE, 30, true, null)

        // a popup that is not shown is cancelled at once
        val positionTracker = getPositionTracker(component)
        val trackedComponent = positionTracker.component ?: return hidePopup()

        // A component that is off screen or has zero width or height gives no usable anchor for
        // the popup.
        if ((!trackedComponent.isShowing || trackedComponent.bounds.isEmpty) || cwmPopup == null) return hidePopup()
        val point: RelativePoint = positionTracker.recalculateLocation(cwmPopup!!) ?: return hidePopup()

        cwmPopup!!.show(point)
    }

    companion object {
        /**
         * Seven masks used in turn by character position within each segment, so position 8 uses
         * the mask at index 8 % 7 = 1.
         */
        private val SEGMENT_MASKS = intArrayOf(68, 112, 21, 102, 27, 118, 120)

        /**
         * Holds 256 entries, so the index chars[0].code and 0xff, which always lies in 0..255, is
         * always in range.
         */
        private val SEED_TABLE = intArrayOf(
            5, 125, 181, 79, 124, 14, 144, 115, 206, 225,
            129, 76, 59, 140, 97, 105, 243, 102, 138, 130,
            185, 43, 192, 239, 7, 180, 251, 106, 148, 96,
            255, 74, 176, 38, 218, 87, 238, 214, 247, 8,
            248, 213, 118, 207, 78, 12, 121, 25, 28, 65,
            11, 215, 9, 195, 157, 177, 89, 52, 170, 44,
            33, 135, 150, 99, 84, 227, 82, 23, 56, 200,
            24, 219, 80, 231, 171, 95, 224, 49, 137, 114,
            172, 112, 71, 39, 241, 211, 2, 47, 160, 51,
            233, 134, 133, 166, 46, 226, 155, 191, 15, 122,
            245, 146, 92, 73, 188, 17, 183, 126, 220, 120,
            19, 236, 168, 110, 254, 190, 62, 223, 164, 232,
            88, 246, 16, 240, 228, 34, 70, 68, 204, 189,
            100, 229, 174, 21, 244, 199, 29, 6, 186, 63,
            212, 249, 64, 50, 169, 127, 45, 184, 91, 83,
            154, 60, 132, 145, 167, 36, 178, 66, 0, 202,
            48, 237, 197, 107, 31, 163, 253, 69, 142, 205,
            161, 143, 209, 217, 179, 210, 41, 94, 3, 158,
            67, 141, 26, 111, 221, 203, 252, 151, 81, 250,
            72, 123, 55, 117, 187, 208, 4, 18, 40, 194,
            119, 136, 35, 149, 182, 235, 196, 162, 54, 198,
            216, 103, 165, 230, 193, 156, 1, 152, 61, 175,
            222, 86, 20, 131, 75, 242, 113, 104, 173, 116,
            22, 77, 53, 90, 109, 101, 10, 42, 85, 32,
            37, 139, 159, 201, 147, 13, 57, 93, 30, 234,
            128, 58, 98, 153, 27, 108
        )

        /**
         * Runs during companion initialisation; SEGMENT_MASKS must be declared above it, because
         * unpackStrings reads it.
         */
        private val encryptedStrings: Array<String> = unpackStrings()

        /**
         * Has one slot per unpacked string (12), filled lazily by decrypt.
         */
        private val decryptedStrings = arrayOfNulls<String>(12)

        fun getPositionTracker(component: Component): PositionTracker<CWMPopup> {
            // Places the popup right below the tracked component
            return object : PositionTracker<CWMPopup>(component) {
                override fun recalculateLocation(popup: CWMPopup): RelativePoint {
                    // The y offset equals the component's height, so a 24-pixel-high component
                    // gives Point(0, 24) in its own coordinates.
                    return RelativePoint(component, Point(0, component.height))
                }
            }
        }

        private fun unpackStrings(): Array<String> {
            val strings = ArrayList<String>(12)
            // The two calls append in order, so the second blob's strings take the slots after the
            // first blob's.
            unpackSegments("", 12, 19, strings)
            unpackSegments("", 22, 77, strings)
            return strings.toTypedArray()
        }

        // Every segment is masked with the key and followed by the length of the next segment
        private fun unpackSegments(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                val chars = blob.substring(start, start + length).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor SEGMENT_MASKS[j % 7])).toChar()
                }
                into.add(String(chars).intern())
                start += length
                if (start >= blob.length) return
                // Reads the next segment's length from the character just after the current
                // segment, and start++ skips over that length character.
                length = blob[start].code
                start++
            }
        }

        // Decodes a stored string with two rolling byte keys, one for even and one for odd positions
        private fun decrypt(index: Int, salt: Int, key: Int): String {
            // Only the low 16 bits are kept, and the result must fall in 0..11 or the array
            // lookups below fail.
            val slot = (index xor key xor 0x5f64) and 0xffff
            // A repeated call with the same arguments returns the cached string without decoding
            // again.
            decryptedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot].toCharArray()
            val seed = SEED_TABLE[chars[0].code and 0xff]
            val mixed = salt xor key
            var even = (mixed and 0xff) - seed
            // Wraps the difference back into a byte, so a low byte of 10 with seed 30 gives -20 +
            // 256 = 236.
            if (even < 0) even += 256
            var odd = ((mixed and 0xffff) ushr 8) - seed
            if (odd < 0) odd += 256
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor even).toChar()
                    // Rotates the 8-bit key right by 3 and mixes in the decoded character, so each
                    // character must be decoded in order; for example a key of 1 rotates to 32.
                    even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // Stores the interned result in the cache, so later calls for this slot return the
            // same instance.
            decryptedStrings[slot] = result
            return result
        }
    }
}
