/*
 * Passes the main activity's launch and new intents to BradavelAnrufModule.ueberSperre(activity,
 * true) when their "bradavel_annahme" extra is non-empty and matches Klingeln.annahmeZeichen;
 * onCreate must run first, since onNewIntent reaches the activity only through the weak reference
 * it stores.
 */
package ch.bradavel.anruf

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import java.lang.ref.WeakReference

/**
 * React-Lifecycle-Hörer. Er reicht Start-/Neu-Intents der Haupt-Activity an
 * BradavelAnrufModule.ueberSperre weiter – aber nur, wenn sie das aktuelle
 * Annahme-Zeichen tragen.
 */
class SperreHoerer : ReactActivityLifecycleListener {

  private var aktivitaet: WeakReference<Activity>? = null

  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    aktivitaet = WeakReference(activity)
    // Aktivitäts-Referenz im Modul halten.
    BradavelAnrufModule.hauptAktivitaet = WeakReference(activity)
    pruefen(activity, activity.intent)
  }

  override fun onNewIntent(intent: Intent): Boolean {
    // Does nothing when onCreate has not run or the activity has been garbage-collected.
    aktivitaet?.get()?.let { pruefen(it, intent) }
    return false
  }

  private fun pruefen(activity: Activity, intent: Intent?) {
    val zeichen = intent?.getStringExtra("bradavel_annahme")
    if (zeichen != null && zeichen.isNotEmpty() && zeichen == Klingeln.annahmeZeichen) {
      BradavelAnrufModule.ueberSperre(activity, true)
    }
  }
}
