/*
 * Base for custom layers drawn into a LottieDrawable. A subclass draws its content and fills in
 * the bounds, while this class keeps the drawable, the layer model and the last bounds matrix.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.Layer;

/**
 * A layer of a Lottie animation that the app draws itself (Lottie's own BaseLayer can only be
 * extended inside its package).
 */
public abstract class DrawableLayerBase {
    public final LottieDrawable lottieDrawable;
    public final Layer layerModel;
    /** The matrix the last bounds were computed under. */
    public final Matrix boundsMatrix = new Matrix();

    public DrawableLayerBase(LottieDrawable lottieDrawable, Layer layerModel) {
        this.lottieDrawable = lottieDrawable;
        this.layerModel = layerModel;
    }

    public abstract void drawContent(Canvas canvas, Matrix matrix, int alpha);

    /** Records the parent matrix; a subclass sets the bounds themselves. */
    public void computeBounds(RectF bounds, Matrix matrix, boolean applyParents) {
        // Matrix.set copies the values, so later changes to the caller's matrix leave boundsMatrix
        // as it is.
        boundsMatrix.set(matrix);
    }
}
