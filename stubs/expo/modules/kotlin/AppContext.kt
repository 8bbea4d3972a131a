// Stand-in for Expo's module runtime: the context that the host hands to each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What the host shares with its modules; [onEvent] receives every event a module sends. */
class AppContext(
    var reactContext: Context? = null,
    var currentActivity: Activity? = null,
    val onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> },
)
