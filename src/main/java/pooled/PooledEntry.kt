/*
 * Marks an instance that ObjectPool.putUnchecked may store without the duplicate check of release.
 */
package pooled

// Implemented by types whose instances are put into an ObjectPool through putUnchecked.
interface PooledEntry
