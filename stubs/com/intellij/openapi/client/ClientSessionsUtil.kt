// Stand-in for the host IDE platform that loads the plug-in: the local client's session.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application
import java.util.UUID

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
  private val localSession = ClientSession(ClientId(UUID.randomUUID().toString()))

  /**
   * Ignores the application; always one fixed session.
   */
  fun getCurrentSession(application: Application): ClientSession = localSession
}
