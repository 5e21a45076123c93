/*
 * Engine coordinates the runtime. start wires together the platform, the layer bridge, the HTTP
 * uploader, the control stream and, when a migration is needed, a pipeline injector that adopts
 * channels handed over from an earlier runtime. Requests from both the stream and the migration
 * handler pass through admission and then run on the io workers. prepareHandoff and stop close
 * these parts again.
 */
package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.Handoff
import app.fenvevo.api.FenvevoRuntime
import app.fenvevo.core.Summary
import app.fenvevo.inject.PipelineInjector
import app.fenvevo.protocol.MarkerSource
import app.fenvevo.runtime.layers.LayerBridge
import io.netty.channel.Channel
import java.util.Properties
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Platform-independent runtime coordinator.
 */
class Engine : FenvevoRuntime {
    private var platform: Platform? = null
    private var migration: RuntimeMigration? = null
    private var injector: PipelineInjector? = null
    private var control: ControlStream? = null
    private var layers: MarkerSource? = null
    /**
     * Daemon threads keep upload work from holding the JVM open at shutdown.
     */
    private val threads = ThreadFactory { Thread(it, "fenvevo-upload").apply { isDaemon = true } }
    private val io = UploadWorkers()
    /**
     * The executor has one thread and eight queue slots, and AbortPolicy makes execute throw
     * RejectedExecutionException instead of blocking once the queue is full.
     */
    private val chores = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, ArrayBlockingQueue(8), threads, ThreadPoolExecutor.AbortPolicy())
    private val admission = Admission()

    override fun version(): String {
        val build = Properties()
        // If the resource is absent, nothing is loaded and the result is "unversioned (release
        // 0)".
        javaClass.classLoader.getResourceAsStream("app/fenvevo/runtime/build.properties")?.use(build::load)
        return "${build.getProperty("name", "unversioned")} (release ${build.getProperty("version", "0")})"
    }

    override fun start(context: BootstrapContext, inherited: Handoff?) {
        val log: (String) -> Unit = { context.log(it) }
        val command = AuthCommand(log, chores)
        // compareAndSet makes sure the setup hint is logged at most once, however often the
        // callback fires.
        val setupPrinted = AtomicBoolean()
        UploadHttp.start(context.dataDirectory(), context.platform()) {
            if (command.needsSetup() && setupPrinted.compareAndSet(false, true)) {
                log("fenvevo: Run /fenvevo setup to finish setting up your map")
            }
        }
        val platform = Platform.of(context, log, chores)
        this.platform = platform
        // The parent loader is preferred, and the engine's own loader is used when the parent is
        // null.
        val loader = javaClass.classLoader.parent ?: javaClass.classLoader
        val markers = LayerBridge.install(loader, version(), context.dataDirectory(), log)
        layers = markers
        val errors = Summary(log)
        val uploadData = UploadData(platform, markers, VanishedPlayers(platform.players, LayerBridge.vanished(markers)))
        // A request is dropped unless admission accepts it. A non-empty backend fails the require
        // inside the try, so it is recorded in errors, not thrown. Failures are recorded only by
        // operation and exception class name.
        val dispatch: (UploadRequest) -> Unit = { request ->
            if (admission.accept(request)) io.execute(request) {
                try {
                    require(request.backend.isEmpty()) { "requests must target this install directly" }
                    UploadHttp.upload(request.nonce) { uploadData.write(request, it) }
                } catch (exception: Exception) {
                    errors.add("${request.operation} upload failed", exception.javaClass.simpleName)
                }
            }
        }
        // ControlStream gets a factory that opens the upload stream with dispatch and a stop
        // callback, and it starts at once.
        control = ControlStream({ UploadHttp.stream(dispatch) }, log, UploadHttp::stopStream).also { it.start() }
        if (UploadHttp.needsMigration()) {
            val migrating = RuntimeMigration(context.dataDirectory(), platform) {
                // injector is cleared here so a later stop does not close it a second time.
                platform.stopAccepting(); injector?.close(); injector = null
            }
            migration = migrating
            val handoffInjector = PipelineInjector(log) { channel ->
                MigrationStatusHandler(channel) { request ->
                    migrating.hint(request)
                    // hint sees every request, but only migration requests that pass admission get
                    // status work.
                    if (request.operation != "migration" || !admission.accept(request)) return@MigrationStatusHandler
                    // Status failures are dropped silently
                    io.execute(request) { try { migrating.status(request) } catch (exception: Exception) { } }
                }
            }
            injector = handoffInjector
            platform.attach(handoffInjector)
            inherited?.let { handoffInjector.adopt(it.channels(), it.handlerName()) }
        } else platform.attach(null)
        platform.install(command)
        // Without a migration injector, inherited channels are not adopted. The old handler is
        // removed on each channel's own event loop, and the get check skips pipelines that no
        // longer have it.
        if (injector == null) inherited?.let {
            it.channels()?.forEach { channel ->
                channel.eventLoop().execute {
                    if (channel.pipeline().get(it.handlerName()) != null) channel.pipeline().remove(it.handlerName())
                }
            }
        }
        log("fenvevo: authenticated SSE and HTTPS runtime active")
    }

    override fun prepareHandoff(): Handoff {
        migration?.close(); control?.close(); platform?.stopAccepting()
        // The handoff always carries no channels, and its handler name is the fixed "fenvevo".
        return object : Handoff {
            override fun channels(): Collection<Channel> = emptyList()
            override fun handlerName(): String = "fenvevo"
        }
    }

    override fun stop() {
        migration?.close()
        control?.close(); injector?.close(); injector = null; platform?.close(); LayerBridge.uninstall(layers)
        // shutdownNow interrupts the running chore and drops queued ones, and the wait for
        // termination is capped at five seconds.
        UploadHttp.close(); io.close(); chores.shutdownNow(); chores.awaitTermination(5, TimeUnit.SECONDS)
    }
}
