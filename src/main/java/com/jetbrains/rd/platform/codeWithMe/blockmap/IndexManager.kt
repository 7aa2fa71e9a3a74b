/*
 * Keeps one protobuf-encoded DirBlockMap per registered directory under storagePath, in a
 * subfolder named by getPathHash that holds an .index file and a .path marker with the directory
 * string. register builds and writes both files, get decodes the index, and getAllIndexes follows
 * every marker back to its directory. isBlockMapExists guards register, get and getAllIndexes, and
 * deletes an index older than any file under its directory, so the next register rebuilds it.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.use
import kotlin.io.walkTopDown

class IndexManager(
  private val storagePath: String
) {

  /**
   * Creating the root up front lets getAllIndexes list it before any register call.
   */
  init {
    val storagePathObj = Paths.get(storagePath)
    if (storagePathObj.notExists()) {
      storagePathObj.createDirectories()
    }
  }

  fun register(dir: String): DirBlockMap {
    // A fresh index is reused as is; a stale one has just been deleted by the check, so control
    // falls through to a full rebuild.
    if (isBlockMapExists(dir)) return get(dir)
    val realPath = Paths.get(dir)
    if (realPath.notExists()) throw RuntimeException("Directory $dir does not exist")
    val blockMap = createDirBlockMap(dir)

    val indexFile = getPathToIndex(dir)
    val pathToIndex = indexFile.parent
    if (!pathToIndex.exists()) {
      indexFile.parent.createDirectories()
    }
    if (indexFile.notExists()) indexFile.createFile()

    indexFile.outputStream().buffered().use { outputStream ->
      val byteArray = ProtoBuf.encodeToByteArray(blockMap)
      outputStream.write(byteArray)
    }

    // The marker maps the hashed folder name back to its directory; toByteArray writes UTF-8,
    // matching the decoding in getAllIndexes.
    val matchPathFile = indexFile.parent.resolve(".path")
    if (matchPathFile.notExists()) {
      matchPathFile.createFile()
    }
    matchPathFile.outputStream().use { output ->
      output.write(dir.toByteArray())
    }
    return blockMap
  }

  fun register(dirs: List<String>): Map<String, DirBlockMap> {
    // A duplicate entry becomes a single key, and its second register call reuses the index the
    // first call just wrote.
    return dirs.associateWith { register(it) }
  }

  fun get(dir: String): DirBlockMap {
    if (!isBlockMapExists(dir)) throw RuntimeException("No index for $dir")
    val bytes = FileInputStream(getPathToIndex(dir).toFile()).use {
      it.readAllBytes()
    }
    return ProtoBuf.decodeFromByteArray<DirBlockMap>(bytes)
  }

  fun getAllIndexes(): Map<String, DirBlockMap> {
    val files = File(storagePath).list()
    return files?.mapNotNull {
      val file = File(File(storagePath, it), ".path")
      val bytes = FileInputStream(file).use { stream ->
        stream.readAllBytes()
      }
      val dir = String(bytes, StandardCharsets.UTF_8)
      // a stale index is removed by the check, its marker left behind: such a directory has no index to list
      if (isBlockMapExists(dir)) dir to get(dir) else null
    }!!.toMap()
  }

  // The index is stale (and removed) once any file under the directory is newer than it
  private fun isBlockMapExists(path: String): Boolean {
    val pathToFile = getPathToIndex(path)
    if (!pathToFile.exists()) return false
    val creationTime = pathToFile.getLastModifiedTime()
    // walkTopDown also yields the root, so a change to the directory entry itself counts; an index
    // written at 10:00 with a file saved at 10:05 is deleted here.
    val modified = File(path).walkTopDown().any { file ->
      val filePath = file.toPath()
      val lastModifiedTime = filePath.getLastModifiedTime()
      lastModifiedTime > creationTime
    }
    if (modified)
      pathToFile.deleteExisting()
    return !modified
  }

  private fun getPathToIndex(path: String): Path {
    return Path(storagePath, getPathHash(path))
      .resolve(".index")
  }

}
