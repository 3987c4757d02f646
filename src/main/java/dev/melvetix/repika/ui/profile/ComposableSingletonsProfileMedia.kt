/*
 * Holds three fixed pieces of composable content for the profile media area. Each is an object
 * property, so it is built once and the same lambda instance is reused everywhere instead of being
 * created again on each composition. Two of them show Spanish text with Material 3 typography, and
 * the third draws nothing.
 */
package dev.melvetix.repika.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsProfileMedia {
  /**
   * Placeholder heading with 24dp padding on every side, styled as titleLarge.
   */
  internal val ideasPlaceholder: @Composable () -> Unit = composableLambdaInstance(
      -820696127, false) @Composable {
      Text("Un espacio para tus ideas", modifier = Modifier.padding(24.dp), style =
          MaterialTheme.typography.titleLarge)
  } as @Composable () -> Unit


  internal val staticPreviewNotice: @Composable () -> Unit = composableLambdaInstance(
      1326516892, false) @Composable {
      // The escapes render as an accented a and a middle dot, shown as a small labelSmall notice
      // with 8dp padding.
      Text("Vista est\u00e1tica \u00b7 no se pudo reproducir", modifier = Modifier.padding(8.dp), style =
          MaterialTheme.typography.labelSmall)
  } as @Composable () -> Unit


  // Renders nothing.
  internal val emptyContent: @Composable () -> Unit = composableLambdaInstance(
      298665911, false) @Composable {
  } as @Composable () -> Unit

}
