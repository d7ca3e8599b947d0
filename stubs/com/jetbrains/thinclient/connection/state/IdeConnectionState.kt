// Stand-in for the host IDE platform that loads the plug-in: the connection's current state.
// There is no host to close here, so exiting the application writes the exit code to standard output.
package com.jetbrains.thinclient.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope

open class IdeConnectionState(cs: CoroutineScope) {
  var state: ConnectionStateKind? = null
    private set

  fun set(state: ConnectionStateKind) {
    this.state = state
  }

  protected fun Int.toConnectionCode(): ConnectionCode = ConnectionCode.entries.first { it.value == this }

  protected fun exitApplication(exitCode: Int) {
    println("exit $exitCode")
  }
}
