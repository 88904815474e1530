package gallaro.fixvideo.videorepairtool.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What the app keeps about the user across starts: whether they rated the app and how many fixed
 * videos they played to the end.
 */
class UserPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)

    suspend fun getUserRated(): Boolean = withContext(Dispatchers.IO) {
        preferences.getBoolean(KEY_USER_RATED, false)
    }

    suspend fun setUserRated(rated: Boolean) = withContext(Dispatchers.IO) {
        preferences.edit().putBoolean(KEY_USER_RATED, rated).commit()
    }

    suspend fun getFixedNumber(): Int = withContext(Dispatchers.IO) {
        preferences.getInt(KEY_FIXED_NUMBER, 0)
    }

    suspend fun incrementFixedNumber() = withContext(Dispatchers.IO) {
        preferences.edit().putInt(KEY_FIXED_NUMBER, preferences.getInt(KEY_FIXED_NUMBER, 0) + 1).commit()
    }

    private companion object {
        const val KEY_USER_RATED = "user_rated"
        const val KEY_FIXED_NUMBER = "fixed_number"
    }
}
