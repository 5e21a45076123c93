/*
 * Runtime lifecycle that wires up platform hooks, layer markers, a streamed control channel and,
 * when needed, a migration pipeline handler. Requests from the control stream and from migration
 * status traffic go through the same admission gate before running on the upload workers. start
 * must run first. prepareHandoff stops intake ahead of a successor, and stop releases everything
 * including the thread pools.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.Handoff
import app.fenvevo.api.FenvevoRuntime
import app.fenvevo.core.Summary
import app.fenvevo.mc17.inject.PipelineInjector
import app.fenvevo.mc17.protocol.MarkerSource
import app.fenvevo.mc17.runtime.layers.LayerBridge
import net.minecraft.util.io.netty.channel.Channel
import java.util.Properties
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class Engine : FenvevoRuntime {
  private var platform: Platform? = null
  private var migration: RuntimeMigration? = null
  private var injector: PipelineInjector? = null
  private var control: ControlStream? = null
  private var layers: MarkerSource? = null
  private val threads = ThreadFactory { Thread(it, "fenvevo-upload").apply { isDaemon = true } }
  private val io = UploadWorkers()
  /**
   * Single worker with a queue of eight. A further task while the queue is full is rejected
   * through AbortPolicy rather than run on the caller.
   */
  private val chores = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, ArrayBlockingQueue(8), threads, ThreadPoolExecutor.AbortPolicy())
  private val admission = Admission()

  override fun version(): String {
    // If the resource is missing, the properties stay empty and the result is "unversioned
    // (release 0)".
    val properties = Properties().apply { Engine::class.java.classLoader.getResourceAsStream("app/fenvevo/mc17/runtime/build.properties")?.use { load(it) } }
    return "${properties.getProperty("name", "unversioned")} (release ${properties.getProperty("version", "0")})"
  }

  override fun start(context: BootstrapContext, inherited: Handoff?) {
    val log: (String) -> Unit = { message -> context.log(message) }
    val auth = AuthCommand(log, chores)
    val setupReminderPrinted = AtomicBoolean()
    // The compareAndSet makes the setup reminder print at most once per start, no matter how often
    // the callback fires.
    UploadHttp.start(context.dataDirectory(), context.platform()) {
      if (auth.needsSetup() && setupReminderPrinted.compareAndSet(false, true)) {
        log("fenvevo: Run /fenvevo setup to finish setting up your map")
      }
    }
    val current = Platform.of(context, log, chores)
    platform = current
    // The parent class loader is used when there is one; otherwise the runtime's own loader is
    // used.
    val markers = LayerBridge.install(javaClass.classLoader.parent ?: javaClass.classLoader, version(), context.dataDirectory(), log)
    layers = markers
    val failures = Summary(log)
    val uploads = UploadData(current, markers, VanishedPlayers(current.players, LayerBridge.vanished(markers)))
    // Admitted requests run off the calling thread. A failure is recorded only by operation and
    // exception class name, so one bad upload does not stop the stream.
    val accept = { request: UploadRequest ->
      if (admission.accept(request)) {
        io.execute(request) {
          try {
            require(request.backend.isEmpty()) { "requests must target this install directly" }
            UploadHttp.upload(request.nonce) { uploads.write(request, it) }
          } catch (error: Exception) {
            failures.add("${request.operation} upload failed", error.javaClass.simpleName)
          }
        }
      }
    }
    control = ControlStream({ UploadHttp.stream(accept) }, log, { UploadHttp.stopStream() }).also(ControlStream::start)
    if (UploadHttp.needsMigration()) {
      // The callback stops the platform from accepting and closes the injector, clearing it so
      // stop does not close it again.
      val runtimeMigration = RuntimeMigration(context.dataDirectory(), current) { current.stopAccepting(); injector?.close(); injector = null }
      migration = runtimeMigration
      // Every request is passed to hint, but only admitted migration requests run status, and any
      // exception from status is discarded.
      val handoffInjector = PipelineInjector(log) { channel -> MigrationStatusHandler(channel) { request -> runtimeMigration.hint(request); if (request.operation == "migration" && admission.accept(request)) io.execute(request) { try { runtimeMigration.status(request) } catch (ignored: Exception) {} } } }
      injector = handoffInjector
      current.attach(handoffInjector)
      // Inherited channels are adopted under the previous handler name, so traffic already in
      // flight reaches the new handler.
      inherited?.let { handoffInjector.adopt(it.channels(), it.handlerName()) }
    } else {
      current.attach(null)
    }
    current.install(auth)
    // Without a migration injector, drop the handler left behind by the previous runtime.
    if (injector == null && inherited != null) {
      inherited.channels()?.forEach { element ->
        val channel = element as Channel
        // The removal runs on the channel's own event loop and is skipped when the handler is
        // already gone.
        channel.eventLoop().execute { if (channel.pipeline().get(inherited.handlerName()) != null) channel.pipeline().remove(inherited.handlerName()) }
      }
    }
    log("fenvevo: authenticated SSE and HTTPS runtime active")
  }

  /**
   * Only intake is stopped here; the injector, layers and worker pools stay alive until stop. The
   * handoff passes on no channels under the name "fenvevo".
   */
  override fun prepareHandoff(): Handoff {
    migration?.close()
    control?.close()
    platform?.stopAccepting()
    return object : Handoff {
      override fun channels(): Collection<Any> = emptyList()
      override fun handlerName(): String = "fenvevo"
    }
  }

  override fun stop() {
    migration?.close()
    control?.close()
    injector?.close(); injector = null
    platform?.close()
    LayerBridge.uninstall(layers); UploadHttp.close()
    // Workers are shut down last, after all sources of new work are closed, with up to five
    // seconds for the chore thread to finish.
    io.close(); chores.shutdownNow(); chores.awaitTermination(5, TimeUnit.SECONDS)
  }
}
