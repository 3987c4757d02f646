package dev.melvetix.repika.backup

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

/**
 * Screen readers announce changes here without interrupting speech already in progress.
 */
private fun Modifier.semanticsLive(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }
