/*
 * A single function object whose behaviour is picked by the mode byte; each mode casts arg to its
 * own type and returns or runs something built from it. The modes cover Room transactions and
 * helper setup, lazy and saved values, Glance data store creation, frame ticking, input services
 * and brush values. Modes that return Unit are used only for their side effects. Any mode not
 * listed, above 28 or negative, takes the sized-brush branch.
 */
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

class ValueProducer(val arg: Any?, val mode: Byte) : () -> Any? {

  /**
   * Fixes mode 2, the brush-value branch, and does not use the Long.
   */
  constructor(source: BrushSource, ignored: Long) : this(source, 2)

  override fun invoke(): Any? {
    // If arg does not match the type the mode expects, the cast throws ClassCastException.
    return when (mode.toInt()) {
      0 -> {
        RoomTransactionRunner.runTask(arg as TransactionTask)
        Unit
      }
      1 -> (arg as LazyValueHolder).computeValue()
      2 -> ((arg as BrushSource) as ValueBrush).brushValue
      3 -> {
        (arg as DeferredInitializer).pending.value
        Unit
      }
      4 -> arg as StoredValue
      5 -> OffsetItem(arg as ItemSource, 0f)
      6 -> (arg as DeferredProvider).obtain()
      // Reads the third element, so a list with fewer than three items throws
      // IndexOutOfBoundsException.
      7 -> (arg as List<*>).get(2) as Int
      8 -> (arg as ClosableResource).close()
      9 -> {
        androidx.compose.material3.v.a
        (arg as (Boolean) -> Unit)(false)
        Unit
      }
      10 -> {
        val file = arg as File
        // The absolute path is the key, so the file must resolve to the same path it was
        // registered under.
        synchronized(ActiveFileRegistry.pathsLock) { ActiveFileRegistry.activePaths.remove(file.absolutePath) }
        Unit
      }
      11 -> {
        val config = arg as OpenHelperConfig
        val name = config.name
        // The no-backup directory is used only when there is a name and useNoBackupDirectory is
        // set; otherwise config.name is passed unchanged, even when null.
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
        // Write-ahead logging is set before the helper is returned, so it is in effect before the
        // first open.
        helper.setWriteAheadLoggingEnabled(config.writeAheadLoggingEnabled)
        helper
      }
      12 -> {
        val manager = arg as androidx.glance.appwidget.e
        // Creation happens under the lock: the first caller deletes any existing
        // GlanceAppWidgetManager file and builds the store, and later callers get the cached
        // instance.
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
      13 -> CoroutineContexts.wrap((arg as kotlinx.coroutines.f).I())
      14 ->
        ((arg as InputTarget).hostView as View).context
          .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      15 -> {
        val cycler = arg as FrameTicker
        // Both values are read under the lock so they match the same frameRate and startNanos. The
        // division is integral: 60 frames per second gives 1_000_000_000 / 60 = 16_666_666 ns, and
        // a frameRate of 0 throws ArithmeticException.
        val clockStartNs = (cycler.nanoClock.invoke() as Number).toLong()
        val paused = Ref.LongRef()
        val periodNs = Ref.LongRef()
        synchronized(cycler.lock) {
          paused.element = clockStartNs - cycler.startNanos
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
      16 -> (arg as androidx.room.j).a.let { !it.g() || it.k() }
      17 -> (arg as androidx.compose.foundation.lazy.d).g().n
      18 -> BaseInputConnection((arg as InputViewOwner).view, false)
      19 -> DraggableStates.create((arg as DragSource).handler()) as DraggableStateImpl
      20 -> {
        val request = arg as DriverOpenRequest
        val db = request.driver.openHelper as androidx.sqlite.db.b
        val configuredName = db.databaseName
        val requestedName = request.fileName
        // For example, configured null with ":memory:" requested passes. Configured "/data/app.db"
        // with "app.db" requested passes, because only the text after the last '/' is compared.
        // Configured "a.db" with "b.db" requested fails.
        if (configuredName == null) {
          if (requestedName != ":memory:") {
            Failures.invalidArgument(
              CommonHelpers.concat(
                "This driver is configured to open an in-memory database but a file-based named '",
                requestedName,
                "' was requested."
              )
            )
            return null
          }
        } else if (configuredName != requestedName && configuredName.substringAfterLast('/') != requestedName.substringAfterLast('/')) {
          Checks.failWithParts(
            "This driver is configured to open a database named '",
            db.databaseName,
            "' but '",
            requestedName,
            "' was requested."
          )
          return null
        }
        SupportConnection(db.D())
      }
      21 -> (arg as Runnable).run()
      22 -> (arg as Callable<*>).call()
      23 -> {
        val holder = arg as SavedValueHolder
        val saver = holder.saver
        val value = holder.current
        // A null current value fails here instead of calling the producer, so the producer is only
        // ever given an initialized value.
        if (value != null) {
          (saver.producer as (SavedValueHolder, Any) -> Any?)(holder, value)
        } else {
          Checks.failWith("Value should be initialized")
          return null
        }
      }
      24 -> {
        val owner = arg as SaverOwner
        val saver = owner.saver
        if (saver != null) {
          // The saver writes into a bundle built from an empty map
          val snapshot = emptyMap<String, Any?>()
          // Mapping an empty map gives no pairs, so the bundle starts empty and holds only what
          // saveTo writes.
          val pairs = snapshot.map { (key, value) ->
            key to value
          }.toTypedArray()
          val bundle: Bundle = BundleFactory.fromPairs(*pairs)
          saver.saveTo(bundle)

          // An empty bundle counts as no saved state
          if (!bundle.isEmpty) bundle else null
        } else {
          null
        }
      }
      25 -> (arg as SchedulerOwner).let {
        // The OwnerTask is posted, not run inline, so its work happens later on the owner's
        // scheduler.
        it.scheduler().post(OwnerTask(it))
        Unit
      }
      26 -> (arg as ContextNode).let { entry ->
        val snapshot = SharedUtils.readLocal(
          entry,
          NodeLocals.snapshotKey
        ) as ContextSnapshot?
        entry.snapshot = snapshot
        // state follows snapshot, so a null snapshot clears both fields.
        entry.state = snapshot?.let { cfg -> ContextState(cfg.context, cfg.metrics, cfg.packed) }
        Unit
      }
      27 -> {
        val state = arg as androidx.compose.runtime.j0
        val offsetNs = GeometryDefaults.defaultValue
        state.value as androidx.compose.ui.geometry.b
      }
      // Mode 28 returns arg unchanged.
      28 -> arg
      else -> (arg as SizedBrushNode).let { node ->
        val value = node.sizeState.value as androidx.compose.ui.geometry.c
        // The brush value is computed only for a size that is neither the sentinel constant nor
        // rejected by the check; otherwise the result is null.
        if (value.a != 9205357640488583168L && !androidx.compose.ui.geometry.c.d(value.a)) {
          (node.brush as ValueBrush).brushValue
        } else {
          null
        }
      }
    }
  }
}
