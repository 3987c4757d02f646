/*
 * Suspends while consuming a channel fed by an observer. After each element it advances the global
 * snapshot if the modified set is non-empty. The observer is added to writeObservers under the
 * lock before the first advanceGlobal call. A failure cancels the channel with that cause and is
 * rethrown, a normal end cancels it with null, and the finally block disposes the handle on
 * success, failure and cancellation alike.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

object SuspendHelper {

    @JvmStatic
    suspend fun awaitWithCleanup() {
        val channel = ChannelFactory.create(1, 6, null)
        val pending = AtomicBoolean(false)
        val observer = TaggedCallback(pending, channel, 12.toByte())
        synchronized(SnapshotState.lock) {
            SnapshotState.writeObservers = SnapshotState.writeObservers + observer
        }
        SnapshotState.advanceGlobal()
        val handle = TaggedAction(observer, 21.toByte())
        try {
            try {
                val cursor = ChannelCursor(channel)
                while (cursor.hasNext()) {
                    cursor.next()
                    pending.set(false)
                    val changed = synchronized(SnapshotState.lock) {
                        SnapshotState.globalSnapshot.modified?.isNotEmpty() == true
                    }
                    if (changed) {
                        SnapshotState.advanceGlobal()
                    }
                }
            } catch (e: Throwable) {
                ChannelCleanup.cancelConsumed(channel, e)
                throw e
            }
            channel.cancel(null)
        } finally {
            // Unregisters the write observer.
            handle.dispose()
        }
    }
}
