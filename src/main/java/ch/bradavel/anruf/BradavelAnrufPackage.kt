/*
 * Gives Expo one activity lifecycle listener, a new SperreHoerer for each call; the activity
 * context passed in is not used.
 */
package ch.bradavel.anruf

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Expo-Paket des Moduls: meldet [SperreHoerer] für den Lebenslauf der Haupt-Activity an.
 */
class BradavelAnrufPackage : Package {
  override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    listOf(SperreHoerer())
}
