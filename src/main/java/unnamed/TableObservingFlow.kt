/*
 * Sends invalidation events for a fixed set of tables to a flow collector and holds a reference
 * count on those tables while collection runs.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

class TableObservingFlow(
  private val owner: Awaiter,
  private val tableIds: IntArray,
  private val tableNames: Array<String>
) {
  suspend operator fun invoke(collector: kotlinx.coroutines.flow.b) {
    // The TaskCoroutine runs in the Room context, and only when acquire returns true; collection
    // starts after it finishes.
    if ((owner.refCounter as TableRefCounter).acquire(tableIds)) {
      withContext(
        RoomContexts.contextFor(owner.database as androidx.room.r, false),
        TaskCoroutine(
          owner,
          null,
          12
        )
      )
    }
    // release runs in finally whatever acquire returned, so the counts stay balanced even when
    // collection is cancelled or throws.
    try {
      val invalidations =
        owner.invalidations as InvalidationFlow
      // Collection does not complete normally
      invalidations.collectInto(
        ChangeForwarder(
          Ref.ObjectRef<Any?>(), collector, tableNames, tableIds
        )
      )
    } finally {
      (owner.refCounter as TableRefCounter).release(tableIds)
    }
  }
}
