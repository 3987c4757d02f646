/*
 * Shares one factory that builds a new DefaultConstructed on each call.
 */
package unnamed

internal object DefaultConstructedFactory {
    val FACTORY: () -> DefaultConstructed = ::DefaultConstructed
}
