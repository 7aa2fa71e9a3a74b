/*
 * Fetches named release files and hash-named chunks by URL, either directly or as fork-join tasks.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.net.URI
import java.util.concurrent.RecursiveTask

// Where the release to merge lies: a base URL whose named files and chunks/<hash> files can be read
data class DesiredVersion(val releaseUrl: String)

class ReleaseGetter(private val desiredVersion: DesiredVersion) {
  /**
   * A trailing slash on the base is trimmed, so the base and the name are joined by exactly one
   * slash.
   */
  fun getFile(name: String): ByteArray = URI(desiredVersion.releaseUrl.trimEnd('/') + "/" + name).toURL().readBytes()

  fun getChunk(hash: String): ByteArray = getFile("chunks/$hash")
}

class DownloadFile(private val name: String, private val getter: ReleaseGetter) : RecursiveTask<ByteArray>() {
  override fun compute(): ByteArray = getter.getFile(name)
}
