/*
 * Checks ObjectPool as a bounded last-in-first-out store: pop gives null when the pool is empty,
 * releasing an instance it already holds throws, and a full pool keeps its contents.
 */
package pool

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ObjectPoolTest {
    private val a = Any()
    private val b = Any()

    @Test
    fun pushedAndReleasedInstancesComeBackLastFirst() {
        val pool = ObjectPool(4)
        assertNull(pool.pop())
        pool.push(a)
        assertTrue(pool.release(b))
        assertSame(b, pool.pop())
        assertSame(a, pool.pop())
        assertNull(pool.pop())
    }

    @Test
    fun secondReleaseOfTheSameInstanceThrowsUntilItIsTakenBack() {
        val pool = ObjectPool(4)
        pool.release(a)
        assertThrows(IllegalStateException::class.java) { pool.release(a) }
        assertSame(a, pool.pop())
        // Once popped, the same instance may be released again.
        assertTrue(pool.release(a))
    }

    @Test
    fun fullPoolDropsTheInstance() {
        val pool = ObjectPool(1)
        assertTrue(pool.release(a))
        assertFalse(pool.release(b))
        // A push into the full pool stores nothing, so the pops give a and then null.
        pool.push(b)
        assertSame(a, pool.pop())
        assertNull(pool.pop())
    }
}
