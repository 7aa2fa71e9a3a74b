/*
 * Inflates zlib data into a buffer whose exact size the caller already knows.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap.misc

import java.util.zip.Inflater

// Inflates src into dst, which has the exact uncompressed size
fun decompress(src: ByteArray, dst: ByteArray) {
  val inflater = Inflater()
  try {
    inflater.setInput(src)
    var written = 0
    while (written < dst.size && !inflater.finished()) {
      val count = inflater.inflate(dst, written, dst.size - written)
      // Stops when the inflater makes no progress because it wants input or a dictionary; the size
      // check below then throws.
      if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
      written += count
    }
    if (written != dst.size) throw RuntimeException("Decompressed $written bytes, expected ${dst.size}")
  } finally {
    inflater.end()
  }
}
