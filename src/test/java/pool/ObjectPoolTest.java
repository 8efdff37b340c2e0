/*
 * Checks ObjectPool: capacity 2 holds at most two released objects and gives them back newest
 * first, an empty pool gives null, and releasing one object twice throws.
 */
package pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectPoolTest {
    @Test
    public void acquireReturnsNewestReleasedAndReleaseRefusesWhenFull() {
        ObjectPool<Object> pool = new ObjectPool<>(2);
        Object a = new Object();
        Object b = new Object();
        assertNull(pool.acquire());
        assertTrue(pool.release(a));
        assertTrue(pool.release(b));
        assertFalse(pool.release(new Object()));
        // b was released last, so it comes out first.
        assertSame(b, pool.acquire());
        assertSame(a, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void releaseRefusesADuplicate() {
        ObjectPool<Object> pool = new ObjectPool<>(4);
        Object a = new Object();
        pool.release(a);
        assertThrows(IllegalStateException.class, () -> pool.release(a));
    }
}
