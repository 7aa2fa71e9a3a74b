/*
 * Builds output files from a target block map. Chunks that local indexed directories already hold
 * are copied from their files, and the rest are fetched from the release. createLocalBlockMaps
 * gives the hash-to-location lookup that findRemoteChunks and CopyChunksFromFileTask consult, and
 * placedChunks turns chunk sizes into write offsets. Every task opens the output by the file's
 * relative name under outputPath, so the sizing, copying and download tasks all write into one
 * file.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.RandomAccessFile
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction

// The file and offset of one local copy of each chunk, by hash
fun Map<String, DirBlockMap>.createLocalBlockMaps(): Map<String, Pair<Path, Long>> {
  // When several files hold a chunk, putIfAbsent keeps the first one met, and which one is first
  // follows the map's iteration order.
  val located = HashMap<String, Pair<Path, Long>>()
  for ((dir, blockMap) in this) {
    for (fileInfo in blockMap.fileInfos) {
      for ((chunk, offset) in fileInfo.placedChunks()) {
        located.putIfAbsent(chunk.hash, Paths.get(dir, fileInfo.name) to offset)
      }
    }
  }
  return located
}

// The chunks of newFile that no local directory holds, each once
fun findRemoteChunks(@Suppress("UNUSED_PARAMETER") newBlockMap: DirBlockMap, newFile: FileInfo, localBMaps: Map<String, Pair<Path, Long>>): List<Chunk> =
  newFile.chunks.filter { it.hash !in localBMaps }.distinctBy { it.hash }

// Each chunk of the file with its offset in it
private fun FileInfo.placedChunks(): List<Pair<Chunk, Long>> {
  var offset = 0L
  // Offsets are running sums of the sizes: chunks of 65536, 65536 and 100 bytes lie at 0, 65536
  // and 131072.
  return chunks.map { chunk -> (chunk to offset).also { offset += chunk.size } }
}

private fun openOutput(outputPath: String, file: FileInfo) = RandomAccessFile(Paths.get(outputPath, file.name).toFile(), "rw")

// Sizes the new file to its final length
class CreateFileTask(private val newFile: FileInfo, private val outputPath: String) : RecursiveAction() {
  override fun compute() = openOutput(outputPath, newFile).use { it.setLength(newFile.size) }
}

// Downloads the given chunks of the file and writes them wherever the file holds them
class NetFileTask(
  private val fileInfo: FileInfo,
  private val chunks: List<Chunk>,
  private val remoteChunks: Map<String, Chunk>,
  private val getter: ReleaseGetter,
  private val outputPath: String,
) : RecursiveAction() {
  override fun compute() {
    // A hash that occurs at several offsets in the file is downloaded once and written at each of
    // them.
    val downloaded = HashMap<String, ByteArray>()
    val wanted = chunks.map { it.hash }.toSet()
    openOutput(outputPath, fileInfo).use { output ->
      for ((chunk, offset) in fileInfo.placedChunks()) {
        if (chunk.hash !in wanted) continue
        val bytes = downloaded.getOrPut(chunk.hash) {
          val remote = remoteChunks[chunk.hash] ?: throw RuntimeException("Chunk ${chunk.hash} is not in the release")
          getter.getChunk(remote.hash)
        }
        output.seek(offset)
        output.write(bytes)
      }
    }
  }
}

// Copies the chunks of the new file that local directories hold from there
@Suppress("UNUSED_PARAMETER")
class CopyChunksFromFileTask(
  localDirs: Map<String, DirBlockMap>,
  newBlockMap: DirBlockMap,
  private val localBMaps: Map<String, Pair<Path, Long>>,
  private val newFile: FileInfo,
  private val outputPath: String,
) : RecursiveAction() {
  override fun compute() {
    openOutput(outputPath, newFile).use { output ->
      for ((chunk, offset) in newFile.placedChunks()) {
        // Chunks with no local copy are skipped here and left to the download task.
        val (source, sourceOffset) = localBMaps[chunk.hash] ?: continue
        val bytes = ByteArray(chunk.size)
        // The source is read at the recorded offset; readFully throws if that file is now shorter
        // than the index says.
        RandomAccessFile(source.toFile(), "r").use { it.seek(sourceOffset); it.readFully(bytes) }
        output.seek(offset)
        output.write(bytes)
      }
    }
  }
}
