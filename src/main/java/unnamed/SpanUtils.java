/*
 * Helpers for cue text sizing. resolveValue turns a cue size and its size type into pixels.
 * clearSizeSpans strips all size information from a Cue.Builder: both its text size setting and
 * any absolute or relative size spans in its text.
 */
package unnamed;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;

import com.google.android.exoplayer2.text.Cue;

import java.util.Objects;

public final class SpanUtils {

    // Cue.DIMEN_UNSET (-Float.MAX_VALUE) marks an unset size.
    public static float resolveValue(int flag, float minSize, int baseSize_px, int dpSize_px) {
        float size_px;
        // An unset size stays unset, whatever its type.
        if (minSize == Cue.DIMEN_UNSET) {
            return Cue.DIMEN_UNSET;
        }
        // Fractional types scale by a reference length; for example, FRACTIONAL with minSize 0.05
        // and dpSize_px 1000 gives 50 px, while FRACTIONAL_IGNORE_PADDING uses baseSize_px
        // instead.
        switch (flag) {
            case Cue.TEXT_SIZE_TYPE_FRACTIONAL:
                size_px = dpSize_px;
                break;
            case Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING:
                size_px = baseSize_px;
                break;
            // Absolute sizes are already in pixels and pass through unchanged; unknown types
            // resolve to unset.
            case Cue.TEXT_SIZE_TYPE_ABSOLUTE:
                return minSize;
            default:
                return Cue.DIMEN_UNSET;
        }
        return minSize * size_px;
    }

    public static void clearSizeSpans(final Cue.Builder builder) {
        builder.setTextSize(Cue.DIMEN_UNSET, Cue.TYPE_UNSET);
        CharSequence text = builder.getText();
        if (!(text instanceof Spanned)) {
            return;
        }
        if (!(text instanceof Spannable)) {
            // Text that is Spanned but not Spannable is copied into a SpannableString, so that its
            // spans can be removed.
            builder.setText(SpannableString.valueOf(text));
        }
        CharSequence charSequence = builder.getText();
        Objects.requireNonNull(charSequence);
        Spannable spannable = (Spannable) charSequence;
        // Every span is collected into an array first, so removing spans does not disturb the
        // loop.
        Object[] spans = spannable.getSpans(0, spannable.length(), Object.class);
        for (Object span : spans) {
            boolean isSizeSpan = span instanceof AbsoluteSizeSpan || span instanceof RelativeSizeSpan;
            if (isSizeSpan) {
                spannable.removeSpan(span);
            }
        }
    }
}
