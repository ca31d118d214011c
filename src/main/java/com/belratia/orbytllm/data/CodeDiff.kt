package com.belratia.orbytllm.data

/** An inline diff attached to an approval prompt: a file `path` with its
 *  `oldText` and `newText`. */
data class CodeDiff(val path: String?, val oldText: String?, val newText: String?)
