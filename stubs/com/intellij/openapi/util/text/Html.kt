// Stand-in for the IDE platform's HTML builders (com.intellij.openapi.util.text): only the members this project calls.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val tag: String, private val text: String) {
  fun addText(text: String): HtmlChunk = HtmlChunk(tag, this.text + escape(text))

  override fun toString(): String = "<$tag>$text</$tag>"

  companion object {
    @JvmStatic
    fun div(): HtmlChunk = HtmlChunk("div", "")

    /**
     * Quotes are left as they are here, whereas the platform escapes them as XML entities as well.
     */
    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
  }
}

class HtmlBuilder {
  private val content = StringBuilder()

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { content.append(chunk) }

  override fun toString(): String = content.toString()
}
