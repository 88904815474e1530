/*
 * Enumerates the app's screens, pairing each with a string resource title, or -1 for Repair and
 * Upgrade.
 */
package gallaro.fixvideo.videorepairtool

enum class AppScreen(val title: Int) {
    VideoList(R.string.app_name),
    Repair(-1),
    VideoPreview(R.string.preview),
    Upgrade(-1)
}
