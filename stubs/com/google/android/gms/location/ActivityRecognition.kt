// Stand-in for Google Play services' activity recognition (play-services-location). Its client
// only talks to the Google Play services app on a device, which can't be had here. Requests are
// kept here, and what the device's sensors detect is handed in with [ActivityRecognition.report]
// and delivered to every registered PendingIntent. The Tasks are the served play-services-tasks.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

object ActivityRecognition {
  internal val requests = CopyOnWriteArraySet<PendingIntent>()

  @JvmStatic
  fun getClient(context: Context) = ActivityRecognitionClient(context)

  /** The device's side: a detected activity goes to every registered request. */
  fun report(context: Context, result: ActivityRecognitionResult) {
    val extras = Intent().putExtra(ActivityRecognitionResult.EXTRA, result)
    requests.forEach { it.send(context, 0, extras) }
  }
}

class ActivityRecognitionClient internal constructor(private val context: Context) {
  /**
   * The interval is ignored here, and results arrive only when report is called; in Play services
   * it is a hint for how often detections are delivered.
   */
  fun requestActivityUpdates(detectionIntervalMillis: Long, callbackIntent: PendingIntent): Task<Void> {
    if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Activity recognition needs ${Manifest.permission.ACTIVITY_RECOGNITION}")
    }
    ActivityRecognition.requests += callbackIntent
    return Tasks.forResult(null)
  }

  fun removeActivityUpdates(callbackIntent: PendingIntent): Task<Void> {
    ActivityRecognition.requests -= callbackIntent
    return Tasks.forResult(null)
  }
}

class ActivityRecognitionResult(val probableActivities: List<DetectedActivity>, val time: Long) : Serializable {
  val mostProbableActivity: DetectedActivity get() = probableActivities.maxBy { it.confidence }

  companion object {
    internal const val EXTRA = "com.google.android.gms.location.ActivityRecognitionResult"

    @JvmStatic
    fun hasResult(intent: Intent?): Boolean = intent?.hasExtra(EXTRA) == true

    @JvmStatic
    @Suppress("DEPRECATION")
    fun extractResult(intent: Intent): ActivityRecognitionResult? =
      intent.getSerializableExtra(EXTRA) as? ActivityRecognitionResult
  }
}

class DetectedActivity(val type: Int, val confidence: Int) : Serializable {
  companion object {
    const val IN_VEHICLE = 0
    const val ON_BICYCLE = 1
    const val ON_FOOT = 2
    const val STILL = 3
    const val TILTING = 5
    const val WALKING = 7
    /**
     * Play services' DetectedActivity also defines UNKNOWN as 4; this stub does not.
     */
    const val RUNNING = 8
  }
}
