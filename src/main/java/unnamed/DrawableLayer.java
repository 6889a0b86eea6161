/*
 * Lottie layer that draws nothing and reports empty bounds, while still sitting in the layer tree.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.Layer;

public class DrawableLayer extends DrawableLayerBase {
   public DrawableLayer(LottieDrawable lottieDrawable, Layer layerModel) {
      super(lottieDrawable, layerModel);
   }

   @Override
   public void drawContent(Canvas canvas, Matrix matrix, int alpha) {
   }

   @Override
   public void computeBounds(RectF bounds, Matrix matrix, boolean applyParents) {
      super.computeBounds(bounds, matrix, applyParents);
      // The base computation runs first, and its result is then overwritten with an empty
      // rectangle.
      bounds.set(0.0F, 0.0F, 0.0F, 0.0F);
   }
}
