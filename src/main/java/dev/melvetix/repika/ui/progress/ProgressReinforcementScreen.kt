package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import dev.melvetix.repika.R
import dev.melvetix.repika.ui.components.EmptyState
import dev.melvetix.repika.ui.components.LoadingState
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.theme.RepikaSize

/**
 * A plain () -> Unit with no receiver, matching text-field slot types such as placeholder and
 * leadingIcon.
 */
internal val searchFieldPlaceholderLambda: @Composable () -> Unit = {
    Text("Buscar por palabra")
}

/**
 * A null contentDescription marks the icon as decorative, so screen readers skip it.
 */
internal val searchIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_search),
        contentDescription = null,
        modifier = Modifier.size(RepikaSize.icon),
    )
}

internal val noReinforcementCardsLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState("No hay tarjetas que necesiten refuerzo.")
}

internal val practiceHardCardsLambda: @Composable RowScope.() -> Unit = {
    Text("Practicar tarjetas difíciles")
}

internal val backToReinforcementLambda: @Composable RowScope.() -> Unit = {
    Text("Volver a Refuerzo")
}

/**
 * Header only. Unlike the session detail header, it has no subtitle line.
 */
internal val hardCardDetailHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Detalle de tarjeta difícil")
}

internal val loadingCardLambda: @Composable LazyItemScope.() -> Unit = {
    LoadingState("Consultando tarjeta…")
}

/**
 * Unlike the other empty state, this one passes a second message.
 */
internal val cardNoLongerInReinforcementLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        "Esta tarjeta ya no aparece en Refuerzo.",
        "Puede haber cambiado o haberse eliminado. Tus resultados históricos siguen guardados.",
    )
}
