/*
 * Builds the Code With Me toolbar combobox popup: a state-keeping action-group list with a user
 * header, and a footer that shows the subscription status and the remaining time. The constructor
 * wires the header dialogs, then subscribes the footer label and the buy button to UserManager and
 * StatusService properties on a lifetime nested in the popup, so the updates stop when it closes.
 * formatDuration builds the time text for the label, showHeaderSubMenu opens child popups beside
 * the list, and the companion turns encoded table entries into the literal strings used for layout
 * and message keys, caching each one after first use.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.popup.StateActionGroupPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.PositionTracker
import com.intellij.util.ui.PositionTracker.Client
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.invite.StatusService
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.isHost
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.math.abs
import net.miginfocom.swing.MigLayout

/**
 * Passes a fixed set of flags to StateActionGroupPopup, and takes the popup's own positioning as a
 * PositionTracker client whose revalidate callbacks do nothing.
 */
internal class CWMPopup(
  group: DefaultActionGroup,
  val dataContext: DataContext,
  private val shouldShowDisabledActions: Boolean,
  onDispose: Runnable,
  maxRows: Int,
  autoSelection: Boolean,
  private val preselectCondition: Condition<AnAction>?
) : StateActionGroupPopup(
  "",
  group, dataContext, false, true, shouldShowDisabledActions, false, onDispose, maxRows, preselectCondition, null,
  autoSelection, StateActionGroupPopupComponent::forActionGroup
), Client<CWMPopup> {
  /**
   * Both services are resolved once from the popup's project and read by the status subscriptions
   * and by formatDuration.
   */
  private val statusService = StatusService.getInstance(project)
  private val userManager = UserManager.getInstance(project)

  init {
    // Converting the Long keeps only its low 32 bits, which serve as the seed for every
    // decryptString call in this block.
    val stringSeed = 78289244309740L.toInt()
    // Shadows the constructor's context with one rebuilt from the context component, so the
    // change-user dialog gets the data context of that component.
    val dataContext = DataManager.getInstance().getDataContext(PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(dataContext))
    setHeaderComponent(CWMComboboxHeader(project, this.createLifetime(), { InviteUserDialog(project) },
                                         { CWMChangeUserDialog(project, dataContext, autoSelection) }).view)
    // Speed search is turned off, so typing does not filter the list.
    getSpeedSearch().setEnabled(false)

    val infoLabel = JLabel().apply {
      border = JBUI.Borders.empty(1, 0)
    }

    val buyButton = JButton(CodeWithMePlatformBundle.message(decryptString(580421776, -580441062, stringSeed))).apply { addActionListener { StatusService.buy() } }

    // Footer: status label, plus the buy button for the host
    val footerPanel = JPanel(MigLayout(decryptString(580421777, -580441909, stringSeed),
                                       decryptString(580421778, -580441815, stringSeed),
                                       decryptString(580421779, -580452112, stringSeed)))
      .apply {
        add(infoLabel)
        // The buy button is added only when the current user is known and is the host; for guests
        // it never enters the footer.
        if (userManager.me.value?.isHost == true)
          add(buyButton)

        border = JBUI.Borders.empty()
        isOpaque = true
      }
    setFooterComponent(footerPanel)

    // Every subscription below is bound to this lifetime, so the listeners are dropped when the
    // popup is disposed.
    val lifetime = defineNestedLifetime()

    // Only ever sets the button hidden, when the session is off; revalidate makes the footer lay
    // out again after that change.
    fun updateButtonVisibilityByAuthorization() {
      if (!userManager.sessionEnabled.value) {
        buyButton.isVisible = false
      }
      footerPanel.revalidate()
    }

    // True when the remaining time is below the critical threshold or at most a quarter above it;
    // with 20 critical minutes, low is 1200 s and difference is 300 s, so anything up to 1500 s
    // returns true.
    fun becomesLargerThanWarning(target: Duration): Boolean {
      val low = TimeUnit.MINUTES.toSeconds(statusService.getCriticalMinutes().toLong())
      if (target.seconds < low) {
        return true
      }
      val difference = low / 4
      return target.seconds <= low + difference
    }

    userManager.sessionEnabled.view(lifetime) { _, _ ->
      updateButtonVisibilityByAuthorization()
    }

    // Maps each status to the label text; any status not listed hides the label and returns early,
    // which skips both the button update and the colour step.
    statusService.getStatus().view(lifetime) { _, statusItem ->
      when (statusItem.status) {
        SubscriptionStatus.PURCHASE_TERMINATED -> {
          infoLabel.isVisible = true
          infoLabel.text = CodeWithMePlatformBundle.message("dialog.remaining.time.terminated")
        }
        SubscriptionStatus.PURCHASE_TERMINATING -> {
          infoLabel.isVisible = true
          infoLabel.text = CodeWithMePlatformBundle.message("dialog.remaining.time.terminated")
        }
        // These limit states share the terminated message with the two purchase states above.
        SubscriptionStatus.CONCURRENT_USER_LIMIT_EXCEEDED, SubscriptionStatus.HOST_OFFLINE, SubscriptionStatus.HOST_LIMIT_EXCEEDED -> {
          infoLabel.isVisible = true
          infoLabel.text = CodeWithMePlatformBundle.message("dialog.remaining.time.terminated")
        }
        SubscriptionStatus.AUTHORIZED_TRIAL -> {
          infoLabel.isVisible = true
          infoLabel.text = CodeWithMePlatformBundle.message("dialog.remaining.time.trial", formatDuration(statusItem.timeToLimit))
        }
        SubscriptionStatus.AUTHORIZED -> {
          infoLabel.isVisible = true
          infoLabel.text = CodeWithMePlatformBundle.message("dialog.remaining.time.authorized", formatDuration(statusItem.timeToLimit))
        }
        else -> {
          infoLabel.isVisible = false
          return@view
        }
      }

      // Reached only for the listed statuses, after the label text has been set.
      updateButtonVisibilityByAuthorization()

      // A critical status turns the label red. Only AUTHORIZED, not trial, turns orange when close
      // to the threshold; all other statuses reset the colour to the default foreground.
      when (statusItem.status) {
        SubscriptionStatus.AUTHORIZED_TRIAL, SubscriptionStatus.AUTHORIZED -> {
          if (statusItem.isCritical) {
            infoLabel.foreground = JBColor.red
          }
          else {
            infoLabel.foreground = JBColor.foreground()
            if (statusItem.status == SubscriptionStatus.AUTHORIZED
                && becomesLargerThanWarning(statusItem.timeToLimit)) {
              infoLabel.foreground = JBColor.orange
            }
          }
        }
        else -> {
          infoLabel.foreground = JBColor.foreground()
        }
      }
    }
  }

  /**
   * Splits the absolute seconds into hours and the leftover minutes, for example 5400 s gives 1 h
   * and 30 min, and formats them into a bundle message together with the disabled-label colour in
   * hex.
   */
  fun formatDuration(duration: Duration): @NlsSafe String {
    val stringSeed = 76927641626921L.toInt()
    val rawDuration = duration.seconds
    val absDuration = abs(rawDuration)

    val disabledColor = "" + ColorUtil.toHex(UIUtil.getLabelDisabledForeground())
    val hours = absDuration / TimeUnit.HOURS.toSeconds(1)
    val minutes = (absDuration % TimeUnit.HOURS.toSeconds(1)) / TimeUnit.MINUTES.toSeconds(1)
    var limitTimeString = String.format(decryptString(482404676, 482383486, stringSeed), hours, minutes)
    // Compares only the minutes left over after whole hours with the critical minutes; at or below
    // it, the time text is wrapped with the error colour in hex.
    if (minutes <= statusService.getCriticalMinutes()) {
      val errorColor = ColorUtil.toHex(UIUtil.getErrorForeground())
      limitTimeString = (decryptString(482404678, -482383863, stringSeed) + errorColor + "" + limitTimeString
                         + decryptString(482404673, 482381024, stringSeed))
    }

    val message = CodeWithMePlatformBundle.message(decryptString(482404672, -482408623, stringSeed), limitTimeString, disabledColor)
    return if (rawDuration < 0)
      "" + message
    else
      message
  }

  /**
   * Empty overrides, so revalidate requests, whether called directly or through a PositionTracker,
   * leave the popup where it is.
   */
  override fun revalidate() {
  }

  override fun revalidate(tracker: PositionTracker<CWMPopup>) {
  }

  /**
   * Replaces myChild with a new popup for the given step, built with this popup as its parent.
   */
  fun showHeaderSubMenu(nextStep: ListPopupStep<*>, component: JComponent) {
    myChild = createPopup(this, nextStep, null)

    if (myChild is ListPopupImpl) {
      // Copies this list's selection listeners onto the child list, so a selection in the submenu
      // reaches the same handlers.
      list.listSelectionListeners.forEach { (myChild as ListPopupImpl).addListSelectionListener(it) }
    }
    // Places the child 2 pixels to the right of this popup's content, level with the top of the
    // component that was clicked.
    myChild.show(content, content.locationOnScreen.x + content.width + 2, component.locationOnScreen.y, true)
  }

  companion object {
    /**
     * XORed with the segment key in turn by character position modulo 7.
     */
    private val SEGMENT_MASKS = intArrayOf(24, 44, 85, 43, 99, 16, 113)

    /**
     * Has 256 entries, indexed by the low byte of an entry's first encoded character.
     */
    private val KEY_TABLE = intArrayOf(
      237, 8, 42, 12, 184, 128, 224, 251, 132, 17, 182, 138, 35, 78, 41, 57,
      157, 64, 66, 221, 38, 79, 243, 121, 101, 194, 122, 154, 19, 238, 1, 197,
      7, 16, 240, 220, 63, 51, 146, 117, 114, 144, 218, 73, 110, 210, 181, 231,
      170, 26, 30, 230, 151, 45, 3, 158, 108, 69, 208, 75, 190, 58, 23, 85,
      179, 53, 189, 111, 2, 137, 245, 88, 39, 44, 171, 223, 161, 18, 82, 159,
      187, 27, 165, 67, 232, 5, 180, 175, 216, 32, 6, 222, 71, 228, 253, 93,
      209, 168, 86, 227, 124, 225, 172, 81, 249, 192, 21, 33, 185, 120, 95, 83,
      207, 15, 13, 226, 98, 219, 46, 155, 76, 87, 196, 48, 150, 148, 107, 103,
      127, 36, 105, 201, 102, 94, 235, 229, 133, 11, 112, 65, 143, 166, 61, 97,
      24, 163, 215, 242, 50, 176, 188, 119, 167, 169, 147, 55, 14, 84, 156, 139,
      123, 115, 239, 129, 191, 28, 116, 20, 178, 0, 80, 203, 49, 99, 234, 37,
      22, 25, 236, 74, 91, 113, 244, 106, 164, 206, 60, 131, 186, 217, 204, 255,
      140, 233, 4, 68, 89, 173, 136, 212, 29, 141, 118, 246, 70, 125, 9, 248,
      34, 92, 213, 195, 56, 200, 104, 162, 250, 77, 47, 202, 31, 72, 40, 174,
      59, 254, 10, 54, 241, 177, 135, 96, 252, 152, 214, 160, 126, 193, 198, 52,
      100, 183, 90, 153, 145, 142, 43, 205, 109, 62, 247, 149, 134, 130, 211, 199
    )

    /**
     * Both arrays have 20 slots and share indexes; the second one caches each result of
     * decryptString.
     */
    private val ENCRYPTED_STRINGS: Array<String?>
    private val DECRYPTED_STRINGS: Array<String?>

    // Unpacks the encoded string table when the class is loaded
    init {
      val strings = arrayOfNulls<String>(20)
      val count = readSegments("", 106, strings, 0)
      readSegments("", 29, strings, count)
      ENCRYPTED_STRINGS = strings
      DECRYPTED_STRINGS = arrayOfNulls(20)
    }

    // Splits the data into length-prefixed segments; the first segment is always 8 chars long
    private fun readSegments(data: String, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var segmentLength = 8
      // The returned count is the next free slot, so a second call can continue filling the same
      // array where the first call stopped.
      while (true) {
        target[count++] = decryptSegment(data.substring(position, position + segmentLength), key)
        position += segmentLength
        if (position >= data.length) {
          return count
        }
        // The character that follows each segment gives the length of the next segment through its
        // code.
        segmentLength = data[position].code
        position++
      }
    }

    private fun decryptSegment(segment: String, key: Int): String {
      val chars = segment.toCharArray()
      var position = 0
      do {
        // The key mask depends only on the key and the position, not on earlier characters.
        chars[position] = (chars[position].code xor (key xor SEGMENT_MASKS[position % 7])).toChar()
        position++
      } while (position < chars.size)
      return String(chars).intern()
    }

    // Decrypts an entry of the string table on first use and caches the result
    private fun decryptString(first: Int, second: Int, seed: Int): String {
      // Only the low 16 bits of first xor seed xor 0x406c are used as the index into both tables.
      val index = (first xor seed xor 0x406c) and 0xffff
      val cached = DECRYPTED_STRINGS[index]
      if (cached != null) {
        return cached
      }
      val chars = ENCRYPTED_STRINGS[index]!!.toCharArray()
      // Reads the first character before the loop changes it, so tableKey comes from its encoded
      // value.
      val tableKey = KEY_TABLE[chars[0].code and 0xff]
      val mixed = second xor seed
      // The even and odd keys come from the low and second bytes of second xor seed, minus
      // tableKey, wrapped into 0..255; for example 16 minus 32 gives -16, which wraps to 240.
      var evenKey = (mixed and 0xff) - tableKey
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits and XORs in the character just decoded, so
          // each key depends on every earlier decoded character at the same even or odd position.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // The interned result is stored, so later calls with the same index return the cached string
      // without decoding again.
      val result = String(chars).intern()
      DECRYPTED_STRINGS[index] = result
      return result
    }
  }
}
