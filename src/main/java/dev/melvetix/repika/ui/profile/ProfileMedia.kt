/*
 * Compose UI for profile avatars and covers, loading files resolved through a ProfileMediaStore.
 * PrivateImage decodes a file on the IO dispatcher into a downscaled software bitmap and shows a
 * caller-supplied fallback whenever decoding yields nothing. LocalAvatar and ProfileCover both
 * build on it: the cover always draws its poster still, then overlays a looping GIF or a muted
 * looping video only while the screen is resumed, motion is allowed and no load or playback error
 * has been reported. Video positions live in the caller's map, keyed by file name, so a recreated
 * player resumes where the last one stopped. Lifecycle observers stop GIFs and release players
 * when the screen pauses, stops or is destroyed.
 */
package dev.melvetix.repika.ui.profile

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import dev.melvetix.repika.R
import dev.melvetix.repika.data.media.ProfileMediaStore
import dev.melvetix.repika.data.media.profileVideoCodecs
import dev.melvetix.repika.data.preferences.CoverMedia
import dev.melvetix.repika.data.preferences.LocalProfile
import dev.melvetix.repika.ui.theme.LocalReduceMotion
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes the file off the main thread; decode failure is an ordinary and expected result. */
@Composable
fun PrivateImage(file: File?, description: String?, modifier: Modifier = Modifier, fallback: @Composable () -> Unit = {}) {
    // Keyed on the absolute path, so the decode restarts only when the file path changes.
    val bitmap by produceState<Bitmap?>(initialValue = null, file?.absolutePath) {
        value = withContext(Dispatchers.IO) {
            try {
                // A null path or a path that is not a regular file yields null, which shows the
                // fallback.
                if (file?.isFile != true) null else ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    val width = info.size.width
                    val height = info.size.height
                    // The header check throws on oversized images, and the catch below turns that
                    // into null; 8000×4000 is exactly 32,000,000 pixels and passes, while
                    // 8192×4000 fails.
                    require(width in 1..8192 && height in 1..8192 && width.toLong() * height <= 32_000_000)
                    // Forces a software-allocated bitmap instead of the decoder's default
                    // allocator.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // Only downscales, so the longer side is at most 1600: 4000×3000 gives scale
                    // 0.4 and a 1600×1200 bitmap, while 800×600 keeps scale 1.
                    val scale = min(1f, 1600f / maxOf(width, height))
                    // The floor of 1 guards extreme aspect ratios, e.g. 8192×1 scales its height
                    // to 0.19, which truncates to 0 and is raised to 1.
                    decoder.setTargetSize((width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1))
                }
            } catch (_: Exception) {
                null
            }
        }
    }
    val loaded = bitmap
    // Null covers both a decode still in progress and a failed one, so the fallback shows in both
    // cases.
    if (loaded == null) Box(modifier, contentAlignment = Alignment.Center) { fallback() }
    else Image(loaded.asImageBitmap(), description, modifier, contentScale = ContentScale.Crop)
}

@Composable
fun LocalAvatar(profile: LocalProfile, media: ProfileMediaStore, modifier: Modifier = Modifier) = Surface(
    modifier.clip(CircleShape), CircleShape, color = MaterialTheme.colorScheme.primary,
    contentColor = MaterialTheme.colorScheme.onPrimary,
) {
    // When no avatar image decodes, the circle shows the initials of the display name.
    PrivateImage(media.file(profile.avatar), description = null, modifier = Modifier.fillMaxSize()) {
        // The first letters of the first two words, uppercased: "  ada  lovelace king" gives "AL";
        // a blank name splits to one empty string, which gives "" and then "R".
        val initials = profile.displayName.trim().split(Regex("\\s+")).take(2).mapNotNull { it.firstOrNull() }.joinToString("").uppercase()
        Text(initials.ifEmpty { "R" }, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun ProfileCover(
    cover: CoverMedia?,
    media: ProfileMediaStore,
    positions: MutableMap<String, Long>,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    // Animation requires the route to be a current resumed destination.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    // Seeded from the current state, so a screen that is already resumed plays at once, before any
    // event arrives.
    val resumed = androidx.compose.runtime.remember(lifecycle) {
        androidx.compose.runtime.mutableStateOf(lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
    }
    // Counts every lifecycle event that leaves the screen below RESUMED; it keys the animated
    // layer below.
    val stopped = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
    androidx.compose.runtime.DisposableEffect(lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
            // Pause, stop and destroy each increment the counter, so one trip to the background
            // can add more than 1.
            if (!resumed.value) stopped.intValue += 1
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Caller opt-out, user Reduce Motion, OR leaving the foreground force the pinned still.
    val play = animate && resumed.value && !LocalReduceMotion.current
    // The error flag resets when a different cover is passed in.
    val failed = androidx.compose.runtime.remember(cover) { androidx.compose.runtime.mutableStateOf(false) }
    Surface(modifier, color = MaterialTheme.colorScheme.primary) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The poster is drawn under any animation, with an empty fallback, so a missing poster
            // leaves only the surface colour.
            PrivateImage(media.file(cover?.poster), description = null, Modifier.fillMaxSize()) {}
            // Keying on the counter gives the GIF or video a fresh composition group after each
            // non-resumed event, so a player released on pause is rebuilt rather than reused from
            // remember.
            if (play && !failed.value && cover != null) androidx.compose.runtime.key(stopped.intValue) {
                when (cover.kind) {
                    // Static covers show only the poster still.
                    dev.melvetix.repika.data.preferences.CoverKind.IMAGE -> {}
                    dev.melvetix.repika.data.preferences.CoverKind.GIF ->
                        AnimatedCover(media.file(cover.file)) { failed.value = true }
                    dev.melvetix.repika.data.preferences.CoverKind.VIDEO ->
                        VideoCover(media.file(cover.file), positions) { failed.value = true }
                }
            }
            // After an animation error the poster stays visible and a small close icon is badged
            // in the top-end corner.
            if (failed.value) Surface(Modifier.align(Alignment.TopEnd).padding(8.dp), shape = MaterialTheme.shapes.small) {
                Icon(Icons.Default.Close, null)
            }
        }
    }
}

@Composable
private fun AnimatedCover(file: File?, onError: () -> Unit) {
    // decodeDrawable gives an AnimatedImageDrawable only for animated sources; a still image or a
    // decode error leaves null.
    val drawable by produceState<AnimatedImageDrawable?>(null, file) {
        value = withContext(Dispatchers.IO) {
            try {
                file?.let { ImageDecoder.decodeDrawable(ImageDecoder.createSource(it)) as? AnimatedImageDrawable }
            } catch (_: Exception) {
                null
            }
        }
        // Runs after every decode attempt, so a null file, a still image or an exception all
        // report an error.
        if (value == null) onError()
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    drawable?.let { animation ->
        AndroidView(
            factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageDrawable(animation) } },
            modifier = Modifier.fillMaxSize().testTag("profile_gif"), onRelease = { it.setImageDrawable(null) },
        )
        // Keyed on the drawable and lifecycle; it sets infinite looping and starts the animation,
        // and it stops the animation and clears its callback on pause, stop, destroy or disposal.
        androidx.compose.runtime.DisposableEffect(animation, lifecycle) {
            val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE
                    || event == androidx.lifecycle.Lifecycle.Event.ON_STOP
                    || event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY
                ) {
                    animation.stop(); animation.callback = null
                }
            }
            // The observer is registered before the animation starts.
            lifecycle.addObserver(observer); animation.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE; animation.start()
            onDispose { lifecycle.removeObserver(observer); animation.stop(); animation.callback = null }
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun VideoCover(file: File?, positions: MutableMap<String, Long>, onError: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // A missing file reports the error once per file value and then returns without building a
    // player.
    if (file == null || !file.isFile) { androidx.compose.runtime.LaunchedEffect(file) { onError() }; return }
    // One player per file: it is muted with audio tracks disabled, loops the single item, and
    // seeks to the position saved under the file's name, or 0. Covers with the same file name
    // share one entry.
    val player = androidx.compose.runtime.remember(file) {
        ExoPlayer.Builder(context, DefaultRenderersFactory(context).setMediaCodecSelector(profileVideoCodecs).setEnableDecoderFallback(true)).build().apply {
            volume = 0f; repeatMode = Player.REPEAT_MODE_ONE
            // Exclude the audio track.
            trackSelectionParameters = trackSelectionParameters.buildUpon().setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_AUDIO, true).build()
            setMediaItem(MediaItem.fromUri(android.net.Uri.fromFile(file))); seekTo(positions[file.name] ?: 0L)
            prepare(); playWhenReady = true
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    androidx.compose.runtime.DisposableEffect(player, lifecycle) {
        val listener = object : Player.Listener { override fun onPlayerError(error: PlaybackException) = onError() }
        // Lifecycle events and disposal can both call releaseOnce, e.g. ON_PAUSE, then ON_STOP,
        // then onDispose; the flag lets only the first call save the position and release.
        val released = Ref.BooleanRef()
        fun releaseOnce() {
            if (!released.element) {
                released.element = true
                // The position is read while the player is still live, before release.
                positions[file.name] = player.currentPosition; player.playWhenReady = false
                player.removeListener(listener); player.release()
            }
        }
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            // Save the position and release the player once the screen pauses, stops or is destroyed.
            if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE
                || event == androidx.lifecycle.Lifecycle.Event.ON_STOP
                || event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY
            ) releaseOnce()
        }
        // The error listener reports any playback failure to the cover, which then drops back to
        // the poster.
        player.addListener(listener); lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); releaseOnce() }
    }
    // The view is inflated from a layout resource. update attaches the remembered player, and
    // onRelease detaches it so the view keeps no player after removal.
    AndroidView(
        factory = { context -> LayoutInflater.from(context).inflate(R.layout.profile_video, null) as PlayerView },
        modifier = Modifier.fillMaxSize().testTag("profile_video"),
        update = { it.player = player }, onRelease = { it.player = null },
    )
}
