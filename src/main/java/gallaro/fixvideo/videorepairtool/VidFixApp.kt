/*
 * Application subclass that adds nothing to the default startup.
 */
package gallaro.fixvideo.videorepairtool

import android.app.Application

class VidFixApp : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
