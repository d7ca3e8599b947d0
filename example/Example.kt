// Does the host's part for the plug-in: creates its classes, feeds them states and asks for the call room URL.
package example

import com.intellij.cwm.connection.frontend.split.CwmConnectionState
import com.intellij.cwm.connection.frontend.split.telephony.JitsiUrlProviderImpl
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionData
import com.jetbrains.thinclient.connection.ThinClientInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * The first argument picks the state to report; a missing second argument or an unknown decline
 * reason name throws instead of printing usage.
 */
fun main(args: Array<String>) = runBlocking {
  when (args.firstOrNull()) {
    "declined" -> reportStates(ConnectionStateKind.Declined(ConnectionDeclineReason.valueOf(args[1])))
    "terminated" -> reportStates(ConnectionStateKind.Terminated(args[1].toInt(), args.getOrNull(2)))
    "jitsi" -> {
      // ThinClientInfo.connectionData is lateinit, so it is set before the provider is created and
      // asked for the URL.
      ThinClientInfo.connectionData = ConnectionData(args.getOrNull(1))
      println(JitsiUrlProviderImpl().getJitsiUrl())
    }
    else -> println("usage: declined <reason> | terminated <exit code> [message] | jitsi [url]")
  }
}

// Passes the state to the connection, then each state that the handling sets, as the host reports it.
private suspend fun CoroutineScope.reportStates(first: ConnectionStateKind) {
  val connection = CwmConnectionState(this)
  var next: ConnectionStateKind? = first
  while (next != null) {
    connection.handleStateChange(next)
    // Identity check: handling that sets no new state object ends the loop, so one that keeps
    // re-setting the same object does not loop forever.
    next = connection.state.takeIf { it !== next }
  }
}
