// Stand-in for the rd library's printing helper (com.jetbrains.rd.util.string).
package com.jetbrains.rd.util.string

/**
 * Plain toString here, while rd prints IPrintable values through its pretty printer.
 */
fun Any?.printToString(): String = toString()
