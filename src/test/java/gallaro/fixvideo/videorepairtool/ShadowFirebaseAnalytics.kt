/*
 * A Robolectric shadow for FirebaseAnalytics: logEvent appends each event name and its parameter
 * bundle to a list instead of sending them.
 */
package gallaro.fixvideo.videorepairtool

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records the events the app logs (robolectric.properties installs it for every test). */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to params
    }

    companion object {
        /**
         * This one list is shared by every shadow instance and keeps events in the order they were
         * logged, null bundles included.
         */
        val events = mutableListOf<Pair<String, Bundle?>>()
    }
}
