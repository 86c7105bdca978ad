/*
 * Returns call-notification labels in German, French or Italian when the device's default locale
 * language is "de", "fr" or "it", and in English otherwise; the locale is read on each call, so a
 * language change applies to the next label requested.
 */
package ch.bradavel.anruf

import java.util.Locale

/**
 * Beschriftungen für die System-Klingel (welche Sprache gilt, entscheidet
 * das Gerät).
 */
object Texte {
  private fun sprache(): String = Locale.getDefault().language

  /**
   * Matches on the language code alone, so regional variants such as Swiss German or Swiss French
   * still get their base language.
   */
  private fun t(de: String, fr: String, it: String, en: String): String = when (sprache()) {
    "de" -> de
    "fr" -> fr
    "it" -> it
    else -> en
  }

  fun annehmen() = t("Annehmen", "Accepter", "Rispondi", "Accept")
  fun ablehnen() = t("Ablehnen", "Refuser", "Rifiuta", "Decline")
  fun auflegen() = t("Auflegen", "Raccrocher", "Riaggancia", "Hang up")

  fun sprachanruf() = t("BRADAVEL Sprachanruf", "Appel vocal BRADAVEL", "Chiamata vocale BRADAVEL", "BRADAVEL voice call")
  fun videoanruf() = t("BRADAVEL Videoanruf", "Appel vidéo BRADAVEL", "Videochiamata BRADAVEL", "BRADAVEL video call")
  fun gruppenanruf() = t("BRADAVEL Gruppenanruf", "Appel de groupe BRADAVEL", "Chiamata di gruppo BRADAVEL", "BRADAVEL group call")

  fun laeuft() = t("Anruf läuft", "Appel en cours", "Chiamata in corso", "Call in progress")

  fun kanalKlingeln() = t("Anrufe (Klingeln)", "Appels (sonnerie)", "Chiamate (squillo)", "Calls (ringing)")
  fun kanalLaeuft() = t("Laufender Anruf", "Appel en cours", "Chiamata in corso", "Ongoing call")
}
