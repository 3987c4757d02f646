package dev.melvetix.repika.data.media

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * sortedBy is stable and false sorts first, so other decoders keep their order.
 */
internal val profileVideoCodecs = MediaCodecSelector { mime, secure, tunneling ->
    MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
        .sortedBy { it.name.startsWith("c2.goldfish.") } // Move c2.goldfish.* decoders to the end of the list.
}
