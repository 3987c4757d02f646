/*
 * Post-processes the block's result by variant: 0 returns Unit, 1 requires a File named with the
 * preferences_pb extension and returns its absolute file, and any other variant clamps a number to
 * 0..1.
 */
package unnamed

import java.io.File

class SwitchingFunction0(private val block: () -> Any?, private val variant: Byte) : () -> Any? {

    override fun invoke(): Any? = when (variant.toInt()) {
        0 -> {
            block()
            Unit
        }
        1 -> {
            val file = block() as File
            val name = file.name
            check(name.substringAfterLast('.', "") == "preferences_pb") {
                "File extension for file: $file does not match required extension for Preferences file: preferences_pb"
            }
            file.absoluteFile
        }
        else -> {
            // For example, 1.7 gives 1F, -0.2 gives 0F and 0.4 stays 0.4F; NaN passes both tests
            // and is returned unchanged.
            val value = (block() as Number).toFloat()
            if (value < 0F) {
                0F
            } else {
                if (value > 1F) 1F else value
            }
        }
    }
}
