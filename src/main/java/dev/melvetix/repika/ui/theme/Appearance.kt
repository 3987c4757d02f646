package dev.melvetix.repika.ui.theme

import android.app.Activity
import android.content.ContentResolver
import android.content.ContextWrapper
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import dev.melvetix.repika.data.preferences.AppTheme
import dev.melvetix.repika.data.preferences.AppearanceSettings
import dev.melvetix.repika.data.preferences.ReadingSize

/** True when reduced motion is requested, either by the system's animation scale being
 *  off or by the app's own setting; defaults to false when not provided. */
internal val LocalReduceMotion = staticCompositionLocalOf { false }

/** Applies the "reading text size" override on top of the system text scale.
 *  [ReadingSize.SYSTEM] leaves [system] untouched; every other size is a FLOOR, so it only
 *  grows text for users who haven't already gone up at the OS level. */
internal fun readingScale(system: Float, size: ReadingSize): Float =
    if (size == ReadingSize.SYSTEM) system else system.coerceAtLeast(size.minimumScale)

/**
 * The single appearance seam: resolves dark vs light, flips the system-bar icons to match,
 * applies the reading-size text scale, and provides reduced motion.
 */
@Composable
internal fun RepikaAppearance(settings: AppearanceSettings, content: @Composable () -> Unit) {
    // Track the system's "Remove animations" setting reactively instead of reading it once.
    val context = LocalContext.current
    val resolver = context.contentResolver
    // A missing setting reads as 1f, so reduced motion starts off; only a scale of exactly 0
    // ("Remove animations") turns it on.
    var systemReduced by remember {
        mutableStateOf(
            Settings.Global.getFloat(
                resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) == 0f
        )
    }
    // Keyed on the resolver, so a new resolver re-registers; onDispose unregisters so the observer
    // never outlives the composition.
    DisposableEffect(resolver) {
        // The main-looper handler makes onChange run on the main thread, where this state is
        // written.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                systemReduced = Settings.Global.getFloat(
                    resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
                ) == 0f
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer
        )
        onDispose { resolver.unregisterContentObserver(observer) }
    }

    val base = LocalDensity.current
    val scaled = readingScale(base.fontScale, settings.readingSize)
    // Only fontScale changes; pixel density is kept. With system 1.0 and a 1.15 floor this yields
    // 1.15. With system 1.3 the scale is unchanged, so the original Density object is kept.
    val density = if (scaled == base.fontScale) base else Density(base.density, scaled)
    val dark = when (settings.theme) {
        AppTheme.LIGHT -> false
        AppTheme.DARK -> true
        AppTheme.SYSTEM -> isSystemInDarkTheme()
    }

    // Flip status/nav bar icons to match the resolved theme.
    val view = LocalView.current
    // Runs after every successful composition, so the bar icons follow each change of the resolved
    // theme.
    SideEffect {
        // view.context may be wrapped, so unwrap ContextWrappers until an Activity is found. If
        // there is none, the bars are left alone.
        val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
        if (activity != null) {
            val controller = WindowCompat.getInsetsController(activity.window, view)
            // A true value requests dark icons for light bars, so this is the inverse of dark.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }

    CompositionLocalProvider(
        LocalDensity provides density,
        LocalReduceMotion provides (systemReduced || settings.reduceMotion),
    ) {
        RepikaTheme(darkTheme = dark, highContrast = settings.highContrast, content = content)
    }
}
