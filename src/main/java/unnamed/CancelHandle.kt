/*
 * Removes its entry from the parent queue and current slot, then runs the entry's onCancel
 * callback once.
 */
package unnamed

class CancelHandle(private val parent: ResumeQueue, private val node: ResumeEntry) : CancellableHandle {

    override fun cancel() {
        parent.entries.remove(node)

        if (parent.current == node) {
            parent.current = null
        }

        node.handles.remove(this)
        node.onCancel?.invoke()
        // Cleared so that a repeated cancel finds no callback to run.
        node.onCancel = null
    }

}
