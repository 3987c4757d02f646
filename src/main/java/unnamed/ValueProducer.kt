package unnamed

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import java.io.File
import java.util.Objects
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

/**
 * Dispatches on mode, and arg must have the type that mode casts it to. A mismatch throws
 * ClassCastException; any mode above 28 treats arg as a SizedBrushNode.
 */
class ValueProducer(val arg: Any?, val mode: Byte) : () -> Any? {

  /**
   * Always uses mode 2. The Long parameter is not stored.
   */
  constructor(source: BrushSource, ignored: Long) : this(source, 2)

  override fun invoke(): Any? {
    val n = arg
    return when (mode.toInt()) {
      0 -> {
        RoomTransactionRunner.runTask(n as TransactionTask)
        Unit
      }
      1 -> (n as LazyValueHolder).computeValue()
      2 -> ((n as BrushSource) as ValueBrush).brushValue
      3 -> {
        (n as DeferredInitializer).pending.value
        Unit
      }
      4 -> n as StoredValue
      5 -> OffsetItem(n as ItemSource, 0f)
      6 -> (n as DeferredProvider).obtain()
      // Returns the element at index 2. A list with fewer than three elements throws
      // IndexOutOfBoundsException.
      7 -> (n as List<*>).get(2) as Int
      8 -> (n as ClosableResource).close()
      9 -> {
        androidx.compose.material3.v.a
        (n as (Boolean) -> Unit)(false)
        Unit
      }
      10 -> {
        val file = n as File
        // Removes this file's absolute path from activePaths while holding pathsLock.
        synchronized(ActiveFileRegistry.pathsLock) { ActiveFileRegistry.activePaths.remove(file.absolutePath) }
        Unit
      }
      11 -> {
        val config = n as OpenHelperConfig
        val name = config.name
        // Only a named database with useNoBackupDirectory set is placed in noBackupFilesDir. A
        // null name stays null.
        val helper: SQLiteOpenHelper = if (name != null && config.useNoBackupDirectory) {
          val f = File(Objects.requireNonNull(config.context.noBackupFilesDir), name)
          DatabaseOpenHelper(
            config.context,
            f.absolutePath,
            HelperHolder(28),
            config.callback,
            config.helperFlag
          )
        } else {
          DatabaseOpenHelper(
            config.context,
            config.name,
            HelperHolder(28),
            config.callback,
            config.helperFlag
          )
        }
        // Write-ahead logging is set before the helper is handed out, so callers never see it
        // unset.
        helper.setWriteAheadLoggingEnabled(config.writeAheadLoggingEnabled)
        helper
      }
      12 -> {
        val manager = n as androidx.glance.appwidget.e
        // The check and the creation share one lock, so at most one instance is stored in f. The
        // older "GlanceAppWidgetManager" file is deleted only on that first creation.
        synchronized(androidx.glance.appwidget.e.d) {
          var instance = androidx.glance.appwidget.e.f
          if (instance == null) {
            val oldFile = DataStoreFiles.fileFor(manager.a, "GlanceAppWidgetManager").takeIf(File::exists)
            oldFile?.delete()
            instance = androidx.glance.appwidget.e.e.a(
              manager.a,
              StoreProperties.properties[0]
            ) as androidx.datastore.core.a
            androidx.glance.appwidget.e.f = instance
          }
          instance
        }
      }
      13 -> CoroutineContexts.wrap((n as kotlinx.coroutines.f).I())
      14 ->
        ((n as InputTarget).hostView as View).context
          .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      15 -> {
        val cycler = n as FrameTicker
        val clockStartNs = (cycler.nanoClock.invoke() as Number).toLong()
        val paused = Ref.LongRef()
        val periodNs = Ref.LongRef()
        synchronized(cycler.lock) {
          // The elapsed time and the period are read under one lock, so both come from the same
          // state.
          paused.element = clockStartNs - cycler.startNanos
          // Frame period in nanoseconds with integer division: a frameRate of 60 gives 16_666_666.
          // A frameRate of 0 throws ArithmeticException.
          periodNs.element = 1_000L * 1_000_000L / cycler.frameRate
        }
        kotlinx.coroutines.a.a(
          cycler.scope,
          null,
          null,
          TickJob(
            paused,
            periodNs,
            cycler,
            clockStartNs,
            null
          ),
          3,
          null
        )
        Unit
      }
      // True when g() is false or when k() is true.
      16 -> (n as androidx.room.j).a.let { !it.g() || it.k() }
      17 -> (n as androidx.compose.foundation.lazy.d).g().n
      18 -> BaseInputConnection((n as InputViewOwner).view, false)
      19 -> DraggableStates.create((n as DragSource).handler()) as DraggableStateImpl
      20 -> {
        val param = n as DriverOpenRequest
        val db = param.driver.openHelper as androidx.sqlite.db.b
        val pathBefore = db.databaseName
        val pathAfter = param.fileName
        // A null databaseName means an in-memory driver. Only ":memory:" is accepted then.
        if (pathBefore == null) {
          if (pathAfter != ":memory:") {
            Failures.invalidArgument(
              CommonHelpers.concat(
                "This driver is configured to open an in-memory database but a file-based named '",
                pathAfter,
                "' was requested."
              )
            )
            return null
          }
        } else if (pathBefore != pathAfter && pathBefore.substringAfterLast('/') != pathAfter.substringAfterLast('/')) {
          Checks.failWithParts(
            "This driver is configured to open a database named '",
            db.databaseName,
            "' but '",
            pathAfter,
            "' was requested."
          )
          return null
        }
        SupportConnection(db.D())
      }
      21 -> (n as Runnable).run()
      22 -> (n as Callable<*>).call()
      23 -> {
        val pair = n as SavedValueHolder
        val workDefinition = pair.saver
        val value = pair.current
        // Fails when current is still null, because the producer needs a value.
        if (value != null) {
          (workDefinition.producer as (SavedValueHolder, Any) -> Any?)(pair, value)
        } else {
          Checks.failWith("Value should be initialized")
          return null
        }
      }
      24 -> {
        val entry = n as SaverOwner
        val value = entry.saver
        if (value != null) {
          // The saver writes into a bundle built from an empty map
          val snapshot = emptyMap<String, Any?>()
          val animationArray = snapshot.map { (key, value) ->
            key to value
          }.toTypedArray()
          val bundle: Bundle = BundleFactory.fromPairs(*animationArray)
          value.saveTo(bundle)

          // An empty bundle counts as no saved state
          if (!bundle.isEmpty) bundle else null
        } else {
          null
        }
      }
      25 -> (n as SchedulerOwner).let {
        it.scheduler().post(OwnerTask(it))
        Unit
      }
      26 -> (n as ContextNode).let { entry ->
        val snapshot = SharedUtils.readLocal(
          entry,
          NodeLocals.snapshotKey
        ) as ContextSnapshot?
        entry.snapshot = snapshot
        entry.state = snapshot?.let { cfg -> ContextState(cfg.context, cfg.metrics, cfg.packed) }
        Unit
      }
      27 -> {
        val interrupt = n as androidx.compose.runtime.j0
        val offsetNs = GeometryDefaults.defaultValue
        val invalidation = interrupt.value as androidx.compose.ui.geometry.b
        invalidation
      }
      28 -> n
      else -> (n as SizedBrushNode).let { nc ->
        val value = nc.sizeState.value as androidx.compose.ui.geometry.c
        // The brush value is produced only when the size passes both checks. Otherwise the result
        // is null.
        if (value.a != 9205357640488583168L && !androidx.compose.ui.geometry.c.d(value.a)) {
          (nc.brush as ValueBrush).brushValue
        } else {
          null
        }
      }
    }
  }
}
