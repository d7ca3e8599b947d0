/*
 * Tests CwmConnectionState.handleStateChange. A declined state must become a terminated state that
 * carries the matching exit code and message. A terminated state must print its dialog and exit
 * line, or throw, as each ConnectionCode expects. terminate captures standard output, where
 * Messages.showErrorDialog writes "title: message" and exitApplication writes "exit <code>". So
 * each expected string is those lines joined by newlines.
 */
package com.intellij.cwm.connection.frontend.split

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.exception.UnableToConnectException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class CwmConnectionStateTest {
  // Hands a terminated state to a new connection from the test's own thread and returns what the dialogs and the exit wrote.
  private fun terminate(code: ConnectionCode, message: String?): String {
    val original = System.out
    val output = ByteArrayOutputStream()
    // The buffer uses autoflush, and the finally block restores the real stream even when
    // handleStateChange throws. This keeps later tests and assertThrows printing to the console.
    System.setOut(PrintStream(output, true))
    try {
      runBlocking { CwmConnectionState(this).handleStateChange(ConnectionStateKind.Terminated(code.value, message)) }
    }
    finally {
      System.setOut(original)
    }
    // trim drops the newline after the last println, so a code that prints nothing compares equal
    // to "".
    return output.toString().trim()
  }

  @Test
  fun declinedConnectionBecomesTerminatedWithItsCode() = runBlocking {
    // Each decline reason is paired with its expected exit code. Every pair gets a fresh
    // connection, so the state left by one reason cannot affect the next.
    mapOf(
      ConnectionDeclineReason.UserDeclined to ConnectionCode.CONNECTION_DECLINED,
      ConnectionDeclineReason.GuestLimitReached to ConnectionCode.GUEST_LIMIT_REACHED,
      ConnectionDeclineReason.OtherControllerLaunched to ConnectionCode.OTHER_CONTROLLER_LAUNCHED,
      ConnectionDeclineReason.HostExit to ConnectionCode.HOST_EXIT,
    ).forEach { (reason, code) ->
      val connection = CwmConnectionState(this)
      connection.handleStateChange(ConnectionStateKind.Declined(reason))
      // The expected text is Declined's userVisibleMessage, e.g. "The host declined the
      // connection: HostExit." for HostExit.
      val message = UnableToConnectException.Declined(reason).userVisibleMessage
      // Only the final state is checked. Terminated is a data class, so equality compares both
      // fields, e.g. Terminated(12, that text) for HostExit.
      assertEquals(ConnectionStateKind.Terminated(code.value, message), connection.state)
    }
  }

  @Test
  fun hostSessionEndedShowsItsMessageThenExits() {
    val title = CodeWithMeCommonBundle.message("session.ended.by.host.title")
    // The passed message replaces the bundle text, and the exit line follows, e.g. "<title>: The
    // host left.\nexit 11".
    assertEquals("$title: The host left.\nexit ${ConnectionCode.HOST_SESSION_ENDED.value}",
                 terminate(ConnectionCode.HOST_SESSION_ENDED, "The host left."))
  }

  @Test
  fun otherCodesShowTheirDialogOrExitAsTheCodeSays() {
    // OK prints nothing and does not exit. USER_CANCELED only exits with 2 and shows no dialog.
    assertEquals("", terminate(ConnectionCode.OK, null))
    assertEquals("exit ${ConnectionCode.USER_CANCELED.value}", terminate(ConnectionCode.USER_CANCELED, null))
    // This code shows its dialog from PlatformFrontendSplitBundle and prints no exit line.
    assertEquals(PlatformFrontendSplitBundle.message("error.two.clients.different.ui.title") + ": " +
                 PlatformFrontendSplitBundle.message("error.two.clients.different.ui.message"),
                 terminate(ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI, null))
    // With no message, UNEXPECTED_ERROR falls back to error.connection.unexpected under the
    // connection.error title, then exits with 13.
    assertEquals(CodeWithMeCommonBundle.message("connection.error.title") + ": " +
                 CodeWithMeCommonBundle.message("error.connection.unexpected") + "\nexit ${ConnectionCode.UNEXPECTED_ERROR.value}",
                 terminate(ConnectionCode.UNEXPECTED_ERROR, null))
  }

  @Test
  fun missingMessageAndUnhandledCodeThrow() {
    // SESSION_NOT_FOUND requires a message, so a null one must raise IllegalArgumentException.
    assertThrows<IllegalArgumentException> { terminate(ConnectionCode.SESSION_NOT_FOUND, null) }
    // The test expects OTHER_CONTROLLER_LAUNCHED to be rejected with an IllegalStateException
    // whose message contains the code's name.
    val error = assertThrows<IllegalStateException> { terminate(ConnectionCode.OTHER_CONTROLLER_LAUNCHED, null) }
    assertTrue(error.message!!.contains(ConnectionCode.OTHER_CONTROLLER_LAUNCHED.name))
  }
}
