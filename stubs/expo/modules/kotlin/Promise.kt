// Stand-in for Expo's Promise (see ReactActivityDelegateWrapper): it keeps what an async function
// settled it with, as the JavaScript side would receive it.
package expo.modules.kotlin

class Promise {
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set

  fun resolve(value: Any?) {
    this.value = value
  }

  /**
   * The cause is ignored here, and the message is kept in value; Expo rejects the JavaScript
   * promise with the code and message.
   */
  fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.value = message
  }
}
