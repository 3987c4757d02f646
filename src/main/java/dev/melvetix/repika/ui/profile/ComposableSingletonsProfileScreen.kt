/*
 * Collects the fixed icon and Spanish text slots for the profile screen: a back arrow, labels for
 * editing, cancelling and choosing or removing the cover and avatar, field labels for name and
 * description, and a crop title. Labels typed as RowScope extensions are plain lambdas, while the
 * others are wrapped with composableLambdaInstance and cast to a no-receiver composable type. As
 * object properties, each is created once and shared by every caller.
 */
package dev.melvetix.repika.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import dev.melvetix.repika.R

internal object ComposableSingletonsProfileScreen {
  internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
      1520582406, false) @Composable {
      // The content description lets accessibility services announce the icon, and the drawable is
      // resolved from the app's R class.
      Icon(painterResource(R.drawable.ic_arrow_back), "Atr\u00e1s")
  } as @Composable () -> Unit


  /**
   * The RowScope receiver means it can only be invoked from a slot that supplies a Row scope.
   */
  internal val editProfileLabel: @Composable RowScope.() -> Unit = {
      Text("Editar perfil")
  }


  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text("Cancelar")
  }


  internal val chooseCoverLabel: @Composable RowScope.() -> Unit = {
      Text("Elegir o reemplazar portada")
  }


  internal val removeCoverLabel: @Composable RowScope.() -> Unit = {
      Text("Eliminar portada")
  }


  internal val chooseAvatarLabel: @Composable RowScope.() -> Unit = {
      Text("Elegir o reemplazar avatar")
  }


  internal val removeAvatarLabel: @Composable RowScope.() -> Unit = {
      Text("Eliminar avatar")
  }


  /**
   * Unlike the Row-scoped labels, this one takes no receiver and can fill any plain composable
   * slot.
   */
  internal val nameLabel: @Composable () -> Unit = composableLambdaInstance(
      643854613, false) @Composable {
      Text("Nombre o apodo")
  } as @Composable () -> Unit


  internal val descriptionLabel: @Composable () -> Unit = composableLambdaInstance(
      1100068478, false) @Composable {
      Text("Descripci\u00f3n opcional")
  } as @Composable () -> Unit


  /**
   * Another Row-scoped label, so it is only invokable from a slot that supplies a Row scope.
   */
  internal val cancelProcessingLabel: @Composable RowScope.() -> Unit = {
      Text("Cancelar procesamiento")
  }


  internal val useClipLabel: @Composable RowScope.() -> Unit = {
      Text("Usar fragmento")
  }


  /**
   * A no-receiver title for the cover crop step, wrapped the same way as the other field labels.
   */
  internal val cropCoverTitle: @Composable () -> Unit = composableLambdaInstance(
      401674072, false) @Composable {
      Text("Recortar portada")
  } as @Composable () -> Unit

}
