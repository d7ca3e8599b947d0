// Stand-in for the host IDE platform that loads the plug-in: the running application.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
