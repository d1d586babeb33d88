/*
 * Stores up to maxSize objects as a stack. Pop returns the newest object or null when the pool is
 * empty, and adding to a full pool does nothing.
 */
package pool

/** Fixed-size pool that keeps released instances for reuse. */
class ObjectPool(maxSize: Int = 256) {

    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
    }

    private val items: Array<Any?> = arrayOfNulls(maxSize)
    private var size: Int = 0

    fun pop(): Any? = if (size > 0) {
        --size
        // The slot is nulled so the pool holds no reference to a handed-out object.
        items[size].also { items[size] = null }
    } else {
        null
    }

    fun push(instance: Any) {
        if (size < items.size) {
            items[size] = instance
            ++size
        }
    }

    fun release(instance: Any): Boolean {
        // A repeat release throws IllegalStateException, checked over live slots only.
        items.forEachIndexed { index, any ->
            check(!(index < size && any === instance)) { "Already in the pool!" }
        }
        if (size < items.size) {
            items[size] = instance
            ++size
            return true
        }
        return false
    }
}
