// Stand-in for React Native's ReactActivityDelegate (see ReactActivity): starting the main
// component shows a plain view tagged with the component's name in place of the React root view.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

open class ReactActivityDelegate(protected val activity: Activity, val mainComponentName: String?) {

  open fun onCreate(savedInstanceState: Bundle?) {
    activity.setContentView(View(activity).apply { tag = mainComponentName })
  }

  open fun onNewIntent(intent: Intent): Boolean = false
}
