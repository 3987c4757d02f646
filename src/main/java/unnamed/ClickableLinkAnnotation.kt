/*
 * A link annotation keyed by a tag and an optional style; instances are equal when both match, and
 * the text form shows only the tag.
 */
package unnamed

internal class ClickableLinkAnnotation(
    val tag: String,
    val style: TextLinkStyles?
): LinkAnnotation() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClickableLinkAnnotation) return false

        if (tag != other.tag) return false
        if (style != other.style) return false

        return true
    }

    override fun hashCode(): Int {
        var result = tag.hashCode()
        // A null style adds 0, so tag "a" with no style hashes to 31*31*"a".hashCode().
        result = 31 * result + (style?.hashCode() ?: 0)
        // the trailing slot contributes 0 to the hash
        result = 31 * result
        return result
    }

    override fun toString(): String {
        return "LinkAnnotation.Clickable(tag=$tag)"
    }
}
