package gallaro.fixvideo.videorepairtool

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import androidx.lifecycle.ViewModelProvider
import gallaro.fixvideo.videorepairtool.viewmodel.HomeViewModel
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Starts the app as Android does, and reads what the host shows and records. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun host() {
        ShadowFirebaseAnalytics.events.clear()
        // The host creates the manifest's providers before the activity.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$VIDFIX_PACKAGE_NAME.firebaseinitprovider")
    }

    fun start(granted: Boolean = true): MainActivity {
        if (granted) shadowOf(app).grantPermissions(getVideoPermission())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    val viewModel: HomeViewModel get() = ViewModelProvider(activity)[HomeViewModel::class.java]

    /** Runs the main looper (and so the coroutines that post to it) until cond holds. */
    fun until(cond: () -> Boolean) {
        repeat(1000) {
            idle()
            if (cond()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    fun scanned() = until { viewModel.isLoading.value == false }

    fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    /** A file under external storage; decodable files get the duration a device's decoder reads. */
    fun video(path: String, bytes: ByteArray = byteArrayOf(1, 2, 3), decodable: Boolean = false): File {
        val file = File(android.os.Environment.getExternalStorageDirectory(), path)
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        if (decodable) ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(file.absolutePath), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000"
        )
        return file
    }

    fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The params of each logged event of that name, oldest first. */
    fun logged(name: String): List<Bundle?> = ShadowFirebaseAnalytics.events.filter { it.first == name }.map { it.second }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
