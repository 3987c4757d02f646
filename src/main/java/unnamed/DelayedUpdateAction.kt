package unnamed

import kotlin.jvm.internal.Ref

private suspend fun delayedUpdate(
    owner: DelayedOwner,
    startClock: Ref.LongRef,
    endClock: Ref.LongRef,
    timeoutNanos: Long
) {
    val start = startClock.element
    val end = endClock.element

    // If the end clock is after the start clock, wait that gap in milliseconds and publish the
    // time source's reading. Otherwise pause and publish timeoutNanos, also in milliseconds.
    if (start < end) {
        // Example: a gap of 2_500_000 ns waits 2 ms.
        val roundTripTime = (end - start) / 1_000_000L

        kotlinx.coroutines.delay(roundTripTime)

        val provider = owner.timeSource

        val millis = (provider() as Number).toLong()

        (owner.target.sink as UpdateSink).send(TimeUpdate(millis, 1.toByte()))

        synchronized(owner.lock) {
            owner.lastTime = millis
        }
    } else {
        SuspendUtils.pause()

        val timeoutMillis = timeoutNanos / 1_000_000L

        (owner.target.sink as UpdateSink).send(TimeUpdate(timeoutMillis, 1.toByte()))

        synchronized(owner.lock) {
            owner.lastTime = timeoutMillis
        }
    }
}
