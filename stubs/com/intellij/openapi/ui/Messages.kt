// Stand-in for the host IDE platform that loads the plug-in: there is no host UI here, so a dialog is
// written to standard output and returns as when the user closes it.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) {
    println("$title: $message")
  }
}
