package br.cdn.tv.br.stbnative.utils

import androidx.media3.common.Format

object QualityResolver {
    /**
     * A label for the stream's quality: the bitrate for an audio-only channel, otherwise the
     * video height class (4K, FHD, HD or SD).
     */
    fun formatLabel(format: Format, audioOnly: Boolean): String = when {
        audioOnly -> if (format.bitrate > 0) "${format.bitrate / 1000} kbps" else ""
        format.height >= 2160 -> "4K"
        format.height >= 1080 -> "FHD"
        format.height >= 720 -> "HD"
        else -> "SD"
    }
}
