/*
 * The api between the bootstrap plug-in and a Minecraft 1.7 runtime that it loads; channels are
 * handed on untyped.
 */
package app.fenvevo.api

import java.io.File

interface FenvevoRuntime {
  fun version(): String
  fun start(context: BootstrapContext, inherited: Handoff?)
  fun prepareHandoff(): Handoff
  fun stop()
}

interface BootstrapContext {
  fun log(message: String)
  fun dataDirectory(): File
  fun platform(): String
}

interface Handoff {
  fun channels(): Collection<Any>?
  fun handlerName(): String
}
