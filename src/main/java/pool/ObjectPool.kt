/*
 * Holds up to a fixed number of instances in an array used as a stack: acquire pops the newest and
 * release pushes after an identity check for duplicates. When the array is full, release returns
 * false and the instance is not kept.
 */
package pool

import pooled.PooledEntry

// Reuses instances of a type: borrow one with acquire, return it with release.
class ObjectPool<T : Any> {
    constructor(maxPoolSize: Int) {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxPoolSize)
    }

    constructor() {
        items = arrayOfNulls(256)
    }

    private val items: Array<Any?>

    var size: Int = 0

    /**
     * Returns the most recently released instance, or null when the pool is empty.
     */
    fun acquire(): T? {
        if (size > 0) {
            val last = size - 1
            @Suppress("UNCHECKED_CAST")
            val item = items[last] as T
            // Clearing the slot drops the pool's reference to the handed-out item.
            items[last] = null
            size--
            return item
        }
        return null
    }

    /**
     * Skips the duplicate check and silently drops the entry when the pool is full.
     */
    fun putUnchecked(entry: PooledEntry) {
        if (size < items.size) {
            items[size] = entry
            size++
        }
    }

    fun release(instance: T): Boolean {
        var i = 0
        // The scan compares by identity, so a second release of the same instance throws
        // IllegalStateException; its cost grows with size.
        while (i < size) {
            if (items[i] === instance) {
                error("Already in the pool!")
            }
            i++
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }
}
