/*
 * A single suspending action that runs against an ActionScope.
 */
package unnamed

interface SuspendAction {
    suspend fun execute(scope: ActionScope)
}
