/*
 * Text span that paints characters at a fixed alpha with a shader taken from a derived value built
 * from this span. The drawing size sits in a Compose state, and updateDrawState reads the shader
 * each time text is drawn.
 */
package unnamed;

import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public final class ShaderTextSpan extends CharacterStyle implements UpdateAppearance {
   public final androidx.compose.ui.graphics.m brush;
   public final float alpha;
   public final androidx.compose.runtime.w size;
   public final DerivedValue shaderHolder;
   
   public ShaderTextSpan(androidx.compose.ui.graphics.m brush, float alpha) {
      this.brush = brush;
      this.alpha = alpha;
      long unspecifiedSize = androidx.compose.ui.geometry.c.c;
      // The size state starts from the geometry constant read just above.
      this.size = androidx.compose.runtime.i0.c(new androidx.compose.ui.geometry.c(unspecifiedSize), null, 2, null);
      this.shaderHolder = StateFactory.derived(new ValueProducer(this, (byte) 29));
   }

   @Override// android.text.style.CharacterStyle
   public final void updateDrawState(TextPaint textPaint) {
      RoomTransactionRunner.setAlpha(textPaint, this.alpha);
      // The shader is read from the derived holder at draw time, not stored in a field.
      textPaint.setShader((Shader) this.shaderHolder.getValue());
   }
}
