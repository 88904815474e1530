/*
 * Holds the state of a video repair flow: a scanned video list split into corrupted and correct
 * sets, the chosen corrupted and reference videos, the repaired file path, and the gallery Uri of
 * the saved copy. loadCorruptedVideos fills the lists on the IO dispatcher. fix copies both chosen
 * videos locally, runs gallaRo on the copies, deletes them and keeps the returned path.
 * saveToGallery and share copy that path into the Movies folder. Compose state backs the
 * selections, StateFlows signal that fix or save has finished, and LiveData carries the lists.
 */
package gallaro.fixvideo.videorepairtool.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import gallaro.fixvideo.videorepairtool.AZ_SCREEN_RECORDER_FOLDER
import gallaro.fixvideo.videorepairtool.FB_EVENT_CORRUPTED_VIDEO_NUMBER
import gallaro.fixvideo.videorepairtool.FB_EVENT_FIX_RESULT
import gallaro.fixvideo.videorepairtool.FB_PARAM_CORRUPTED_VIDEO_NUMBER
import gallaro.fixvideo.videorepairtool.FB_PARAM_FIX_RESULT
import gallaro.fixvideo.videorepairtool.copyToLocalFolder
import gallaro.fixvideo.videorepairtool.copyVideoToMoviesFolder
import gallaro.fixvideo.videorepairtool.model.Video
import gallaro.fixvideo.videorepairtool.gallaRo
import gallaro.fixvideo.videorepairtool.repository.getVideos
import gallaro.fixvideo.videorepairtool.shareVideo
import timber.log.Timber

class HomeViewModel : ViewModel() {
    var isRatingRequested = false;

    /**
     * Compose snapshot state, so composables that read referenceVideo recompose when it changes;
     * the same holds for the other two backing states.
     */
    private var referenceVideoState = mutableStateOf<Video?>(null)

    var referenceVideo: Video?
        get() = referenceVideoState.value
        set(value) {
            referenceVideoState.value = value
        }

    private var corruptedVideoState = mutableStateOf<Video?>(null)

    var corruptedVideo: Video?
        get() = corruptedVideoState.value
        set(value) {
            corruptedVideoState.value = value
        }

    private var fixedVideoPathState = mutableStateOf<String?>(null)

    var fixedVideoPath: String?
        get() = fixedVideoPathState.value
        set(value) {
            fixedVideoPathState.value = value
        }

    // isFixed state to trigger recomposition
    private val _isFixed = MutableStateFlow(false)
    /**
     * Turns true whenever fix finishes, even when a selection is missing, so it marks completion,
     * not success; a null fixedVideoPath is what marks failure.
     */
    val isFixed: StateFlow<Boolean> = _isFixed

    // uri of the video saved to the gallery
    private val _saveVideoUri = MutableStateFlow<Uri?>(null)
    val saveVideoUri: StateFlow<Uri?> = _saveVideoUri

    internal val _corruptedVideos = MutableLiveData<List<Video>>()
    internal val _correctVideos = MutableLiveData<List<Video>>()
    internal val _isLoading = MutableLiveData<Boolean>()
    /**
     * Cleared after the first scan, so later calls to loadCorruptedVideos return at once.
     */
    internal var needToLoadVideos = true

    val corruptedVideos: LiveData<List<Video>> = _corruptedVideos
    val correctVideos: LiveData<List<Video>> = _correctVideos
    val isLoading: LiveData<Boolean> = _isLoading

    fun loadCorruptedVideos(
        context: Context
    ) {
        if (!needToLoadVideos) return

        // Set with value on the calling thread, so this call must come from the main thread; the
        // updates from the IO coroutine use postValue instead.
        _isLoading.value = true

        viewModelScope.launch(Dispatchers.IO) {
            val (corruptedVideos, correctVideos) = getVideos(context)
            _corruptedVideos.postValue(corruptedVideos)
            _correctVideos.postValue(correctVideos)
            _isLoading.postValue(false)
            // Written only after the scan ends, so a second call made while the first scan is
            // running starts another scan.
            needToLoadVideos = false
            // send analytics
            val bundle = Bundle()
            bundle.putInt(FB_PARAM_CORRUPTED_VIDEO_NUMBER, corruptedVideos.size)
            FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_CORRUPTED_VIDEO_NUMBER, bundle)
        }
    }

    fun fix(context: Context) {
        viewModelScope.launch {
            val corrupted = corruptedVideo
            val reference = referenceVideo
            // Here isFixed goes true but fixedVideoPath keeps whatever value it had before.
            if (corrupted == null || reference == null) {
                _isFixed.value = true
                return@launch
            }

            // The block yields null when gallaRo returns null or throws, so fixedVideoPath is null
            // on any failure.
            fixedVideoPath = withContext(Dispatchers.IO) {
                val newPath = copyToLocalFolder(context, corrupted)
                val referenceVideoPath = copyToLocalFolder(context, reference)

                var path: String? = null

                try {
                    // The third argument is true only when the corrupted video sits in
                    // AZ_SCREEN_RECORDER_FOLDER.
                    val data = gallaRo(
                        referenceVideoPath,
                        newPath,
                        corrupted.folder == AZ_SCREEN_RECORDER_FOLDER
                    )

                    // Once repair returns, the local copies are deleted, and a returned path
                    // becomes the result.
                    File(newPath).delete()
                    File(referenceVideoPath).delete()
                    if (data != null) {
                        path = data
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    // The deletions are repeated here because an exception from gallaRo skips the
                    // ones in the try block.
                    File(newPath).delete()
                    File(referenceVideoPath).delete()
                }

                return@withContext path
            }

            Timber.d("Fixed video path: %s", fixedVideoPath)

            // send analytics
            val bundle = Bundle()
            // Logged as true only when a repaired path exists.
            bundle.putBoolean(FB_PARAM_FIX_RESULT, fixedVideoPath != null)
            FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_FIX_RESULT, bundle)

            _isFixed.value = true
        }
    }

    fun saveToGallery(context: Context) {
        viewModelScope.launch (Dispatchers.IO) {
            save(context)
        }
    }

    fun share(context: Context) {
        viewModelScope.launch {

            // Saves only when no Uri is stored yet, so repeated shares reuse one gallery copy
            // until resetSavedUri clears it.
            if (_saveVideoUri.value == null) {
                withContext(Dispatchers.IO) {
                    save(context)
                }
            }

            val uri = _saveVideoUri.value
            if (uri != null) {
                // The share intent is started on the main dispatcher.
                withContext(Dispatchers.Main) {
                    shareVideo(context, uri)
                }
            }
        }
    }

    private suspend fun save(context: Context) {

        // Waits one second before reading the selections, so it sees whatever they hold after that
        // pause.
        delay(1000)

        val corrupted = corruptedVideo
        val path = fixedVideoPath
        if (corrupted == null || path == null) {
            return
        }

        // For "clip.mp4" the last dot is at index 4, so the name becomes "clip_fixed_by_VidFix";
        // for "a.b.mp4" only the last extension is cut, giving "a.b_fixed_by_VidFix".
        val lastIndex = corrupted.name.lastIndexOf(".")
        // names without an extension are kept whole
        val name = if (lastIndex >= 0) corrupted.name.substring(0, lastIndex) else corrupted.name
        val newName = name + "_fixed_by_VidFix"

        val uri = copyVideoToMoviesFolder(context, path, newName)

        // If the copy yields a null Uri, share finds nothing to send and returns quietly.
        _saveVideoUri.value = uri
    }

    /**
     * Clears the completion signal so that the next fix can raise it again.
     */
    fun resetFixedState() {
        _isFixed.value = false
    }

    fun resetSavedUri() {
        _saveVideoUri.value = null
    }
}
