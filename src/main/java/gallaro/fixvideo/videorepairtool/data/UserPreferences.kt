/*
 * Keeps two values in a private SharedPreferences file: a rated flag that defaults to false and a
 * count of fixed videos that defaults to 0.
 */
package gallaro.fixvideo.videorepairtool.data

import android.content.Context

/**
 * What the app keeps about the user across starts: whether they rated the app and how many fixed
 * videos they played to the end. Values are read from memory; writes reach the disk in the
 * background.
 */
class UserPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)

    suspend fun getUserRated(): Boolean = preferences.getBoolean(KEY_USER_RATED, false)

    suspend fun setUserRated(rated: Boolean) = preferences.edit().putBoolean(KEY_USER_RATED, rated).apply()

    suspend fun getFixedNumber(): Int = preferences.getInt(KEY_FIXED_NUMBER, 0)

    /**
     * Reads the stored count and writes it back plus one, so the first call stores 1.
     */
    suspend fun incrementFixedNumber() =
        preferences.edit().putInt(KEY_FIXED_NUMBER, preferences.getInt(KEY_FIXED_NUMBER, 0) + 1).apply()

    private companion object {
        const val KEY_USER_RATED = "user_rated"
        const val KEY_FIXED_NUMBER = "fixed_number"
    }
}
