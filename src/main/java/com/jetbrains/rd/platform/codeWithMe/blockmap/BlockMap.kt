/*
 * Indexes a directory into a block map: each regular file with its relative name, byte length and
 * ordered fixed-size chunks, each named by the hex SHA-256 of its bytes. The same hash turns a
 * directory path into an index folder name.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable
import java.io.File
import java.security.MessageDigest
import java.util.HexFormat

/**
 * 65536 bytes; a 150000-byte file gives chunks of 65536, 65536 and 18928 bytes, and an empty file
 * gives none.
 */
const val CHUNK_SIZE: Int = 64 * 1024

@Serializable
data class Chunk(val hash: String, val size: Int)

// name is the file's path relative to the indexed directory, with '/' between its parts
@Serializable
data class FileInfo(val name: String, val size: Long, val chunks: List<Chunk>)

@Serializable
data class DirBlockMap(val fileInfos: List<FileInfo>)

// Every regular file under the directory, cut into chunks of CHUNK_SIZE bytes (the last one shorter), each with its hash
fun createDirBlockMap(dir: String): DirBlockMap {
  val root = File(dir)
  val fileInfos = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { file ->
    val chunks = mutableListOf<Chunk>()
    file.inputStream().buffered().use { input ->
      val buffer = ByteArray(CHUNK_SIZE)
      while (true) {
        // readNBytes keeps reading until the buffer is full or the stream ends, so only the last
        // chunk can be short, and 0 means end of file.
        val read = input.readNBytes(buffer, 0, CHUNK_SIZE)
        if (read == 0) break
        chunks.add(Chunk(sha256(buffer, read), read))
      }
    }
    FileInfo(file.relativeTo(root).invariantSeparatorsPath, file.length(), chunks)
  }.toList()
  return DirBlockMap(fileInfos)
}

// The name of a directory's index folder: the hash of its path
fun getPathHash(path: String): String = sha256(path.toByteArray())

private fun sha256(bytes: ByteArray, length: Int = bytes.size): String {
  val digest = MessageDigest.getInstance("SHA-256")
  digest.update(bytes, 0, length)
  return HexFormat.of().formatHex(digest.digest())
}
