package ch.bradavel.bewegung

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.ActivityRecognition
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo-Modul für die Erkennung der Art der Aktivität über die Standort-Dienste
 * von Google Play. Es meldet der App die zuletzt erkannte Aktivität und wie
 * sicher sie erkannt wurde.
 */
class BradavelBewegungModule : Module() {

  // Der Auftrag, den wir bei Google Play einreichen. Beim Abmelden wird
  // derselbe Auftrag wieder verwendet.
  private var absicht: PendingIntent? = null

  /** Liefert unseren Auftrag und legt ihn beim ersten Aufruf an. */
  private fun pendingIntent(c: Context): PendingIntent {
    // Reusing the same object keeps "stoppen" able to remove exactly the registration that
    // "starten" made.
    absicht?.let { return it }
    var flags = PendingIntent.FLAG_UPDATE_CURRENT
    // Bei Android 12 (Stufe 31) und neuer muss angegeben werden, ob der
    // Auftrag veraenderlich ist.
    if (Build.VERSION.SDK_INT >= 31) {
      // Google Play adds the detected activity to this intent as extras, which an immutable intent
      // could not carry.
      flags = flags or PendingIntent.FLAG_MUTABLE
    }
    absicht = PendingIntent.getBroadcast(c, 4711, Intent(c, BewegungEmpfaenger::class.java), flags)
    return absicht!!
  }

  private val ctx: Context
    get() = appContext.reactContext ?: throw IllegalStateException("kein Context")

  override fun definition() = ModuleDefinition {
    Name("BradavelBewegung")

    // Meldet die Aktivitaetserkennung von Google Play an. intervallMs ist der
    // Abstand, in dem die Aktivitaet nachgefragt wird, in Millisekunden.
    AsyncFunction("starten") { intervallMs: Double, promise: Promise ->
      try {
        // Without a React context this throws IllegalStateException, which becomes a
        // BEWEGUNG_START rejection.
        val c = ctx
        // toLong drops the fraction, so 1500.9 ms becomes 1500 ms.
        ActivityRecognition.getClient(c)
          .requestActivityUpdates(intervallMs.toLong(), pendingIntent(c))
          .addOnSuccessListener { promise.resolve(true) }
          .addOnFailureListener { e ->
            promise.reject("BEWEGUNG_START", e.message ?: "Activity Recognition", e)
          }
      } catch (e: SecurityException) {
        // Die Erlaubnis für körperliche Aktivität fehlt oder wurde widerrufen.
        promise.reject("BEWEGUNG_ERLAUBNIS", "Erlaubnis «Körperliche Aktivität» fehlt", e)
      } catch (e: Exception) {
        promise.reject("BEWEGUNG_START", e.message ?: "Activity Recognition", e)
      }
    }

    AsyncFunction("stoppen") { promise: Promise ->
      val a = absicht
      if (a == null) {
        // With nothing registered, stopping counts as success.
        promise.resolve(true)
        return@AsyncFunction
      }
      try {
        ActivityRecognition.getClient(ctx)
          .removeActivityUpdates(a)
          .addOnCompleteListener {
            // This runs on success and on failure, so the next start always builds a new intent.
            absicht = null
            promise.resolve(true)
          }
      } catch (e: Exception) {
        // A thrown error still clears the intent, and resolves false rather than rejecting.
        absicht = null
        promise.resolve(false)
      }
    }

    // Gibt die zuletzt erkannte Aktivität aus dem BewegungSpeicher zurück:
    // { art, sicherheit, zeit }
    Function("letzte") {
      mapOf(
        "art" to BewegungSpeicher.art,
        "sicherheit" to BewegungSpeicher.sicherheit,
        "zeit" to BewegungSpeicher.zeit
      )
    }
  }
}
