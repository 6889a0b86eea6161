/*
 * Validates a FLAC frame header from a ParsableByteArray against stream metadata and, on success,
 * leaves the frame's first sample number in Output. checkFrameHeader reads the fixed 32-bit
 * header, then the coded sample number via readSampleNumber, any extra block-size bytes via
 * readBlockSize, any extra sample-rate bytes and finally the checksum byte. Each read advances the
 * reader, so these steps must keep this order. Output may already be written when a later check
 * returns false.
 */
package unnamed;

import com.google.android.exoplayer2.extractor.FlacStreamMetadata;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

public final class BlockDecoder {
    /**
     * Returns false, leaving output untouched, when the coded number is malformed. With compressed
     * false the value counts blocks, so 3 with maxBlockSizeSamples 4096 gives sample 12288.
     */
    public static boolean readSampleNumber(ParsableByteArray reader, FlacStreamMetadata params, boolean compressed, Output output) {
        try {
            if (!compressed) {
                output.sampleNumber = reader.readUtf8EncodedLong() * params.maxBlockSizeSamples;
            } else {
                output.sampleNumber = reader.readUtf8EncodedLong();
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    public static final class Output {
        public long sampleNumber;
    }
    public static boolean checkFrameHeader(ParsableByteArray reader, FlacStreamMetadata params, int syncCode, Output output) {
        int start = reader.getPosition();
        long header = reader.readUnsignedInt();
        // The top 16 bits must equal syncCode exactly, so the low bit tested next is part of the
        // matched code.
        long marker = header >>> 16;
        if (marker != syncCode)
            return false;
        boolean compressed = (marker & 1L) == 1L;
        // Header layout: block size (4 bits), sample rate (4), channels (4), bits per sample (3), reserved (1)
        int blockSizeKey = (int)((header >> 12) & 0xFL);
        int sampleRateKey = (int)((header >> 8) & 0xFL);
        int channelKey = (int)((header >> 4) & 0xFL);
        int bitsPerSampleKey = (int)((header >> 1) & 7L);
        boolean reservedBit = (header & 1L) == 1L;
        boolean channelsMatch;
        // Keys 0-7 give the channel count minus one, keys 8-10 require stereo, and 11 and above
        // never match.
        if (channelKey <= 7)
            channelsMatch = channelKey == params.channels - 1;
        else if (channelKey <= 10)
            channelsMatch = params.channels == 2;
        else
            channelsMatch = false;
        // A bits-per-sample key of 0 is accepted whatever the stream's depth. The sample number
        // comes last in this chain, so its bytes are read only when the cheaper checks pass.
        boolean headerValid = channelsMatch && (bitsPerSampleKey == 0 || bitsPerSampleKey == params.bitsPerSampleLookupKey) && !reservedBit &&
                BlockDecoder.readSampleNumber(reader, params, compressed, output);
        if (!headerValid)
            return false;
        int blockSize = BlockDecoder.readBlockSize(reader, blockSizeKey);
        boolean blockSizeValid;
        // -1 marks key 0 or a key outside 0-15.
        if (blockSize == -1) {
            blockSizeValid = false;
        } else {
            blockSizeValid = blockSize <= params.maxBlockSizeSamples;
        }
        if (!blockSizeValid)
            return false;
        int sampleRate = params.sampleRate;
        boolean sampleRateMatches;
        // Key 0 accepts any rate without reading extra bytes.
        if (sampleRateKey != 0) {
            if (sampleRateKey <= 11) {
                sampleRateMatches = sampleRateKey == params.sampleRateLookupKey;
            } else if (sampleRateKey == 12) {
                // Key 12 stores kHz in one byte, so 44 gives 44000.
                sampleRateMatches = reader.readUnsignedByte() * 1000 == sampleRate;
            } else if (sampleRateKey <= 14) {
                // Keys 13 and 14 read a 16-bit value in Hz or in tens of Hz, so 4410 with key 14
                // gives 44100.
                int rateValue = reader.readUnsignedShort();
                if (sampleRateKey == 14)
                    rateValue *= 10;

                sampleRateMatches = rateValue == sampleRate;
            } else {
                sampleRateMatches = false;
            }
        } else {
            sampleRateMatches = true;
        }
        if (!sampleRateMatches)
            return false;
        int storedCheck = reader.readUnsignedByte();
        int end = reader.getPosition();
        byte[] data = reader.getData();

        // CRC-8 over the header bytes, excluding the stored checksum byte
        // The range start to end-2 covers everything before the stored checksum byte.
        int crc = Util.crc8(data, start, end - 1, 0);
        return storedCheck == crc;
    }
    /**
     * Maps the 4-bit key to samples per block; keys 6 and 7 read one or two more bytes and add
     * one, giving 1-256 or 1-65536.
     */
    public static int readBlockSize(ParsableByteArray reader, int blockSizeKey) {
        switch(blockSizeKey) {
        case 0:
            return -1;
        case 1:
            return 192;
        case 2:
        case 3:
        case 4:
        case 5:
            // Keys 2-5 give 576, 1152, 2304 and 4608.
            return 576 << (blockSizeKey - 2);
        case 6:
            return reader.readUnsignedByte() + 1;
        case 7:
            return reader.readUnsignedShort() + 1;
        case 13:
        case 15:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 14:
            // Keys 8-15 double from 256 up to 32768; key 12 gives 4096.
            return 256 << (blockSizeKey - 8);
        }
        // Reached only for keys outside 0-15.
        return -1;
    }
}
