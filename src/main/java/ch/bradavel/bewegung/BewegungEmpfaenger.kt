/*
 * Turns each activity-recognition broadcast into three values in BewegungSpeicher: a label for the
 * most probable activity, its confidence from 0 to 100, and the time of the result. Intents
 * without a result leave the stored values as they were.
 */
package ch.bradavel.bewegung

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Empfängt die erkannten Aktivitäten von Google Play und legt die
 * wahrscheinlichste im [BewegungSpeicher] ab.
 */
class BewegungEmpfaenger : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (!ActivityRecognitionResult.hasResult(intent)) return
    val ergebnis = ActivityRecognitionResult.extractResult(intent) ?: return
    val aktivitaet = ergebnis.mostProbableActivity
    BewegungSpeicher.art = art(aktivitaet.type)
    BewegungSpeicher.sicherheit = aktivitaet.confidence
    BewegungSpeicher.zeit = ergebnis.time
  }

  /**
   * Any type not listed here, such as UNKNOWN, becomes unbekannt.
   */
  private fun art(typ: Int): String = when (typ) {
    DetectedActivity.IN_VEHICLE -> "fahrzeug"
    DetectedActivity.ON_BICYCLE -> "fahrrad"
    DetectedActivity.ON_FOOT -> "zufuss"
    DetectedActivity.WALKING -> "gehen"
    DetectedActivity.RUNNING -> "laufen"
    DetectedActivity.STILL -> "still"
    DetectedActivity.TILTING -> "gekippt"
    else -> "unbekannt"
  }
}
