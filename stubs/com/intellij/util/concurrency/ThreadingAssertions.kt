// Stand-in for the host IDE platform that loads the plug-in: threading checks.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  fun assertEventDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
  }
}
