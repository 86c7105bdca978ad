// Stand-in for React Native's DefaultNewArchitectureEntryPoint (see ReactActivity): no renderer
// is loaded here, so Fabric stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
