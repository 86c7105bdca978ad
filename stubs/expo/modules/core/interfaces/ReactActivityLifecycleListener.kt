// Stand-in for Expo's ReactActivityLifecycleListener (see ReactActivityDelegateWrapper).
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Expo's interface also has onResume, onPause, onDestroy and onBackPressed.
 */
interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onNewIntent(intent: Intent): Boolean = false
}
