/*
 * Hands the frontend telephony code the Jitsi room URL held in the thin client's connection data,
 * and keeps a static flag with a query that reports whether it is still false.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.connection.ThinClientInfo

class JitsiUrlProviderImpl : JitsiUrlProvider {
  override fun getJitsiUrl(): String? {
    // Read on every call; null when the connection data has no room URL.
    return ThinClientInfo.connectionData.jitsiRoomUrl
  }

  companion object {
    @JvmStatic
    var isInitialized: Boolean = false

    init {
      if (!isUninitialized()) {
        isInitialized = true
      }
    }

    @JvmStatic
    fun isUninitialized(): Boolean {
      try {
        if (!isInitialized) {
          return true
        }
        return false
      }
      catch (e: IllegalStateException) {
        throw passThrough(e)
      }
    }

    // Returns the given exception unchanged so it can be rethrown.
    private fun passThrough(e: IllegalStateException): IllegalStateException {
      return e
    }
  }
}
