/*
 * Rebuilds a desired version of a directory tree under an output path by combining blocks from
 * local directories with chunks downloaded through ReleaseGetter. merge runs in fixed phases. It
 * starts three downloads, checks and decodes the new block map, and creates every target file. It
 * then waits for the chunk list, runs CreateFileTask for each file, fetches remote chunks with
 * NetFileTask and copies local chunks with CopyChunksFromFileTask. Each phase joins all of its
 * tasks before the next starts. Messages and names come from an encoded string table in the
 * companion object, decoded once and cached.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Merges the desired version into the output path from local directories and chunks downloaded from the release endpoint.
 */
class DirMerger(
    private val localDirs: Map<String, DirBlockMap>,
    private val desiredVersion: DesiredVersion,
    private val outputPath: String,
    private val NET_PARALLELISM: Int = 3,
    private val WRITE_PARALLELISM: Int = 5,
) {
    /**
     * Runs the whole merge on the calling thread and returns only after the last copy task has
     * joined. An exception from any phase ends the merge, and the finally block still shuts down
     * the download pool.
     */
    fun merge() {
        // The truncated value is the key passed to every decodeString call in merge.
        val stringKey = 91719199231409L.toInt()

        var start = System.currentTimeMillis()

        // This pool serves both the three initial downloads and the later NetFileTask phase, so it
        // stays open until the outer finally block.
        val netPool = ForkJoinPool(NET_PARALLELISM) // pool for downloads
        try {

            val getter = ReleaseGetter(desiredVersion)

            // all downloads are asynchronous
            val bytesDownTask = DownloadFile(decodeString(172619190 + 23873, 172619190 + 28948, stringKey),  getter)
            // The three downloads run on netPool while local block maps are built below, so local
            // scanning overlaps with network time.
            netPool.submit(bytesDownTask)
            val omfTask = DownloadFile(decodeString(172619190 + 23872, 172619190 + 31795, stringKey),  getter)
            netPool.submit(omfTask)
            val hashesDownTask = DownloadFile(decodeString(172619190 + 23871, 172619190 + 24109, stringKey),  getter)
            netPool.submit(hashesDownTask)

            val localBMaps = localDirs.createLocalBlockMaps()

            // blocks until the size descriptor is downloaded
            val (bytesSize, hashesSize) = bytesDownTask.getSizes()

            // The size descriptor parsed just above gives (uncompressed, compressed) pairs. The
            // downloaded block map must match the compressed size exactly before a buffer of the
            // uncompressed size is allocated for decompress.
            val omfBytesF = omfTask.get()

            val omfContent = ByteArray(if (omfBytesF.size == bytesSize.second) {
                bytesSize.first
            } else {
                throw RuntimeException(decodeString(172619190 + 23870, 172619190 + 6984, stringKey))
            })

            decompress(omfBytesF, omfContent)

            // The decompressed bytes are read as a protobuf DirBlockMap, which lists every file of
            // the desired version.
            val newBlockMap = ProtoBuf.decodeFromByteArray<DirBlockMap>(omfContent)

            val changesForFiles = mutableMapOf<FileInfo, List<Chunk>>()

            // every file of the new version has to resolve inside the output path
            val outputBase = Paths.get(outputPath).toAbsolutePath().normalize()
            // All names are validated before any file is created, so a bad entry aborts the merge
            // with nothing written. For example, with outputPath "/out" the name "../x" normalizes
            // to "/x" and is rejected. The names "" and "." resolve to "/out" itself and are
            // rejected too.
            for (newFile in newBlockMap.fileInfos) {
                val target = Paths.get(outputPath, newFile.name).toAbsolutePath().normalize()
                if (target == outputBase || !target.startsWith(outputBase)) {
                    throw RuntimeException("File name outside of the output directory: ${newFile.name}")
                }
            }

            // collects the remote chunks each file of the new version needs
            for (newFile in newBlockMap.fileInfos) {
                //new empty file should exist by the time chunks are merged to it
                val outputFile = Paths.get(outputPath, newFile.name).toFile()
                // Existing files are left in place. Missing parent directories are created first,
                // because createNewFile fails without them.
                if (!outputFile.exists()) {
                    outputFile.parentFile?.mkdirs()
                    outputFile.createNewFile()
                }

                // The result is stored per file even when empty. The download phase below skips
                // files whose list is empty.
                val chunksForFile = findRemoteChunks(newBlockMap, newFile, localBMaps)
                changesForFiles[newFile] = chunksForFile
            }

            // This waits for the chunk list download, which has been running since the start. Its
            // size is checked the same way as the block map's.
            val chunkBytesF = hashesDownTask.get()

            val chunkBytes =
                    ByteArray(
                        if (chunkBytesF.size == hashesSize.second) {
                            hashesSize.first
                        } else {
                            throw RuntimeException(decodeString(172619190 + 23867, 172619190 + 33256, stringKey))
                        })

            decompress(chunkBytesF, chunkBytes)

            val chunkList = ProtoBuf.decodeFromByteArray<List<Chunk>>(chunkBytes)
            // Chunks are indexed by hash for lookup by the download tasks. If two chunks share a
            // hash, the later one in the list wins.
            val remoteChunks: Map<String, Chunk> = chunkList.associateBy { it.hash }

            // Elapsed time is printed in seconds as a float, so 2500 ms prints as 2.5. The same
            // pattern follows each later phase.
            println("${decodeString(172619190 + 23881, -172619190 - 20841, stringKey)}${(System.currentTimeMillis() - start)/1000f}")

            start = System.currentTimeMillis()

            // File creation uses twice the write parallelism, which is 10 threads with the
            // defaults.
            val filesCreationPool = ForkJoinPool(WRITE_PARALLELISM * 2)

            filesCreationPool.run {
                val tasks = mutableListOf<ForkJoinTask<*>>()
                for (newFile in newBlockMap.fileInfos) {
                    val fileCreatorTask = CreateFileTask(newFile, outputPath)
                    tasks.add(submit(fileCreatorTask))

                }
                // join rethrows a task's failure. The finally block still shuts the pool down so
                // its threads do not linger.
                try { tasks.forEach{it.join()} } finally { shutdown() }
            }

            println("${decodeString(172619190 + 23880, 172619190 + 32718, stringKey)}${(System.currentTimeMillis() - start)/1000f}")

            start = System.currentTimeMillis()


            // Network tasks reuse netPool and are not shut down here. The outer finally block does
            // that.
            netPool.run {
                val netTasks = changesForFiles.filterValues { it.isNotEmpty() }.map { entry ->
                    submit(NetFileTask(entry.key, entry.value, remoteChunks, getter, outputPath))
                }

                // All downloads must finish before local chunks are copied, because the copy phase
                // starts only after this join.
                netTasks.forEach { it.join() }
            }

            println("${decodeString(172619190 + 23879, -172619190 - 27401, stringKey)}${(System.currentTimeMillis() - start)/1000f}")

            start = System.currentTimeMillis()
            // Local copying uses WRITE_PARALLELISM threads, 5 by default, in a separate pool.
            val chunkPool = ForkJoinPool(WRITE_PARALLELISM)

            chunkPool.run {
                val tasks = mutableListOf<ForkJoinTask<*>>()
                for (newFile in newBlockMap.fileInfos) {
                    val copyTask = CopyChunksFromFileTask(localDirs, newBlockMap, localBMaps, newFile, outputPath)
                    tasks.add(submit(copyTask))
                }
                try { tasks.forEach{it.join()} } finally { shutdown() }
            }

            println("${decodeString(172619190 + 23878, -172619190 - 35122, stringKey)}${(System.currentTimeMillis() - start)/1000f}")
        } finally {
            // shutdownNow also interrupts tasks still running on netPool if an earlier phase
            // threw.
            netPool.shutdownNow() // also cancels the downloads still pending when the merge fails
        }
    }

    // returns the (uncompressed, compressed) sizes of the block map and of the chunk list, checked against the hash in the last part
    private fun DownloadFile.getSizes(): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        val stringKey = 42756728534701L.toInt()
        // get waits for the size descriptor download and reads it as UTF-8 text.
        val str = String(get(), StandardCharsets.UTF_8)

        val parts = str.split(*charArrayOf())

        // Exactly five parts are required. The first four are concatenated without separators and
        // hashed, and the fifth must equal the Base64 form of that digest.
        val uncompressed = if (parts.size != 5) throw RuntimeException(decodeString(329116770 - 637, 329116770 - 6180, stringKey)) else
            "${parts[0]}${parts[1]}${parts[2]}${parts[3]}"
        val encoder = Base64.getEncoder()
        // The digest algorithm name comes from the string table. MessageDigest.getInstance throws
        // if the platform lacks it.
        val digest = MessageDigest.getInstance(decodeString(329116770 - 638, 329116770 - 830, stringKey))
        val uncompHash= encoder.encodeToString(digest.digest(uncompressed.toByteArray()))
        val same = uncompHash == parts[4]

        // Sizes are parsed only after the hash matches. A non-numeric part makes toInt throw
        // NumberFormatException.
        val uncompSize = if (!same) throw RuntimeException(decodeString(329116770 - 616, 329116770 - 22665, stringKey)) else parts[0].toInt()
        val comprSize = parts[1].toInt()
        val hashesUncompSize = parts[2].toInt()
        val hashesComprSize = parts[3].toInt()


        // The first pair describes the block map download and the second the chunk list download,
        // each as (uncompressed, compressed).
        return Pair(Pair(uncompSize, comprSize), Pair(hashesUncompSize, hashesComprSize))
    }

    companion object {
        /**
         * The init block cycles through these seven masks by character position modulo 7.
         */
        private val chunkMasks = intArrayOf(99, 78, 111, 6, 21, 102, 66)

        private val keyTable = intArrayOf(
            64, 80, 56, 18, 204, 227, 220, 183, 83, 231,
            6, 85, 251, 33, 87, 71, 40, 218, 99, 28,
            222, 110, 20, 14, 4, 1, 62, 160, 74, 245,
            171, 81, 242, 215, 136, 95, 246, 50, 200, 158,
            97, 134, 184, 244, 128, 96, 75, 30, 42, 124,
            19, 189, 235, 8, 41, 27, 24, 108, 247, 16,
            194, 150, 188, 12, 146, 156, 67, 154, 76, 114,
            88, 7, 118, 116, 23, 180, 32, 120, 234, 201,
            175, 168, 129, 173, 238, 229, 191, 226, 169, 9,
            60, 113, 91, 174, 187, 153, 190, 107, 105, 119,
            172, 115, 15, 216, 193, 45, 163, 228, 37, 213,
            43, 132, 106, 255, 143, 249, 39, 248, 243, 121,
            170, 101, 49, 98, 138, 66, 208, 3, 177, 130,
            59, 84, 93, 109, 230, 139, 38, 167, 166, 117,
            52, 152, 179, 47, 36, 176, 35, 165, 254, 57,
            61, 137, 127, 140, 223, 185, 79, 65, 221, 192,
            90, 147, 155, 164, 22, 207, 123, 13, 131, 63,
            210, 162, 196, 159, 21, 203, 252, 86, 31, 46,
            17, 219, 236, 237, 73, 199, 157, 103, 54, 2,
            151, 178, 206, 78, 69, 122, 181, 217, 182, 102,
            240, 5, 34, 89, 135, 202, 100, 224, 51, 82,
            70, 239, 141, 205, 233, 77, 209, 211, 133, 11,
            26, 225, 111, 10, 198, 92, 55, 232, 125, 0,
            68, 58, 126, 145, 148, 142, 253, 144, 94, 241,
            197, 195, 149, 112, 29, 214, 72, 44, 48, 104,
            161, 212, 186, 250, 25, 53,
        )

        private val encryptedStrings: Array<String?>
        /**
         * This is a lazily filled cache parallel to encryptedStrings, so each slot is decoded at
         * most once.
         */
        private val decodedStrings: Array<String?>

        init {
            // each segment is a sequence of length-prefixed chunks; the first chunk length is given separately
            val strings = arrayOfNulls<String>(21)
            var count = 0
            for ((data, firstLength, segmentKey) in listOf(Triple("", 11, 119), Triple("", 14, 26))) {
                var pos = 0
                var chunkLength = firstLength
                while (true) {
                    val chars = data.substring(pos, pos + chunkLength).toCharArray()
                    var index = 0
                    do {
                        chars[index] = (chars[index].code xor (segmentKey xor chunkMasks[index % 7])).toChar()
                        index++
                    } while (index < chars.size)
                    strings[count++] = String(chars).intern()
                    pos += chunkLength
                    if (pos >= data.length) break
                    chunkLength = data[pos].code
                    pos++
                }
            }
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(21)
        }

        // decodes an entry of the encrypted string table and caches the result
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot is derived from index and key. For a call to work, it must land in 0..20,
            // the size of both arrays, and that entry must be non-null.
            val slot = (index xor key xor 0x5f46) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val shift = keyTable[chars[0].code and 0xff]
                // The low byte of seed xor key starts the key for even positions and the second
                // byte starts the key for odd positions. Each is lowered by the table value of the
                // first character and wrapped into 0..255. For example, 10 minus 40 becomes 226.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits, so 0x01 becomes 0x20. It is
                        // then mixed with the just-decoded character, so each output depends on
                        // all earlier ones at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interning makes repeated decodes of a slot return one shared String instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
