/*
 * Holds the home screen's avatar icon as one shared composable lambda, tinted with the primary
 * color and sized from the theme, plus a slot lambda that draws nothing.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package dev.melvetix.repika.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import dev.melvetix.repika.R
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

object ComposableSingletonsHomeVisualsKt {
    /**
     * Padding comes before size in the chain, so the icon keeps the full RepikaSize.icon and the
     * padding adds space around it.
     */
    internal val avatarIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_avatar),
            contentDescription = null,
            modifier = Modifier
                .padding(RepikaSpacing.lg)
                .size(RepikaSize.icon),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val emptyContent: @Composable () -> Unit = {
    }
}
