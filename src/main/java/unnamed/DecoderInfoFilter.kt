/*
 * Supplies ExoPlayer with the library's decoder list for a mime type, minus any decoder whose name
 * contains an excluded entry. Every decoder, kept or not, is first written to the app log as text
 * and sent to Logger as a MediaCodecLog. Kept decoders stay in the library's order, and the list
 * is empty when none remain.
 */
package unnamed

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import java.util.Locale

class DecoderInfoFilter : MediaCodecSelector {

    companion object {
        /**
         * Entries match as substrings of a decoder name, compared in lower case.
         */
        private val excludedCodecNames = arrayOf("OMX.IMG.MSVDX")
    }

    override fun getDecoderInfos(mime: String, secure: Boolean, tunneling: Boolean): List<MediaCodecInfo> {
        val decoderInfos = MediaCodecUtil.getDecoderInfos(mime, secure, tunneling)
        val filteredInfos = mutableListOf<MediaCodecInfo>()
        // Logging comes before the exclusion check, so excluded decoders are logged too.
        decoderInfos.forEachIndexed { index, mediaCodecInfo ->
            AppLog.info(
                """MediaCodecInfo: 
                    index: $index
                    name: ${mediaCodecInfo.name}
                    capabilities: ${mediaCodecInfo.capabilities},
                    adaptive: ${mediaCodecInfo.adaptive},
                    hardwareAccelerated: ${mediaCodecInfo.hardwareAccelerated},
                    codecMimeType: ${mediaCodecInfo.codecMimeType},
                    softwareOnly: ${mediaCodecInfo.softwareOnly},
                    vendor: ${mediaCodecInfo.vendor},
                    profileLevels: ${mediaCodecInfo.profileLevels.map { "${it.profile} - ${it.level}, " }}
                    """
            )
            Logger.log(MediaCodecLog(index = index, mediaCodecInfo = mediaCodecInfo))
            // Both sides are lowercased with the same default locale, so the check ignores case
            // and matches anywhere in the name.
            val excluded = excludedCodecNames.any { excluded ->
                mediaCodecInfo.name.lowercase(Locale.getDefault()).contains(excluded.lowercase(Locale.getDefault()))
            }
            if (!excluded) {
                filteredInfos.add(mediaCodecInfo)
            }
        }
        return filteredInfos
    }
}

/**
 * A decoder the device offers, as the decoder filter sees it.
 */
class MediaCodecLog(index: Int, mediaCodecInfo: MediaCodecInfo) : LogEvent(
    "Media codec INDEX: NAME",
    mapOf("INDEX" to index, "NAME" to mediaCodecInfo.name, "hardwareAccelerated" to mediaCodecInfo.hardwareAccelerated),
)
