// Stand-in for React Native's ReactActivity. React Native is the host of this app and needs a
// JavaScript engine and native libraries that can't load on the JVM; this keeps only what the
// app's MainActivity uses: the delegate, new intents, and back presses that no JavaScript handles.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Here super always runs first. React Native calls the delegate first, and calls super only
    // when the delegate returns false.
    super.onNewIntent(intent);
    delegate.onNewIntent(intent);
  }

  /** No JavaScript handles the back press here, so it goes straight to the default. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
