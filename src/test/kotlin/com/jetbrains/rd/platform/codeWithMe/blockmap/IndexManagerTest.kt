/*
 * Checks that an index storage folder keeps directory block maps across manager instances. It also
 * checks that a directory drops out of the listing once its files change, and that missing
 * directories and indexes fail with fixed messages. Each test builds directories under a JUnit
 * temporary folder and compares block maps with chunk hashes it computes itself.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.random.Random

class IndexManagerTest {
  @TempDir
  lateinit var temp: File

  private fun dir(name: String, vararg files: Pair<String, ByteArray>): String {
    val dir = File(temp, name)
    for ((path, bytes) in files) File(dir, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
    return dir.path
  }

  /**
   * Every call makes a new manager over the same storage folder, so reading through a second
   * manager shows that the indexes persist.
   */
  private fun storage() = IndexManager(File(temp, "storage").path)

  /**
   * Expected names are paths relative to the directory with '/' separators. Expected chunks are
   * the file's bytes cut every CHUNK_SIZE and hashed with SHA-256.
   */
  private fun assertMatchesDisk(dir: String, blockMap: DirBlockMap) {
    val onDisk = File(dir).walkTopDown().filter { it.isFile }.associateBy { it.relativeTo(File(dir)).invariantSeparatorsPath }
    assertEquals(onDisk.keys, blockMap.fileInfos.map { it.name }.toSet())
    for (info in blockMap.fileInfos) {
      val bytes = onDisk.getValue(info.name).readBytes()
      assertEquals(bytes.size.toLong(), info.size)
      val expected = bytes.toList().chunked(CHUNK_SIZE).map {
        Chunk(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())), it.size)
      }
      assertEquals(expected, info.chunks)
    }
  }

  @Test
  fun `registered directories are read back with their files and chunks`() {
    // 2 * 65536 + 100 bytes gives three chunks, the last of 100 bytes, which is checked at the
    // end.
    val first = dir("first", "big.bin" to Random(1).nextBytes(2 * CHUNK_SIZE + 100), "sub/a.txt" to "a".toByteArray())
    // An empty file must appear with size 0 and no chunks.
    val second = dir("second", "empty" to ByteArray(0), "b.txt" to "bb".toByteArray())
    val registered = storage().register(listOf(first, second))

    val manager = storage()
    assertEquals(registered, mapOf(first to manager.get(first), second to manager.get(second)))
    assertEquals(registered, manager.getAllIndexes())
    assertMatchesDisk(first, manager.get(first))
    assertMatchesDisk(second, manager.get(second))
    assertEquals(3, manager.get(first).fileInfos.first { it.name == "big.bin" }.chunks.size)
  }

  @Test
  fun `a file changed after indexing leaves the listing until register indexes afresh`() {
    val dir = dir("dir", "a.txt" to "old".toByteArray())
    val manager = storage()
    manager.register(dir)
    Thread.sleep(50)
    // "changed" is 7 bytes, the size the re-registered index must report.
    File(dir, "a.txt").writeText("changed")

    assertEquals(emptyMap<String, DirBlockMap>(), manager.getAllIndexes())
    assertEquals(7L, manager.register(dir).fileInfos.single().size)
    assertMatchesDisk(dir, manager.get(dir))
    assertEquals(mapOf(dir to manager.get(dir)), manager.getAllIndexes())
  }

  @Test
  fun `a missing directory and an unindexed one fail with their messages`() {
    val missing = File(temp, "missing").path
    val manager = storage()
    assertEquals("Directory $missing does not exist", assertThrows(RuntimeException::class.java) { manager.register(missing) }.message)
    assertEquals("No index for $missing", assertThrows(RuntimeException::class.java) { manager.get(missing) }.message)
  }
}
