// STAND-IN for androidx.media3:media3-effect's Presentation, which no registry here serves. It
// holds no size: the stand-in Transformer it is handed to renders nothing.
package androidx.media3.effect

import androidx.media3.common.Effect

class Presentation private constructor() : Effect {
    companion object {
        const val LAYOUT_SCALE_TO_FIT_WITH_CROP = 1

        @JvmStatic
        fun createForWidthAndHeight(width: Int, height: Int, layout: Int) = Presentation()
    }
}
