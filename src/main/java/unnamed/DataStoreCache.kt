/*
 * Shares one DataStore per name across the process, created on first request through the given
 * factory and kept in a mutex-guarded map; reads and updates go through that shared instance, and
 * removal drops it and deletes its file under the same lock.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DataStoreCache {

    private val mutex = Mutex()
    /**
     * Keyed by name alone, so the first factory passed for a name decides the store every later
     * caller gets.
     */
    private val cache = mutableMapOf<String, DataStore<*>>()

    suspend fun <T : Any?> getOrCreate(
        context: Context,
        factory: DataStoreFactory,
        name: String,
    ): DataStore<T> {
        return mutex.withLock {
            cache.getOrPut(name) { factory.create(context, name) } as DataStore<T>
        }
    }

    // Returns the first value currently emitted by the store.
    suspend fun <T : Any?> observe(
        context: Context,
        factory: DataStoreFactory,
        name: String,
    ): T = getOrCreate<T>(context, factory, name).data.first()

    suspend fun <T : Any?> updateData(
        context: Context,
        factory: DataStoreFactory,
        name: String,
        transform: suspend (current: T) -> T,
    ): T = getOrCreate<T>(context, factory, name).updateData(transform)

    suspend fun remove(context: Context, factory: DataStoreFactory, name: String) {
        mutex.withLock {
            cache.remove(name)

            factory.file(context, name).delete()
        }
    }
}
