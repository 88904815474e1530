/*
 * Named theme colors, each given as a 32-bit ARGB value.
 */
package gallaro.fixvideo.videorepairtool.ui.theme

import androidx.compose.ui.graphics.Color

val fab_background = Color(0xFF3949AB)
val Lesser_grey = Color(0xFFEEEEEE)
val dim_orange = Color(0xFFE08A3C)
val sunset_orange = Color(0xFFFF5722)
