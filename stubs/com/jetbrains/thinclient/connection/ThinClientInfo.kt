// Stand-in for the host IDE platform that loads the plug-in: the data of the current connection,
// which the host sets when it connects.
package com.jetbrains.thinclient.connection

class ConnectionData(val jitsiRoomUrl: String?)

object ThinClientInfo {
  lateinit var connectionData: ConnectionData
}
