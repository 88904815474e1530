/*
 * Starts the app without the video permission, prints every text on the first screen and saves a
 * screenshot. It then checks for the list title and the permission prompt, and checks that isVip
 * is false.
 */
package gallaro.fixvideo.videorepairtool

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test

/** The app's start (README): prints the first screen's texts and writes target/start.png. */
class StartTest : AppTest() {
    @Test
    fun startsOnTheVideoListWithItsTitle() {
        start(granted = false)
        val texts = screenTexts()
        println("Screen texts: $texts")
        // The relative path is resolved against the working directory the tests run in.
        screenshot(File("target/start.png"))
        assertTrue(app.getString(R.string.app_name) in texts)
        assertTrue(app.getString(R.string.allow_permission_description) in texts)
        assertFalse(isVip(app))
    }
}
