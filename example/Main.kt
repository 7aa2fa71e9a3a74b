// The start: does the host's part, creating the project's classes and running its jobs on the command line's input.
import com.jetbrains.codeWithMe.ice.IceServer
import com.jetbrains.rd.platform.codeWithMe.blockmap.DirBlockMap
import com.jetbrains.rd.platform.codeWithMe.blockmap.IndexManager
import com.jetbrains.rd.platform.codeWithMe.control.icons.TextIcon
import com.jetbrains.rd.platform.codeWithMe.invite.ParticipantInfo
import com.jetbrains.rd.platform.codeWithMe.invite.SessionRecord
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.util.Date
import javax.imageio.ImageIO
import javax.swing.JLabel
import kotlin.system.exitProcess

/**
 * Runs the job named by the first argument on the arguments after it; an unknown or missing job
 * prints the usage and exits with status 2.
 */
fun main(args: Array<String>) {
  // Set before any AWT class is used, so the icon job can build images and fonts with no display.
  System.setProperty("java.awt.headless", "true")
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    "index" -> IndexManager(rest[0]).register(rest.drop(1)).forEach(::printBlockMap)
    "list" -> IndexManager(rest[0]).getAllIndexes().forEach(::printBlockMap)
    "session" -> {
      // Each further argument becomes a participant of that name, with token "token-" plus the
      // name and the current time; the record's name and key are the first two arguments.
      val participants = rest.drop(2).map { ParticipantInfo(it, "token-$it", Date(), 1, true, 1) }
      println(SessionRecord(rest[0], rest[1], Date(), 1, participants, SessionRecord.FLAG_ONE).encode())
    }
    "ice" -> {
      // Each argument is split at commas: "turn:h,u,c" gives a URL, username and credential, while
      // "stun:h" leaves the username and credential null.
      val servers = rest.map { it.split(",").let { parts -> IceServer(parts[0], parts.getOrNull(1), parts.getOrNull(2)) } }
      println("STUN: " + CwmStunUtil.filterSimpleStunServers(servers))
      println("TURN: " + CwmStunUtil.filterTurnServers(servers))
    }
    "icon" -> {
      val icon = TextIcon(JLabel(), rest[0], Color.BLACK) { Font(Font.SANS_SERIF, Font.BOLD, 32) }
      // The image takes the icon's own size and is filled white first, so the text is the only ink
      // in the PNG.
      val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_RGB)
      val g = image.createGraphics()
      g.color = Color.WHITE
      g.fillRect(0, 0, image.width, image.height)
      icon.paintIcon(null, g, 0, 0)
      g.dispose()
      ImageIO.write(image, "png", File(rest[1]))
      println("${rest[1]}: ${image.width}x${image.height}")
    }
    else -> {
      println("usage: index STORAGE DIR... | list STORAGE | session NAME KEY PARTICIPANT... | ice URL[,USERNAME,CREDENTIAL]... | icon TEXT OUT.png")
      exitProcess(2)
    }
  }
}

private fun printBlockMap(dir: String, blockMap: DirBlockMap) {
  println(dir)
  blockMap.fileInfos.forEach { println("  ${it.name}  ${it.size} bytes  ${it.chunks.size} chunks") }
}
