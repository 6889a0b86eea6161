/*
 * Implements ExoPlayer's TrackOutput by accepting and dropping all sample data. Format and
 * metadata calls do nothing, array input is skipped by moving its read position, and stream input
 * is read into a 4096-byte scratch buffer that every call overwrites.
 */
package unnamed;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.EOFException;
import java.io.IOException;

public final class DiscardingTrackOutput implements TrackOutput {
    public final byte[] scratch = new byte[4096];

    @Override
    public void format(Format format) {
    }

    @Override
    public void sampleMetadata(long time, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {
    }

    @Override
    public void sampleData(ParsableByteArray byteReader, int length, int part) {
        byteReader.setPosition(byteReader.getPosition() + length);
    }

    @Override
    public int sampleData(DataReader inputReader, int length, boolean allowEndOfInput, int part) throws IOException {
        // Reads at most 4096 bytes per call and returns the count, so a request for 10000 bytes
        // consumes up to 4096 and the caller must call again.
        int bytesToRead = Math.min(this.scratch.length, length);
        int bytesRead = inputReader.read(this.scratch, 0, bytesToRead);
        if (bytesRead != -1) {
            return bytesRead;
        }
        // At end of input, -1 is returned only when allowEndOfInput is set; otherwise EOFException
        // is thrown.
        if (allowEndOfInput) {
            return -1;
        }
        throw new EOFException();
    }

    @Override
    public void sampleData(ParsableByteArray byteReader, int length) {
        TrackOutput.super.sampleData(byteReader, length);
    }

    @Override
    public int sampleData(DataReader inputReader, int length, boolean allowEndOfInput) throws IOException {
        return TrackOutput.super.sampleData(inputReader, length, allowEndOfInput);
    }
}
