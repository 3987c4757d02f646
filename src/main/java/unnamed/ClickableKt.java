/*
 * Builds a clickable modifier and tests whether a key event is a selection key. clickable wraps
 * its arguments into a ClickableModifierElement and appends it to the incoming modifier.
 * isSelectKey turns a KeyEvent into a key code and compares it with four keys.
 */
package unnamed;

import android.view.KeyEvent;

public abstract class ClickableKt {
   public static androidx.compose.ui.h clickable(androidx.compose.ui.h modifier, androidx.compose.foundation.interaction.d interactionSource, ClickIndication indication, boolean enabled, androidx.compose.ui.semantics.b role, kotlin.jvm.functions.a onClick, int defaults) {
      // Bit 16 of defaults marks role as not supplied, so role is reset to null; no other bit is
      // read.
      if ((defaults & 16) != 0) {
         role = null;
      }

      androidx.compose.ui.h element;
      if (indication != null) {
         element = new ClickableModifierElement(interactionSource, indication, false, enabled, null, role, onClick);
      } else {
         // In this branch indication is null, so the element is built without an indication.
         element = indication == null ? new ClickableModifierElement(interactionSource, null, false, enabled, null, role, onClick) : interactionSource != null ? IndicationModifiers.indication(androidx.compose.ui.h.a_3, interactionSource, indication).d(new ClickableModifierElement(interactionSource, null, false, enabled, null, role, onClick)) : androidx.compose.ui.g.a(androidx.compose.ui.h.a_3, new ClickableFactory(indication, enabled, role, onClick));
      }
      return modifier.d(element);
   }

   /**
    * Compares with Keys.matches rather than raw KeyEvent codes; true for D-pad center, Enter,
    * numpad Enter or Space.
    */
   public static final boolean isSelectKey(KeyEvent keyEvent) {
      long keyCode = KeyEventUtils.getKey(keyEvent);

      return Keys.matches(keyCode, Keys.DPAD_CENTER) || Keys.matches(keyCode, Keys.ENTER) || Keys.matches(keyCode, Keys.NUMPAD_ENTER) || Keys.matches(keyCode, Keys.SPACE);
   }
}
