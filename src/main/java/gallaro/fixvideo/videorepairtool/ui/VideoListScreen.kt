/*
 * Shows a Compose screen listing corrupted videos from HomeViewModel once video read permission is
 * held, and a permission request screen otherwise. Permission is held as local state, seeded by
 * checkVideoPermission and updated by the permission launcher result or by a recheck after
 * returning from settings; each of these paths that finds permission granted calls
 * loadCorruptedVideos. While the view model reports loading, a spinner replaces the list. A
 * floating button opens the system document picker, and a picked URI is turned into a Video by
 * getVideoInfo and passed to onSelected. Firebase Analytics records permission outcomes, picker
 * opens and picks.
 */
package gallaro.fixvideo.videorepairtool.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import gallaro.fixvideo.videorepairtool.FB_EVENT_GOT_CORRUPTED_VIDEO_FROM_DOCUMENT_TREE
import gallaro.fixvideo.videorepairtool.FB_EVENT_GRANT_PERMISSION
import gallaro.fixvideo.videorepairtool.FB_EVENT_OPEN_DOCUMENT_TREE_FOR_CORRUPTED
import gallaro.fixvideo.videorepairtool.FB_PARAM_GRANT_PERMISSION
import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.getVideoInfo
import gallaro.fixvideo.videorepairtool.getVideoPermission
import gallaro.fixvideo.videorepairtool.model.Video
import gallaro.fixvideo.videorepairtool.ui.theme.fab_background
import gallaro.fixvideo.videorepairtool.viewmodel.HomeViewModel
import timber.log.Timber

/**
 * Composable entry point; onSelected receives both list taps, through each VideoItem, and videos
 * picked manually through the document picker.
 */
@Composable
fun VideoListScreen(
    viewModel: HomeViewModel,
    onSelected: (Video) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Until the LiveData values emit, these defaults mean the not-loading branch renders with an
    // empty list, so the no-videos text shows.
    val corruptedVideos by viewModel.corruptedVideos.observeAsState(emptyList())
    val isLoading by viewModel.isLoading.observeAsState(false)

    // Trạng thái quyền
    var hasPermission by remember { mutableStateOf(checkVideoPermission(context)) }

    // Launcher cho ActivityResult nếu cần pick video
    val selectCorruptedVideo = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            Timber.d("Uri :$uri, name: ${viewModel.corruptedVideo?.name}")
            // getVideoInfo can return null, in which case nothing is selected, yet the analytics
            // event below is still logged for the pick.
            val video = getVideoInfo(context, uri)
            if (video != null) onSelected(video)
            FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_GOT_CORRUPTED_VIDEO_FROM_DOCUMENT_TREE, null)
        }
    }

    // Runs on every recomposition of this composable, not only when the screen first opens.
    Log.i("Test", "open HomeScreen")

    // Launcher cho permission
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasPermission = isGranted
        // A denial only sets hasPermission to false, so the permission request screen stays
        // visible and no scan starts.
        if(isGranted) {
            viewModel.loadCorruptedVideos(context)
        }
        // logging
        val bundle = Bundle().apply {
            putBoolean(FB_PARAM_GRANT_PERMISSION, isGranted)
        }
        FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_GRANT_PERMISSION,bundle)
    }

    // Load video khi có quyền
    LaunchedEffect(true) {
        // The constant key makes this effect run once when the screen enters composition, so a
        // permission granted later depends on the launcher and settings callbacks to start
        // loading.
        if (hasPermission) {
            viewModel.loadCorruptedVideos(context)
        }
    }

    if (hasPermission) {
        // Nếu có quyền → hiển thị danh sách video hoặc loading
        if (isLoading) {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Text(text = stringResource(R.string.scanning_please_wait),
                    modifier = Modifier.padding(top = 8.dp))
            }
        } else {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The list and the empty text are drawn first in the Box, and the button declared
                // after them overlays both at the bottom end corner.
                if (corruptedVideos.isNotEmpty() ) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(corruptedVideos) { video ->
                            VideoItem(video, onSelected)
                        }
                    }
                } else {
                    // Show No Corrupted Videos Found
                    Text(
                        text = stringResource(R.string.no_corrupted_videos),
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                ExtendedFloatingActionButton(
                    onClick = {
                        selectCorruptedVideo.launch(arrayOf("video/*"))
                        FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_OPEN_DOCUMENT_TREE_FOR_CORRUPTED, null)
                    },
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(16.dp),
                    containerColor = fab_background,
                    contentColor = Color.White
                ) {
                    Text(stringResource(R.string.select_video_manually))
                }
            }
        }
    } else {
        // Nếu chưa có quyền → hiển thị giao diện yêu cầu quyền
        PermissionRequestScreen(
            onRequestPermission = { requestPermissionLauncher.launch(getVideoPermission()) },
            onOpenSettingResult = {
                // Kiểm tra lại quyền
                hasPermission = checkVideoPermission(context)
                if (hasPermission) {
                    // Returning from settings bypasses the permission launcher, so permission is
                    // read again here and the scan starts only if it is now granted.
                    viewModel.loadCorruptedVideos(context)
                }
            },
            modifier = modifier
        )
    }
}

/**
 * Checks the permission that fits the platform level: READ_MEDIA_VIDEO on API 33 (TIRAMISU) and
 * above, READ_EXTERNAL_STORAGE below it; only PERMISSION_GRANTED returns true.
 */
private fun checkVideoPermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_MEDIA_VIDEO
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
}
