/*
 * Base class for Robolectric tests that launch MainActivity and drive its Compose UI. Before each
 * test it clears logged analytics events and creates the Firebase init provider. Then start grants
 * the video permission and brings the activity up. Helpers place files under external storage,
 * answer the document picker and click by string resource. Coroutines post their results to the
 * main looper, so steps are followed by idle or until, which run the looper and Compose until the
 * work settles. startOnRepair, addReference and repaired chain these helpers to reach the
 * VideoPreview screen.
 */
package gallaro.fixvideo.videorepairtool

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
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
    /**
     * Set only by start, so activity, viewModel and the UI helpers throw if they are used before
     * start.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun host() {
        // Cleared so each test counts only the events it logged itself.
        ShadowFirebaseAnalytics.events.clear()
        // The host creates the manifest's providers before the activity.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$VIDFIX_PACKAGE_NAME.firebaseinitprovider")
    }

    fun start(granted: Boolean = true): MainActivity {
        // With granted = false the activity starts without the video permission.
        if (granted) shadowOf(app).grantPermissions(getVideoPermission())
        // setup moves the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /**
     * Fetched from the activity's ViewModelStore, so repeated calls return the same instance for
     * as long as the activity lives.
     */
    val viewModel: HomeViewModel get() = ViewModelProvider(activity)[HomeViewModel::class.java]

    /** Runs the main looper (and so the coroutines that post to it) until cond holds. */
    fun until(cond: () -> Boolean) {
        // 1000 rounds with a 5 ms sleep allow about five seconds, plus the idling time, before the
        // test fails.
        repeat(1000) {
            idle()
            if (cond()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    /**
     * Waits until isLoading is exactly false. A null value keeps the wait going.
     */
    fun scanned() = until { viewModel.isLoading.value == false }

    fun idle() {
        // Three rounds are run because work done on the looper can trigger recomposition, and
        // recomposition can post more work to the looper.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    /** A file under external storage; decodable files get the duration a device's decoder reads. */
    fun video(path: String, bytes: ByteArray = byteArrayOf(1, 2, 3), decodable: Boolean = false): File {
        val file = File(Environment.getExternalStorageDirectory(), path)
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        // Only decodable files get a duration registered in the shadow retriever. Other files have
        // no metadata there.
        if (decodable) ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(file.absolutePath), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000"
        )
        return file
    }

    val goodMp4: ByteArray get() = AppTest::class.java.getResource("/good.mp4")!!.readBytes()

    /** The recording without its top-level box of that type, as a crash or a cut leaves it. */
    fun without(type: String, bytes: ByteArray = goodMp4): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < bytes.size) {
            // Each top-level MP4 box starts with a 4-byte big-endian size that covers its own
            // header, followed by a 4-byte type. ByteBuffer reads big-endian by default.
            val size = ByteBuffer.wrap(bytes, i, 4).int
            // A box of the given type is skipped whole and every other box is copied in order, so
            // without("moov") copies every box except moov.
            if (String(bytes, i + 4, 4) != type) out.write(bytes, i, size)
            i += size
        }
        return out.toByteArray()
    }

    /** The picker's answer: a file under storage, served as the device's documents provider would. */
    fun pick(request: Intent, path: String) {
        // Builds a documents-provider URI for the path on primary storage, in the form the picker
        // returns.
        val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:$path")
        val file = File(Environment.getExternalStorageDirectory(), path)
        // Reads of that URI through the content resolver are served from the file.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Delivers RESULT_OK with the URI as the result of the request the activity had started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /**
     * Takes the next intent the activity started for a result. In addReference, that intent is the
     * picker request.
     */
    fun pickerRequest(): Intent = shadowOf(activity).nextStartedActivityForResult.intent

    fun text(id: Int) = compose.onNodeWithText(app.getString(id))

    /** The player of the PlayerView on screen. */
    fun player(): Player {
        // Depth-first search of the view tree that returns the first PlayerView found.
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Throws if no PlayerView is on screen or the view has no player.
        return find(activity.window.decorView)!!.player!!
    }

    fun click(id: Int) {
        text(id).performClick()
        idle()
    }

    /** Chooses the scanned broken.mp4 and opens the Repair screen. */
    fun startOnRepair(corrupt: ByteArray = without("moov")) {
        video("DCIM/broken.mp4", corrupt)
        start()
        scanned()
        // Clicking the listed file name runs onSelected, which stores the video and navigates to
        // Repair.
        compose.onNodeWithText("broken.mp4").performClick()
        idle()
    }

    /** Adds ref.mp4, a good recording, as the reference. */
    fun addReference() {
        video("Movies/ref.mp4", goodMp4, decodable = true)
        click(R.string.add_reference_video)
        pick(pickerRequest(), "Movies/ref.mp4")
    }

    /** Repairs broken.mp4 with ref.mp4 and waits for the VideoPreview screen. */
    fun repaired() {
        startOnRepair()
        addReference()
        click(R.string.repair_video_label)
        // Polls with until instead of one idle, so the repair has up to until's limit to bring up
        // a node with the preview text.
        until { compose.onAllNodesWithText(app.getString(R.string.preview)).fetchSemanticsNodes().isNotEmpty() }
    }

    fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps each Text on its own node instead of merging it into a clickable
        // parent. walk collects the texts parent first, then children.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        // The bitmap matches the decor view's current size. PNG is lossless, so the quality value
        // of 100 has no effect.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The params of each logged event of that name, oldest first. */
    fun logged(name: String): List<Bundle?> = ShadowFirebaseAnalytics.events.filter { it.first == name }.map { it.second }

    /**
     * Takes the next intent started through the application, not through the activity's shadow.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
