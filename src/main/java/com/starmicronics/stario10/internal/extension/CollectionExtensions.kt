/*
 * Removes indices fromIndex until toIndex in place by clearing a subList view of the list.
 */
package com.starmicronics.stario10.internal.extension

internal fun <T> MutableList<T>.removeRange(fromIndex: Int, toIndex: Int) {
    subList(fromIndex, toIndex).clear()
}
