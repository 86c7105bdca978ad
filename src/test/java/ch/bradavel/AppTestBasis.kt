/*
 * Base for the Robolectric tests. It opens MainActivity from the launcher intent, reaches the
 * notification manager and its shadow, and calls Expo module functions and reads the events they
 * send through AppContext.current. AppContext.current exists only after oeffnen, so js, anruf and
 * ereignisse must come after it. After each test, schliessen destroys the context so that no
 * module state carries over.
 */
package ch.bradavel

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import ch.bradavel.app.MainActivity
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the app as Android does and speaks to its Expo modules as the app's JavaScript does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBasis {
  val app = RuntimeEnvironment.getApplication()!!
  val nm get() = app.getSystemService(NotificationManager::class.java)!!
  val benachrichtigungen get() = shadowOf(nm)

  fun oeffnen(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  fun js(modul: String, funktion: String, vararg argumente: Any?) =
    AppContext.current!!.call(modul, funktion, *argumente)

  fun anruf(funktion: String, vararg argumente: Any?) = js("BradavelAnruf", funktion, *argumente)

  /**
   * Returns the payloads of every event sent under this name, in the order in which they were
   * sent.
   */
  fun ereignisse(name: String) = AppContext.current!!.events.filter { it.first == name }.map { it.second }

  fun leerlauf() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main looper until [bedingung] holds, for work that ends on another thread; 10 s at most. */
  fun warten(bedingung: () -> Boolean): Boolean {
    // Each round idles the main looper so that posted callbacks run. The last check after the loop
    // reports whether the condition finally holds.
    val bis = System.currentTimeMillis() + 10_000
    while (!bedingung() && System.currentTimeMillis() < bis) {
      leerlauf()
      Thread.sleep(20)
    }
    return bedingung()
  }

  @After
  fun schliessen() {
    AppContext.current?.destroy()
  }
}
