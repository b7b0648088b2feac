/*
 * Buffers items up to maxSize behind a read cursor, readIndex. take and poll advance the cursor
 * without removing items, and addAll trims the oldest items from the front when a write would pass
 * the cap. Every method that changes the list takes outerLock and then innerLock in that order,
 * while reads take only innerLock.
 */
package com.starmicronics.stario10.internal.util

import android.util.Range
import com.starmicronics.stario10.internal.extension.removeRange

internal class BoundedBuffer<T>(private val maxSize: Int = 65535) {
    private val items = mutableListOf<T>()
    /**
     * Count of items already taken; the unread items are items[readIndex until items.size].
     */
    private var readIndex = 0
    private val outerLock = Any()
    private val innerLock = Any()

    fun add(value: T) {
        addAll(listOf(value))
    }

    /**
     * Returns at most size unread items and advances the cursor past them; the items stay in the
     * list until they are trimmed or cleared.
     */
    fun take(size: Int): Collection<T> {
        synchronized(outerLock) {
            synchronized(innerLock) {
                val items = peek(size)
                readIndex += items.size
                return items
            }
        }
    }

    fun available(): Int {
        synchronized(innerLock) {
            return items.size - readIndex
        }
    }

    fun poll(): T? {
        return take(1).firstOrNull()
    }

    fun addAll(values: Collection<T>) {
        synchronized(outerLock) {
            synchronized(innerLock) {
                // Example: with maxSize 10 and 8 items, adding 5 gives 13, so items 0 until 3 are
                // trimmed first.
                if (maxSize < items.size + values.size) {
                    trimRange(Range(0, items.size + values.size - maxSize))
                }
                items.addAll(values)
            }
        }
    }

    /**
     * Indices are relative to the cursor, since peekAll starts at readIndex, so range 0 until 2
     * means the next two unread items.
     */
    fun peekRange(range: Range<Int>): Collection<T> = peekAll().toList().subList(range.lower, range.upper)

    fun peekAll(): Collection<T> {
        synchronized(innerLock) {
            return peek(items.size)
        }
    }

    fun takeRange(range: Range<Int>): Collection<T> {
        synchronized(outerLock) {
            synchronized(innerLock) {
                return peekRange(range).also { removeRange(range) }
            }
        }
    }

    /**
     * We do not account for readIndex here; the range is applied to the items directly.
     */
    private fun trimRange(range: Range<Int>) {
        synchronized(outerLock) {
            synchronized(innerLock) {
                items.removeRange(range.lower, range.upper)

                // Shift readIndex as well to account for the (potentially) trimmed items
                if (range.lower <= readIndex && readIndex < range.upper) {
                    readIndex = range.lower
                } else if (range.upper - 1 < readIndex) {
                    // Example: trimming 0 until 3 moves a cursor at 5 to 2, while a cursor at 1
                    // lands on 0.
                    readIndex -= range.upper - range.lower
                }
            }
        }
    }

    fun peek(size: Int): Collection<T> {
        synchronized(innerLock) {
            val remaining = items.size - readIndex
            // Clamps to the unread count, so asking for 100 with 4 unread returns 4.
            val readableSize = if (remaining < size) remaining else size

            val result = if (readableSize == 0) {
                emptyList()
            } else {
                items.slice(readIndex until readIndex + readableSize)
            }
            return result
        }
    }

    fun clear() {
        synchronized(outerLock) {
            synchronized(innerLock) {
                items.clear()
                readIndex = 0
            }
        }
    }

    /**
     * Offsets the range by readIndex to match peekRange, so takeRange removes the same items it
     * just returned.
     */
    fun removeRange(range: Range<Int>) {
        synchronized(outerLock) {
            synchronized(innerLock) {
                items.removeRange(readIndex + range.lower, readIndex + range.upper)
            }
        }
    }
}
