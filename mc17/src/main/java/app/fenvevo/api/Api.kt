/*
 * The bootstrap's api, for Minecraft 1.7: channels go untyped.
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
  /**
   * Elements are cast to a netty Channel where they are used, so any other element type fails with
   * ClassCastException. Null means no channels.
   */
  fun channels(): Collection<Any>?
  fun handlerName(): String
}
