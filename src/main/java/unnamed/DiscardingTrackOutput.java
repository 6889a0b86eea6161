package unnamed;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource$HttpDataSourceException;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;

import java.io.EOFException;
import java.io.InterruptedIOException;

/**
 * A sample sink that consumes all media data and keeps none. Format and metadata callbacks are
 * ignored.
 */
public final class DiscardingTrackOutput implements SampleSink {
    /**
     * Shared scratch space. Each read is capped at its 4096 bytes, so one call may consume fewer
     * bytes than requested. Callers have to loop on the returned count.
     */
    public final byte[] scratch = new byte[4096];

    @Override
    public void onFormatChanged(Format format) {
    }

    @Override
    public void handlemetadata(long time, int flags, int size, int offset, SampleSink.CryptoData cryptoData) {
    }

    @Override
    public void handlereading(ByteReader byteReader, int length, int part) {
        // Skips the bytes by moving the reader position, without copying them.
        byteReader.setPosition(byteReader.pos + length);
    }

    @Override
    public int handlevalueRead(InputReader inputReader, int length, boolean allowEndOfInput, int part) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource$HttpDataSourceException, RawResourceDataSource.RawResourceDataSourceException,
            UdpDataSource.UdpDataSourceException, EOFException, InterruptedIOException {
        int bytesToRead = Math.min(this.scratch.length, length);
        int bytesRead = inputReader.read(this.scratch, 0, bytesToRead);
        // At end of input, -1 is returned only when that is allowed. Otherwise end of input raises
        // EOFException.
        if (bytesRead != -1) {
            return bytesRead;
        }
        if (allowEndOfInput) {
            return -1;
        }
        throw new EOFException();
    }

    @Override
    public void handleBytes(ByteReader byteReader, int length) {
        TrackOutputDefaults.handleBytes(this, byteReader, length);
    }

    @Override
    public int sampleData(InputReader inputReader, int length, boolean allowEndOfInput) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource$HttpDataSourceException, RawResourceDataSource.RawResourceDataSourceException,
            UdpDataSource.UdpDataSourceException, EOFException, InterruptedIOException {
        return TrackOutputDefaults.sampleData(this, inputReader, length, allowEndOfInput);
    }
}
