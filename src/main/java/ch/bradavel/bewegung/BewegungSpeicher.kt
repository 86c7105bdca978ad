package ch.bradavel.bewegung

/**
 * Gemeinsamer Speicher für den Bewegungs-Sensor: letzte Bewegungsart,
 * ihre Sicherheit und der Zeitpunkt der Erkennung.
 */
object BewegungSpeicher {

  /** Letzte erkannte Bewegungsart. null = noch nichts gesetzt. */
  @Volatile
  var art: String? = null

  /** Zeitpunkt der letzten Erkennung. */
  @Volatile
  var zeit: Long = 0L

  /** Sicherheit der letzten Erkennung. */
  @Volatile
  var sicherheit: Int = 0
}
