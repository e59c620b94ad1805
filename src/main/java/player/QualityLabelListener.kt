/*
 * Updates fragment.ratingText with a QualityResolver label whenever ExoPlayer reports a new
 * downstream format.
 */
package player

import androidx.media3.common.C
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaLoadData
import br.cdn.tv.br.stbnative.utils.QualityResolver

class QualityLabelListener(
    private val showLabel: Boolean,
    private val fragment: PlayerFragment,
) : AnalyticsListener {

    override fun onDownstreamFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        mediaLoadData: MediaLoadData
    ) {
        val format = mediaLoadData.trackFormat
        val trackType = mediaLoadData.trackType

        // A format counts as video by track type, by a video/ MIME type, or by a positive width or
        // height. A missing format falls back to -1 and fails the size tests.
        val isVideo = trackType == C.TRACK_TYPE_VIDEO ||
                (format != null && format.sampleMimeType?.startsWith("video/") == true) ||
                (format?.height ?: -1) > 0 ||
                (format?.width ?: -1) > 0

        // When showLabel is set, non-video formats are labelled too.
        if (!showLabel && !isVideo) return

        val f = mediaLoadData.trackFormat ?: return
        val label = QualityResolver.formatLabel(f, showLabel)
        fragment.ratingText = label
    }
}
