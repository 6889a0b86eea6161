/*
 * Exercises several media-handling pieces under Robolectric by feeding them hand-built inputs and
 * checking their outputs. The pieces are FLAC frame-header checks and block-size reading, a track
 * output that throws samples away, subtitle text-size resolution and span clearing, DRM event
 * forwarding, and decoder listing with filtering. The tests share no state except the shadow codec
 * list and the global `Logger.backends`. The decoder test installs its own backend and empties the
 * list again straight after the call it observes.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import com.google.android.exoplayer2.drm.DummyExoMediaDrm
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.extractor.FlacStreamMetadata
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.upstream.DataReader
import com.google.android.exoplayer2.util.ParsableByteArray
import java.io.EOFException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MediaPiecesTest {
    /**
     * Builds a buffer from `Int` literals so that byte values above 0x7F, such as 0xFF, can be
     * written without casts; `toByte` keeps only the low 8 bits.
     */
    private fun bytes(vararg b: Int) = ParsableByteArray(ByteArray(b.size) { b[it].toByte() })

    @Test
    fun flacFrameHeaderIsCheckedAndReadFromBytes() {
        // 44.1 kHz, stereo, 16 bit, fixed blocks of 4096 samples.
        val params = FlacStreamMetadata(4096, 4096, 0, 0, 44100, 2, 16, 0, arrayListOf(), arrayListOf())
        val output = BlockDecoder.Output()
        // Frame 3, CRC-8 0xCB over the five header bytes.
        assertTrue(BlockDecoder.checkFrameHeader(bytes(0xFF, 0xF8, 0xC9, 0x18, 0x03, 0xCB), params, 0xFFF8, output))
        // With fixed-size blocks the header's number counts frames, so the sample number is frame
        // index times block size: 3 × 4096 = 12288.
        assertEquals(3L * 4096, output.sampleNumber)
        // The same header with only its last byte changed no longer matches its checksum, so it
        // must be rejected.
        assertFalse(BlockDecoder.checkFrameHeader(bytes(0xFF, 0xF8, 0xC9, 0x18, 0x03, 0xCC), params, 0xFFF8, output))
        // Mono header against stereo parameters.
        assertFalse(BlockDecoder.checkFrameHeader(bytes(0xFF, 0xF8, 0xC9, 0x08, 0x00, 0x00), params, 0xFFF8, output))
        // Under the FLAC block-size codes, code 10 is one of the fixed powers of two (256 ×
        // 2^(10−8) = 1024), so no bytes are read and an empty buffer is enough.
        assertEquals(1024, BlockDecoder.readBlockSize(bytes(), 10))
        // Code 6 means one byte of (size − 1) follows, so 0x0F gives 15 + 1 = 16.
        assertEquals(16, BlockDecoder.readBlockSize(bytes(0x0F), 6))
        // Code 0 is reserved, which the reader reports as −1.
        assertEquals(-1, BlockDecoder.readBlockSize(bytes(), 0))
    }

    @Test
    fun samplesAreDiscardedThroughTheTrackOutput() {
        val output = DiscardingTrackOutput()
        var left = 5000
        // Hands out at most 5000 bytes over all calls and returns −1 once they are used up, the
        // end-of-input result of `DataReader`.
        val input = DataReader { _, _, length -> if (left == 0) -1 else minOf(length, left).also { left -= it } }
        // Asks for the whole 5000 bytes but gets only 4096, so one call discards at most 4096
        // bytes.
        assertEquals(4096, output.sampleData(input, 5000, false))
        // What is left after the first chunk: 5000 − 4096 = 904.
        assertEquals(904, output.sampleData(input, 5000, false))
        // With end of input allowed, a drained reader yields −1 instead of throwing.
        assertEquals(-1, output.sampleData(input, 10, true))
        try {
            output.sampleData(input, 10, false)
            throw AssertionError("end of input must throw")
        } catch (expected: EOFException) {
        }
        val data = ParsableByteArray(100)
        // The buffer overload consumes the bytes by moving the read position forward 40, without
        // copying them anywhere.
        output.sampleData(data, 40)
        assertEquals(40, data.position)
    }

    @Test
    fun subtitleTextSizesAreResolvedAndCleared() {
        // The asserts pin the three types: type 1 multiplies by the first size (1.5 × 20 = 30),
        // type 0 by the second (1.5 × 10 = 15), and type 2 returns the value unchanged.
        assertEquals(30f, SpanUtils.resolveValue(1, 1.5f, 20, 10), 0f)
        assertEquals(15f, SpanUtils.resolveValue(0, 1.5f, 20, 10), 0f)
        assertEquals(1.5f, SpanUtils.resolveValue(2, 1.5f, 20, 10), 0f)
        // An unset value passes through untouched instead of being scaled.
        assertEquals(Cue.DIMEN_UNSET, SpanUtils.resolveValue(1, Cue.DIMEN_UNSET, 20, 10), 0f)

        val text = SpannableStringBuilder("big bold")
        text.setSpan(AbsoluteSizeSpan(40), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(StyleSpan(1), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val builder = Cue.Builder().setText(SpannedString(text)).setTextSize(0.5f, Cue.TEXT_SIZE_TYPE_FRACTIONAL)
        // Clearing drops the absolute-size span and resets both size and size type on the builder,
        // while the bold style span survives.
        SpanUtils.clearSizeSpans(builder)
        assertEquals(Cue.DIMEN_UNSET, builder.textSize, 0f)
        assertEquals(Cue.TYPE_UNSET, builder.textSizeType)
        // Asking for `Any` returns every remaining span, so the check sees exactly the spans left,
        // in order.
        val spans = (builder.text as Spanned).getSpans(0, 8, Any::class.java)
        assertEquals(listOf(StyleSpan::class.java), spans.map { it.javaClass })
    }

    @Test
    fun drmEventsAreForwardedToTheirHandler() {
        val drm = DummyExoMediaDrm()
        val received = mutableListOf<Any>()
        // Records source, session, event and extra in that order; `sessionId` is nullable in the
        // listener type, hence `!!`.
        val handler = ExoMediaDrm.OnEventListener { from, sessionId, event, extra, _ -> received.addAll(listOf(from, sessionId!!, event, extra)) }
        val session = byteArrayOf(7, 8)
        // The event comes in with a null source, and the forwarded one must carry the wrapped
        // `drm` instead.
        DrmEventListener(drm, handler).onEvent(null, session, 2, 5, null)
        assertSame(drm, received[0])
        assertArrayEquals(session, received[1] as ByteArray)
        assertEquals(listOf(2, 5), received.drop(2))
    }

    @Test
    fun decodersAreListedAndFiltered() {
        // A minimal shadow codec that advertises AAC audio at 44.1 kHz stereo, differing only by
        // name.
        fun decoder(name: String) = MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build()).build()
        ShadowMediaCodecList.addCodec(decoder("OMX.google.aac.decoder"))
        ShadowMediaCodecList.addCodec(decoder("OMX.IMG.MSVDX.aac.decoder"))
        // Empties the decoder cache so the query reads the codecs just added to the shadow list.
        MediaCodecUtil.clearDecoderInfoCache()
        val events = mutableListOf<String>()
        Logger.backends = listOf(object : LogDestination {
            override fun log(event: LogEvent, error: ErrorInfo) { events += event.text }
        })
        // Of the two AAC decoders only the software one comes back, yet both are logged with their
        // index as they are listed.
        val decoders = DecoderInfoFilter().getDecoderInfos("audio/mp4a-latm", false, false)
        // Removes the capturing backend right after the call, so log events from later code don't
        // land in this test's list.
        Logger.backends = emptyList()
        assertEquals(listOf("OMX.google.aac.decoder"), decoders.map { it.name })
        assertEquals(listOf("Media codec 0: OMX.google.aac.decoder", "Media codec 1: OMX.IMG.MSVDX.aac.decoder"), events)
    }
}
