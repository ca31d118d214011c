/*
 * Lets a per-item key function be looked up by list position: the index picks the item from items,
 * and key runs on that item.
 */
package com.belratia.orbytllm.ui.screens

internal class ChatViewItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
