// Stand-in for the host IDE platform that loads the plug-in: why the host declined a connection.
package com.intellij.platform.split.connection

enum class ConnectionDeclineReason {
  UserDeclined,
  GuestLimitReached,
  OtherControllerLaunched,
  HostExit,
}
