/*
 * Supplies one content type for every item: any input, including null, maps to null.
 */
package com.belratia.orbytllm.ui.screens

internal object ChatViewItemsContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
