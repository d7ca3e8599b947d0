/*
 * Checks that JitsiUrlProviderImpl, used through the JitsiUrlProvider interface, returns the room
 * URL held in ThinClientInfo.connectionData.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.connection.ConnectionData
import com.jetbrains.thinclient.connection.ThinClientInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JitsiUrlProviderImplTest {
  @Test
  fun givesTheRoomUrlOfTheConnection() {
    // connectionData is lateinit, so it must be set before getJitsiUrl reads it, or the read
    // throws.
    ThinClientInfo.connectionData = ConnectionData("https://call.example/room")
    val provider: JitsiUrlProvider = JitsiUrlProviderImpl()
    assertEquals("https://call.example/room", provider.getJitsiUrl())
  }
}
