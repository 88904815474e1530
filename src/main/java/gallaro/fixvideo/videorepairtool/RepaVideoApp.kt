/*
 * Builds the app's root composable: a Scaffold whose top bar shows the title of the screen at the
 * top of the navigation back stack, wrapped around a NavHost that maps each AppScreen name to a
 * screen. One HomeViewModel is handed to all three screens, so state set on one screen, such as
 * the chosen corrupted video, is there for the next. Control starts at the video list, which
 * stores the selection and navigates to Repair. Repair and VideoPreview also receive the
 * NavController.
 */
package gallaro.fixvideo.videorepairtool

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import gallaro.fixvideo.videorepairtool.ui.RepairScreen
import gallaro.fixvideo.videorepairtool.ui.VideoListScreen
import gallaro.fixvideo.videorepairtool.ui.VideoPreviewScreen
import gallaro.fixvideo.videorepairtool.viewmodel.HomeViewModel

/**
 * The app's root: one HomeViewModel for every screen, the title bar of the current screen and the
 * navigation between the screens, which are named after AppScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RepaVideoApp(viewModel: HomeViewModel = viewModel()) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Routes are the AppScreen names, so valueOf maps the current destination back to its enum.
    // Before the back stack has an entry, the route is null and VideoList, the start destination,
    // is assumed.
    val currentScreen = AppScreen.valueOf(backStackEntry?.destination?.route ?: AppScreen.VideoList.name)
    Scaffold(topBar = {
        if (currentScreen.title != -1) {
            TopAppBar(title = { Text(stringResource(currentScreen.title)) })
        }
    }) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = AppScreen.VideoList.name,
            modifier = Modifier.padding(innerPadding)
        ) {
            composable(AppScreen.VideoList.name) {
                VideoListScreen(viewModel, onSelected = { video ->
                    viewModel.corruptedVideo = video
                    navController.navigate(AppScreen.Repair.name)
                })
            }
            composable(AppScreen.Repair.name) { RepairScreen(navController, viewModel) }
            composable(AppScreen.VideoPreview.name) { VideoPreviewScreen(navController, viewModel) }
        }
    }
}
