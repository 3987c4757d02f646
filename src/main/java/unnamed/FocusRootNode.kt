/*
 * Runs at the root of a Compose hierarchy hosted in an Android view, turning key presses into
 * focus moves and forwarding bring-into-view requests to that host view. onKeyEvent maps a key to
 * a direction value and tries three handlers in turn: the host's child views, then the Compose
 * focus owner, then Android's FocusFinder. measure passes the child through at its own size and
 * attaches rulesCallback. All platform calls go through the owner given at construction.
 */
package unnamed

import android.graphics.Rect
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.ViewGroup

class FocusRootNode(val owner: ComposeViewHost) :
    ModifierNode(),
    BringIntoViewHandler,
    SemanticsModifier,
    KeyInputModifier,
    LayoutModifier,
    TraversableModifier {
    /**
     * Created once per node, so every layout pass in measure reuses the same callback object.
     */
    val rulesCallback = NodeCallback(this, 1.toByte())

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val key = PlatformUtils.keyOf(event)
        // Shift+Tab gives the same value as navigatePrevious and plain Tab the same as
        // navigateNext; page up and down share values with the arrow keys, and an unrecognised key
        // gives null, so the event is not consumed.
        val direction = when {
            Keys.matches(key, Keys.navigatePrevious) -> {
                androidx.compose.ui.focus.b(2)
            }
            Keys.matches(key, Keys.navigateNext) -> {
                androidx.compose.ui.focus.b(1)
            }
            Keys.matches(key, Keys.tab) -> {
                androidx.compose.ui.focus.b(if (event.isShiftPressed) 2 else 1)
            }
            Keys.matches(key, Keys.directionRight) -> {
                androidx.compose.ui.focus.b(4)
            }
            Keys.matches(key, Keys.directionLeft) -> {
                androidx.compose.ui.focus.b(3)
            }
            Keys.matches(key, Keys.directionUp) || Keys.matches(key, Keys.pageUp) -> {
                androidx.compose.ui.focus.b(5)
            }
            Keys.matches(key, Keys.directionDown) || Keys.matches(key, Keys.pageDown) -> {
                androidx.compose.ui.focus.b(androidx.compose.ui.focus.b.b.a())
            }
            Keys.matches(key, Keys.directionCenter) || Keys.matches(key, Keys.enter) ||
                Keys.matches(key, Keys.numPadEnter) -> {
                androidx.compose.ui.focus.b(7)
            }
            Keys.matches(key, Keys.back) || Keys.matches(key, Keys.escape) -> {
                androidx.compose.ui.focus.b(8)
            }
            else -> null
        }
        if (direction != null) {
            val directionValue = direction.a
            // Only events whose type code is 2 are acted on; a matching key of any other type
            // falls through and returns false.
            if (PlatformUtils.typeOf(event) == 2) {
                val activeTarget = (owner.focusOwner as androidx.compose.ui.focus.e).i()
                // When the active target is non-null, its A is true and moveFocusInChildren
                // succeeds, the Compose focus owner is skipped and the key counts as handled.
                if (activeTarget == null || !activeTarget.A || !owner.moveFocusInChildren(directionValue)) {
                    val embeddedViewFocusRect = owner.embeddedViewFocusRect
                    val focusOwner = owner.focusOwner
                    val callback = NodeCallback(direction, 0.toByte())
                    val moved = (focusOwner as androidx.compose.ui.focus.e).h(directionValue, embeddedViewFocusRect, callback)
                    // Only an explicit false counts as failure; a null result from h leads to
                    // returning true, the same as true.
                    if (moved == false) {
                        // Compose found no target, so the Android view hierarchy is asked
                        if (androidx.compose.ui.focus.f.a(directionValue)) {
                            val androidDirection = androidx.compose.ui.focus.c.c(directionValue)?.toInt() ?: 2
                            val nextFocusableView = FocusFinder.getInstance().findNextFocus(
                                owner.rootView as ViewGroup, owner.view, androidDirection)
                            // Another Android view can take focus, so returning false leaves the
                            // key to the view system; if the search finds nothing or finds the
                            // host itself, k is tried instead.
                            if (nextFocusableView != null && nextFocusableView != owner) {
                                return false
                            }
                            return (owner.focusOwner as androidx.compose.ui.focus.e).k(directionValue)
                        }
                        return false
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Never consumes a key before children see it.
     */
    override fun onPreKeyEvent(event: KeyEvent): Boolean {
        return false
    }

    override fun measure(
        scope: MeasureContext,
        measurable: MeasurableItem,
        constraints: Long):
    MeasureOutcome {
        val placeable =
            measurable.measure(constraints)
        val measureResultWidth = placeable.width
        val measureResultHeight = placeable.height
        val placementLambda = PlaceCallback(placeable, 0.toByte())
        // The layout reports the child's width and height unchanged, so this node adds no size of
        // its own.
        return scope.layout(measureResultWidth, measureResultHeight,
                    kotlin.collections.x.Y(), rulesCallback, placementLambda)
    }

    override fun applySemantics(properties: androidx.compose.ui.semantics.e) {
    }

    override suspend fun bringIntoView(
        coordinates: Coordinates,
        rectProvider: RectProvider) {
        val offset = coordinates.positionInRoot(androidx.compose.ui.geometry.b.b)
        val composeRect =
            rectProvider.invoke() as Bounds?
        val translatedRect = composeRect?.translate(offset)
        if (translatedRect != null) {
            // toInt truncates toward zero, e.g. a left edge of 10.7 shifted by an offset of 5
            // becomes 15.
            val left = translatedRect.left.toInt()
            val top = translatedRect.top.toInt()
            val right = translatedRect.right.toInt()
            val bottom = translatedRect.bottom.toInt()
            val nativeRect = Rect(left, top, right, bottom)
            // With false for immediate, the host view may scroll smoothly rather than jump; a null
            // rectangle from the provider requests nothing.
            owner.requestRectangleOnScreen(nativeRect, false)
        }
    }

    override fun traverseKey(): Any {
        return "androidx.compose.ui.layout.WindowInsetsRulers"
    }
}
