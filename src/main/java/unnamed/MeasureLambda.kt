/*
 * Forwards to MeasureFunctions.measure, passing true for the flag only when variant is 0.
 */
package unnamed

internal class MeasureLambda(val items: Array<MeasureItem>, val variant: Byte) :
    (MeasureReceiver, Float) -> Any? {
    override fun invoke(p1: MeasureReceiver, p2: Float): Any? =
        MeasureFunctions.measure(p1, variant.toInt() == 0, items, p2)
}
