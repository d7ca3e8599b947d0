/*
 * Shows the error dialogs that end a guest's connection. Each public function passes a bundle key
 * prefix, and for some a message, to showDialog. showDialog builds the title and text from
 * CodeWithMeCommonBundle, shows the dialog, then runs onClose if one is given.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)?) = showDialog("guest.limit.reached", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)?) = showDialog("no.retries.left", null, onClose)

  /**
   * The message here is non-null, so showDialog never reads the "session.not.found.text" entry.
   */
  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)?) = showDialog("session.not.found", message, onClose)

  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)?) = showDialog("connection.declined", message, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)?) = showDialog("free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)?) = showDialog("kicked.by.host", null, onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)?) = showDialog("session.ended.by.host", message, onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)?) = showDialog("host.exiting", message, onClose)

  /**
   * The message here is non-null, so showDialog never reads the "connection.error.text" entry.
   */
  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)?) = showDialog("connection.error", message, onClose)

  // Shows the error dialog titled by "<key>.title"; a message that is passed stands for the bundle's "<key>.text".
  private fun showDialog(key: String, message: String?, onClose: (() -> Unit)?) {
    // The title is always looked up. If a key has no ".title" entry, ResourceBundle throws
    // MissingResourceException before anything is shown.
    Messages.showErrorDialog(message ?: CodeWithMeCommonBundle.message("$key.text"), CodeWithMeCommonBundle.message("$key.title"))
    // onClose runs only after showErrorDialog returns, so a caller can chain its next step after
    // the dialog. A null callback is skipped.
    onClose?.invoke()
  }
}
