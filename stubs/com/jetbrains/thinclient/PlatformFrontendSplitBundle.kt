// Stand-in for the host IDE platform that loads the plug-in: its message bundle, kept in stubs/messages.
package com.jetbrains.thinclient

import java.util.ResourceBundle

object PlatformFrontendSplitBundle {
  fun message(key: String): String = ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle").getString(key)
}
