/*
 * Contract for running a suspending block under a name and returning its result.
 */
package unnamed

interface NamedRunner {

  suspend fun runNamed(name: String, block: suspend () -> Any?): Any?
}
