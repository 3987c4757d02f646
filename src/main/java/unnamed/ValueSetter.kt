/*
 * Runs one of two setters chosen by the mode byte. Mode 0 computes a value from argument and
 * writes it into two states, and every other mode resets the session timer from the SessionWorker.
 */
package unnamed

import androidx.glance.session.SessionWorker

class ValueSetter(private val receiver: Any?, private val argument: Any?, private val mode: Byte) {

  fun run() {
    when (mode.toInt()) {
      0 -> (receiver as androidx.compose.animation.core.a<Any?, *>).run {
        c()
        val targetValue = b(argument)
        c.n.setValue(targetValue)
        e.setValue(targetValue)
      }
      else -> ((receiver as SessionTimer) as SessionTimerImpl).resetTo((argument as SessionWorker).i.c)
    }
  }
}
