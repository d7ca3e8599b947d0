package com.intellij.cwm.frontend.telephony

/**
 * The provider test reads the implementation through this type.
 */
interface JitsiUrlProvider {
  /**
   * Returns the URL of the call room of the current connection, or null when there is none.
   */
  fun getJitsiUrl(): String?
}
