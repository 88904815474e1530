package gallaro.fixvideo.videorepairtool.ui

/**
 * No-op click handler used by the Pro button preview.
 */
internal object ProButtonPreviewOnClick : () -> Unit {
    /**
     * Returns Unit, so tapping the button in a preview has no effect.
     */
    override fun invoke() = Unit
}
