/*
 * Static helpers of several kinds: blocking on a Play services Task, formatting a date view, a
 * lazily created background executor, mapping network responses, restarting the flow at
 * OpeningActivity, small JSON and collection helpers, and byte utilities. awaitTask depends on
 * getResult and on CountDownHolder to wake it. poly1305Mac builds on the little-endian read and
 * write helpers, and xorArrays delegates to xor; the other helpers stand alone.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.healthy.dip.R;
import io.healthy.dip.opening.OpeningActivity;
import io.healthy.dip.opening.RestartActions;
import io.healthy.dip.view.DateInputView;
import io.healthy.urine.core.NetworkService;
import io.healthy.urine.model.ResultsState;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public class Utils {

    /**
     * Blocks the calling thread until the task ends. A failed or cancelled task surfaces as an
     * ExecutionException from getResult. Calling this on the thread that would complete the task
     * blocks forever.
     */
    public static <ResultT> ResultT awaitTask(Task<ResultT> task) throws InterruptedException, ExecutionException {
        Objects.requireNonNull(task, "Task must not be null");
        boolean complete = task.isComplete();

        if (complete) {
            return getResult(task);
        }
        // block until either the success or the failure listener counts the latch down
        final CountDownHolder holder = new CountDownHolder();
        // The listeners run on the completing thread; one added after the task completed still
        // runs, so the latch is counted down.
        Executor executor = Runnable::run;
        task.addOnSuccessListener(executor, holder);
        task.addOnFailureListener(executor, holder);
        task.addOnCanceledListener(executor, holder);
        // Any one of the three callbacks releases this wait, since the latch starts at one.
        holder.latch.await();
        return getResult(task);
    }

    public static final String formatDate(final DateInputView view) {
        String formatted = null;
        // Returns null when the view holds no date or when formatting throws.
        final Date date = view.getDate();
        if (date != null) {
            // Locale.US keeps the digits and separators in the same form whatever the device
            // locale is.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
            try {
                formatted = simpleDateFormat.format(date);
                return formatted;
            }
            catch (Exception ignored) {
                return formatted;
            }
        }
        return formatted;
    }

    public static ThreadPoolExecutor sExecutor = null;
    public static Executor getExecutor() {
        // Created on the first call: a single worker with an unbounded queue whose core thread may
        // end after 10 seconds idle, so no thread lingers while unused.
        if (sExecutor == null) {
            sExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("Utils"));
            sExecutor.allowCoreThreadTimeOut(true);
        }
        return sExecutor;
    }


    public static final FlowInitializationManager.NetworkResult toNetworkResult(NetworkService.ServiceResponse response, String url) {
        // Every response is logged. Only NoInternet or Timeout maps to Connectivity(true); any
        // other response maps to Connectivity(false).
        NetworkErrorLogger.log(response, url);
        boolean offline = response instanceof NetworkService.ServiceResponse.NoInternet
                || response instanceof NetworkService.ServiceResponse.Timeout;
        if (offline) {
            return new FlowInitializationManager.NetworkResult.Connectivity(true);
        }
        return new FlowInitializationManager.NetworkResult.Connectivity(false);
    }

    public static <ResultT> ResultT getResult(Task<ResultT> awaitableTask)
            throws ExecutionException {
        // The task must already be complete. A task that did not succeed has its exception wrapped
        // as the cause.
        if (awaitableTask.isSuccessful()) {
            return awaitableTask.getResult();
        }
        throw new ExecutionException(awaitableTask.getException());
    }

    public static final void restartFlow(final Activity activity, boolean actions, boolean showIntro, boolean slideLeft) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        AppLog.info("Restarting flow");
        final Intent intent = new Intent(activity, OpeningActivity.class);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int n;
        // Both actions and showIntro select action 2; every other combination reaches the else
        // branch and passes 1, which RestartActions.nameOf turns into the extra's string.
        if (actions && showIntro) {
            n = 2;
        }
        else if (actions && "".length() > 0) {
            n = 3;
        }
        else {
            n = 1;
        }
        intent.putExtra("restartAction", RestartActions.nameOf(n));
        activity.startActivity(intent);
        if (slideLeft) {
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.instant_hold);
        }
        else {
            activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }

    // Default-argument form: each set bit of mask resets the matching flag to false.
    public static void restartFlow(Activity activity, boolean actions, boolean showIntro, boolean slideLeft, int mask) {
        // For example, mask 0x5 forces actions and slideLeft to false and keeps showIntro as
        // given.
        restartFlow(activity,
                (mask & 0x1) != 0 ? false : actions,
                (mask & 0x2) != 0 ? false : showIntro,
                (mask & 0x4) != 0 ? false : slideLeft);
    }


    public static final String optStringOrNull(final JSONObject json, final String keyName) {
        // A missing key or a JSON null gives null; any other value comes back through optString as
        // a string.
        return json.isNull(keyName) ? null : json.optString(keyName);
    }

    public static final boolean isElevatedResult(final ResultsState.ExamResults.InterpretationConfig config) {
        // True only for MODERATE or SEVERE; a null or other level gives false.
        return CollectionsKt.listOf(new ResultsState.ExamResults.InterpretationConfig.ResultsLevel[]{ResultsState.ExamResults.InterpretationConfig.ResultsLevel.MODERATE, ResultsState.ExamResults.InterpretationConfig.ResultsLevel.SEVERE}).contains(config.getResultsLevel());
    }

    public static final <T> void addItem(final Collection<T> collection, final T item) {
        collection.add(item);
    }

    public static String bytesToHex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte value : bytes) {
            // Masks to 0 to 255 so negative bytes index the alphabet correctly: byte -1 gives 255,
            // 255/16 = 15 and 255%16 = 15, so the output is "ff".
            final int b = value & 0xFF;
            builder.append("0123456789abcdef".charAt(b / 16));
            builder.append("0123456789abcdef".charAt(b % 16));
        }
        return builder.toString();
    }

    public static final boolean constantTimeEquals(final byte[] bytes, final byte[] other) {
        boolean equal = false;
        // A null argument on either side gives false. Arrays of different lengths return at once,
        // but for equal lengths every byte is compared before deciding, with no early exit at a
        // mismatch.
        if (bytes != null && other != null) {
            if (bytes.length != other.length) {
                return false;
            }
            int diff = 0;
            for (int i = 0; i < bytes.length; ++i) {
                diff |= bytes[i] ^ other[i];
            }
            if (diff == 0) {
                equal = true;
            }
        }
        return equal;
    }

    public static long readUnsignedIntLE(final byte[] bytes, final int off) {
        // Byte off is the lowest. For example, bytes 01 02 03 04 give 0x04030201.
        final int low = bytes[off] & 0xFF | (bytes[off + 1] & 0xFF) << 8 | (bytes[off + 2] & 0xFF) << 16;
        // The 0xFFFFFFFFL mask turns a negative int from a high top byte into its unsigned value:
        // a top byte of 0xFF gives 4278190080, not a negative number.
        return ((bytes[off + 3] & 0xFF) << 24 | low) & 0xFFFFFFFFL;
    }

    public static void writeUnsignedIntLE(final byte[] bytes, long value, final int off) {
        for (int i = 0; i < 4; ++i) {
            // Writes the low byte first; any bits above the lowest 32 of value are dropped.
            bytes[off + i] = (byte)(value & 0xFFL);
            value >>= 8;
        }
    }

    // Poly1305 one-time authenticator: the first 16 key bytes are r (clamped), the last 16 are s.
    public static byte[] poly1305Mac(final byte[] keyBytes, final byte[] input) {
        // The accumulator h and r are held as five 26-bit limbs in longs, so the products fit
        // without overflow. Empty input skips the loop and the tag equals s.
        if (keyBytes.length != 32) {
            throw new IllegalArgumentException("The key length in bytes must be 32.");
        }
        // Each limb takes 26 bits starting at bit 0, 26, 52, 78 and 104, hence the byte offsets 0,
        // 3, 6, 9, 12 with shifts 0, 2, 4, 6, 8. The second masks apply the Poly1305 clamping of
        // r.
        final long r0 = readUnsignedIntLE(keyBytes, 0) >> 0 & 0x3FFFFFFL & 0x3FFFFFFL;
        final long r1 = readUnsignedIntLE(keyBytes, 3) >> 2 & 0x3FFFFFFL & 0x3FFFF03L;
        final long r2 = readUnsignedIntLE(keyBytes, 6) >> 4 & 0x3FFFFFFL & 0x3FFC0FFL;
        final long r3 = readUnsignedIntLE(keyBytes, 9) >> 6 & 0x3FFFFFFL & 0x3F03FFFL;
        final long r4 = readUnsignedIntLE(keyBytes, 12) >> 8 & 0x3FFFFFFL & 0xFFFFFL;
        // Because 2^130 is congruent to 5 modulo 2^130 - 5, parts of a product that land above
        // 2^130 fold back multiplied by 5; these premultiplied limbs do that folding.
        final long s1 = r1 * 5L;
        final long s2 = r2 * 5L;
        final long s3 = r3 * 5L;
        final long s4 = r4 * 5L;
        // Room for 16 message bytes plus the extra 1 byte that marks the block end.
        final byte[] blockBytes = new byte[17];
        long h1 = 0L;
        int j = 0;
        long h2 = 0L;
        long h3 = 0L;
        long h4 = 0L;
        long h0 = 0L;
        while (j < input.length) {
            int blockSize = Math.min(16, input.length - j);
            System.arraycopy(input, j, blockBytes, 0, blockSize);
            // A full block gets the 1 at index 16, which is bit 128. A short block gets the 1
            // right after its last byte, and the remaining bytes are zeroed so leftovers from the
            // previous block do not leak in.
            blockBytes[blockSize] = 1;
            if (blockSize != 16) {
                blockSize++;
                Arrays.fill(blockBytes, blockSize, 17, (byte)0);
            }
            final long t0 = h0 + (readUnsignedIntLE(blockBytes, 0) >> 0 & 0x3FFFFFFL);
            final long t1 = h1 + (readUnsignedIntLE(blockBytes, 3) >> 2 & 0x3FFFFFFL);
            final long t2 = h2 + (readUnsignedIntLE(blockBytes, 6) >> 4 & 0x3FFFFFFL);
            final long t3 = h3 + (readUnsignedIntLE(blockBytes, 9) >> 6 & 0x3FFFFFFL);
            // blockBytes[16] shifted left by 24 places bit 128 into limb 4, whose lowest bit is
            // bit 104.
            final long t4 = h4 + (readUnsignedIntLE(blockBytes, 12) >> 8 & 0x3FFFFFFL | blockBytes[16] << 24);
            // Computes (h + block) * r modulo 2^130 - 5 limb by limb, carrying each limb's
            // overflow above 26 bits into the next.
            final long d0 = t4 * s1 + (t3 * s2 + (t2 * s3 + (t1 * s4 + t0 * r0)));
            final long d1 = t4 * s2 + (t3 * s3 + (t2 * s4 + (t1 * r0 + t0 * r1))) + (d0 >> 26);
            final long d2 = t4 * s3 + (t3 * s4 + (t2 * r0 + (t1 * r1 + t0 * r2))) + (d1 >> 26);
            final long d3 = t4 * s4 + (t3 * r0 + (t2 * r1 + (t1 * r2 + t0 * r3))) + (d2 >> 26);
            final long d4 = t4 * r0 + (t3 * r1 + (t2 * r2 + (t1 * r3 + t0 * r4))) + (d3 >> 26);
            h4 = d4 & 0x3FFFFFFL;
            // The carry out of the top limb wraps to limb 0 multiplied by 5.
            final long carry = (d4 >> 26) * 5L + (d0 & 0x3FFFFFFL);
            j += 16;
            h2 = d2 & 0x3FFFFFFL;
            h3 = d3 & 0x3FFFFFFL;
            h0 = carry & 0x3FFFFFFL;
            h1 = (d1 & 0x3FFFFFFL) + (carry >> 26);
        }
        // full carry propagation
        final long c2 = h2 + (h1 >> 26);
        // The loop leaves limb 1 possibly over 26 bits, so the carries are pushed through every
        // limb once more.
        final long g2 = c2 & 0x3FFFFFFL;
        final long c3 = h3 + (c2 >> 26);
        final long g3 = c3 & 0x3FFFFFFL;
        final long c4 = h4 + (c3 >> 26);
        final long g4 = c4 & 0x3FFFFFFL;
        final long c0 = (c4 >> 26) * 5L + h0;
        final long g0 = c0 & 0x3FFFFFFL;
        final long g1 = (h1 & 0x3FFFFFFL) + (c0 >> 26);
        // compute h - p and select it when it is not negative
        final long p0 = g0 + 5L;
        // Adding 5 and then removing 2^26 from the top limb, which is 2^130 overall, forms h -
        // (2^130 - 5).
        final long p1 = g1 + (p0 >> 26);
        final long p2 = g2 + (p1 >> 26);
        final long p3 = g3 + (p2 >> 26);
        final long p4 = g4 + (p3 >> 26) - 67108864L;
        // All ones when h - p is negative, meaning h was already below p, and zero otherwise; the
        // masks then pick g or p without a branch.
        final long isNegative = p4 >> 63;
        final long b = ~isNegative;
        final long f1 = g1 & isNegative | p1 & 0x3FFFFFFL & b;
        final long f2 = g2 & isNegative | p2 & 0x3FFFFFFL & b;
        final long f3 = p3 & 0x3FFFFFFL & b | g3 & isNegative;
        // add s
        final long o0 = readUnsignedIntLE(keyBytes, 16) + ((g0 & isNegative | p0 & 0x3FFFFFFL & b | f1 << 26) & 0xFFFFFFFFL);
        final long o1 = readUnsignedIntLE(keyBytes, 20) + ((f1 >> 6 | f2 << 20) & 0xFFFFFFFFL) + (o0 >> 32);
        final long o2 = readUnsignedIntLE(keyBytes, 24) + ((f2 >> 12 | f3 << 14) & 0xFFFFFFFFL) + (o1 >> 32);
        // The final mask drops the carry out of the top word, so the tag is the sum modulo 2^128.
        final long o3 = readUnsignedIntLE(keyBytes, 28) + ((f3 >> 18 | (p4 & b | g4 & isNegative) << 8) & 0xFFFFFFFFL) + (o2 >> 32) & 0xFFFFFFFFL;
        final byte[] mac = new byte[16];
        writeUnsignedIntLE(mac, o0 & 0xFFFFFFFFL, 0);
        writeUnsignedIntLE(mac, o1 & 0xFFFFFFFFL, 4);
        writeUnsignedIntLE(mac, o2 & 0xFFFFFFFFL, 8);
        writeUnsignedIntLE(mac, o3, 12);
        return mac;
    }

    public static byte[] concat(final byte[]... chunks) throws GeneralSecurityException {
        int length = 0;
        for (final byte[] chunk : chunks) {
            // The overflow test runs before adding, so a total above Integer.MAX_VALUE throws
            // instead of wrapping negative.
            if (length > Integer.MAX_VALUE - chunk.length) {
                throw new GeneralSecurityException("exceeded size limit");
            }
            length += chunk.length;
        }
        final byte[] res = new byte[length];
        int pos = 0;
        for (final byte[] chunk2 : chunks) {
            System.arraycopy(chunk2, 0, res, pos, chunk2.length);
            pos += chunk2.length;
        }
        return res;
    }

    public static final void xorInto(final ByteBuffer out, final ByteBuffer x, final ByteBuffer y, final int xyLength) {
        // All three buffers advance by xyLength; a length too large for any of them throws before
        // anything is written.
        if (xyLength < 0 || x.remaining() < xyLength || y.remaining() < xyLength || out.remaining() < xyLength) {
            throw new IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
        }
        for (int i = 0; i < xyLength; ++i) {
            out.put((byte)(x.get() ^ y.get()));
        }
    }

    public static final byte[] xor(final byte[] x, final int offsetX, final byte[] y, final int offsetY, final int len) {
        // Each range must fit its array. The result is a new array of len bytes; a len of 0 gives
        // an empty array.
        if (len < 0 || x.length - len < offsetX || y.length - len < offsetY) {
            throw new IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
        }
        final byte[] output = new byte[len];
        for (int i = 0; i < len; ++i) {
            output[i] = (byte)(x[i + offsetX] ^ y[i + offsetY]);
        }
        return output;
    }

    public static final byte[] xorArrays(final byte[] x, final byte[] y) {
        // Unequal lengths throw, even though xor could handle a shorter overlap.
        if (x.length != y.length) {
            throw new IllegalArgumentException("The lengths of x and y should match.");
        }
        return xor(x, 0, y, 0, x.length);
    }

    public static byte[] hexToBytes(final String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Expected a string of even length");
        }
        final byte[] arr = new byte[hex.length() / 2];
        for (int i = 0; i < arr.length; ++i) {
            // Character.digit accepts both cases, so "1A" and "1a" both give 26. An odd length or
            // any non-hex character throws.
            final int char1 = Character.digit(hex.charAt(i * 2), 16);
            final int char2 = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (char1 == -1 || char2 == -1) {
                throw new IllegalArgumentException("input is not hexadecimal");
            }
            arr[i] = (byte)(char1 * 16 + char2);
        }
        return arr;
    }

    /**
     * Counts the latch down when the task it listens to ends, whichever way.
     */
    static final class CountDownHolder implements OnSuccessListener<Object>, OnFailureListener, OnCanceledListener {
        /**
         * One count: the first callback to arrive releases awaitTask, and any later countDown on a
         * latch already at zero has no effect.
         */
        final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public void onSuccess(Object result) {
            latch.countDown();
        }

        @Override
        public void onFailure(Exception e) {
            latch.countDown();
        }

        @Override
        public void onCanceled() {
            latch.countDown();
        }
    }
}
