/*
 * Holds one content capture event; its structure may be absent.
 */
package unnamed

data class ContentCaptureEvent(
    val id: Int,
    val timestamp: Long,
    val type: ContentCaptureType,
    val structureCompat: ContentCaptureStructure?
)
