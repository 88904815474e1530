package gallaro.fixvideo.videorepairtool.ui

import gallaro.fixvideo.videorepairtool.data.UserPreferences

/**
 * Marks the user as having rated the app.
 */
internal suspend fun markRatedByUser(userPreferences: UserPreferences) {
    // Once true, the rating listener stops showing the fix-feedback prompt.
    userPreferences.setUserRated(true)
}
