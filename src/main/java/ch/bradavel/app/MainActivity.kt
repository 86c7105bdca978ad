package ch.bradavel.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Theme vor super.onCreate setzen
    setTheme(R.style.AppTheme)
    // Passing null means no saved view or fragment state is restored when the activity is
    // recreated.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * with the fabricEnabled flag.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ) {})

  override fun invokeDefaultOnBackPressed() {
    // Bis Android 11 die Aufgabe in den Hintergrund schieben statt die
    // Activity zu beenden
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With false, the task only moves if this activity is its root. Otherwise the call returns
      // false.
      if (!moveTaskToBack(false)) {
        // Nur bei Fehler auf das Standardverhalten zurückfallen
        super.invokeDefaultOnBackPressed()
      }
      // Skips the default handling, so the activity is not finished.
      return
    }

    // Ab Android 12 Standardverhalten
    super.invokeDefaultOnBackPressed()
  }
}
