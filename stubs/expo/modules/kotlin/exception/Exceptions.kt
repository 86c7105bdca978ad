// Stand-in for Expo's exceptions (see ReactActivityDelegateWrapper): the one the app throws.
package expo.modules.kotlin.exception

class Exceptions {
  /**
   * Expo's ReactContextLost is a CodedException; this one is a plain Exception.
   */
  class ReactContextLost : Exception("The React context has been lost")
}
