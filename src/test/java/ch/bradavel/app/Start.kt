/*
 * Starts MainActivity from the launcher intent and prints its class, theme name, root view tag and
 * Expo module names. It asserts nothing, so it fails only if one of these steps throws.
 */
package ch.bradavel.app

import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (`mvn -B -q test -Dtest=Start`): Android's part, opening the
 * app from its launcher intent as the manifest resolves it, then printing what came up.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun starten() {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val thema = activity.resources.getResourceEntryName(shadowOf(activity).callGetThemeResId())
    // ReactActivityDelegate's onCreate puts a view tagged with the main component name here, so
    // the tag printed is that name.
    val wurzel = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    println("Started ${intent.component?.className} with theme $thema, main component \"${wurzel.tag}\", " +
      "Expo modules ${AppContext.current?.modules?.keys}")
  }
}
