// Stand-in for the host IDE platform that loads the plug-in: the application, its UI dispatcher and modality.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application

// The AWT event dispatch thread.
val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing

object ModalityState {
  fun any(): ModalityState = this
}

// There are no modal dialogs here, so the modality adds nothing to the context.
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
