/*
 * Looks up a text by key in the messages.CodeWithMeCommonBundle resource bundle.
 */
package com.intellij.cwm.plugin.common

import java.util.ResourceBundle

object CodeWithMeCommonBundle {
  fun message(key: String): String = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle").getString(key)
}
