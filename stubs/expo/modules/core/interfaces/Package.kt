// Stand-in for Expo's Package interface (see ReactActivityDelegateWrapper): the one hook the app uses.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    emptyList()
}
