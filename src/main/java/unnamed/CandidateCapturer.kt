/*
 * Keeps the first node whose isEligible is set in receiver. Once receiver holds a node, later
 * calls change nothing, and every call returns true.
 */
package unnamed

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

// Captures the first eligible node into the shared reference.
class CandidateCapturer(
    val receiver: Ref.ObjectRef<CandidateNode?>
) : Lambda<Boolean>(1), Function1<CandidateNode, Boolean> {
    override operator fun invoke(node: CandidateNode): Boolean {
        if (receiver.element == null) {
            if (node.isEligible) {
                receiver.element = node
            }
        }
        return true
    }
}
