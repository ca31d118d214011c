/*
 * Lets a per-item content-type function be looked up by position: invoke reads items at the index
 * and passes that item to contentType.
 */
package com.belratia.orbytllm.ui.screens

internal class ChatViewItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
