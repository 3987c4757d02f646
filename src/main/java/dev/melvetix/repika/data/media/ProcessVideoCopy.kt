/*
 * Copies a processed video to output; throws if output already exists.
 */
package dev.melvetix.repika.data.media

import java.io.File

internal fun copyProcessedVideo(input: File, output: File) =
    input.copyTo(output, overwrite = false)
