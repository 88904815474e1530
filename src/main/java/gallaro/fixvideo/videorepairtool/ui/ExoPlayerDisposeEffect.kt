/*
 * Tears down the player when its composable effect is disposed, releasing ExoPlayer and then
 * clearing the view model's saved URI.
 */
package gallaro.fixvideo.videorepairtool.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import gallaro.fixvideo.videorepairtool.viewmodel.HomeViewModel

internal class ExoPlayerDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val viewModel: HomeViewModel
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
        viewModel.resetSavedUri()
    }
}
