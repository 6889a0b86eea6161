package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.Layer;

/**
 * Layer that draws nothing.
 */
public class DrawableLayer extends DrawableLayerBase {
   public DrawableLayer(LottieDrawable view, Layer shape) {
      super(view, shape);
   }

   @Override
   public void drawContent(Canvas canvas, Matrix matrix, int alpha) {
   }

   @Override
   public void computeBounds(RectF bounds, Matrix matrix, boolean border) {
      super.computeBounds(bounds, matrix, border);
      // Bounds are emptied after the base computation, so this layer never contributes area.
      bounds.set(0.0F, 0.0F, 0.0F, 0.0F);
   }
}
