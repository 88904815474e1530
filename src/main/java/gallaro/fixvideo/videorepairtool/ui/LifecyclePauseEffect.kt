/*
 * Stops playback on lifecycle pause or effect disposal by clearing playWhenReady, which pauses
 * without releasing the player or losing its position.
 */
package gallaro.fixvideo.videorepairtool.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.media3.exoplayer.ExoPlayer

internal class LifecyclePauseEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val exoPlayer: ExoPlayer
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        exoPlayer.playWhenReady = false
    }
}
