/*
 * Runs one asynchronous request taken from the worker by checking its request kinds in a fixed
 * order. Most kinds name a class that is created by reflection and called only if it is the
 * expected callback type; any other class is quietly skipped. The callback and bundle kinds carry
 * raw bytes that are unmarshalled through a Parcel into a Bundle before use. Every kind except a
 * rejected callback class ends at the same final return.
 */
package unnamed

import android.os.Bundle
import android.os.Parcel
import androidx.glance.appwidget.AsyncRequestWorker
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallbackBroadcastReceiver

class AsyncRequestRunner(private val worker: AsyncRequestWorker) {

  /**
   * The when takes only the first true check, so a request with several kinds set is handled as
   * ids batch, then ids list, keyed, callback, manager task and bundle, in that order.
   */
  suspend fun run(scope: kotlinx.coroutines.f): Any? {
    val request = worker.h
    when {
      // An unknown class name or a class with no no-argument constructor throws from reflection
      // and ends run with that exception; a wrong type only makes the as? cast yield null.
      request.hasIdsBatch() -> request.getIdsBatch().let { proto ->
        val instance = Class.forName(proto.getClassName())
          .getDeclaredConstructor()
          .newInstance()
        (instance as? androidx.glance.appwidget.f)?.let { cb ->
          cb.d(scope, worker.a(), proto.getIds().toIntArray())
        }
      }
      request.hasIdsList() -> request.getIdsList().let { proto ->
        val instance = Class.forName(proto.getClassName())
          .getDeclaredConstructor()
          .newInstance()
        (instance as? androidx.glance.appwidget.f)?.let { cb ->
          cb.a(scope, worker.a(), proto.getIds().toIntArray())
        }
      }
      // The keyed kind is the only one that passes a single widget id with a key, not an id array.
      request.hasKeyed() -> request.getKeyed().let { proto ->
        val instance = Class.forName(proto.getClassName())
          .getDeclaredConstructor()
          .newInstance()
        (instance as? androidx.glance.appwidget.f)?.let { cb ->
          cb.b(scope, worker.a(), proto.getWidgetId(), proto.getKey())
        }
      }
      request.hasCallback() -> request.getCallback().let { proto ->
        val context = worker.a()
        val action = proto.getCallbackClass()
        val args = proto.getPayload()
        val size = args.size()
        val bytes: ByteArray
        // An empty payload reuses the shared empty array instead of allocating; otherwise exactly
        // size bytes are copied out.
        if (size == 0) {
          bytes = ByteArrays.EMPTY
        } else {
          bytes = ByteArray(size)
          args.copyInto(size, bytes)
        }
        ActionCallbackBroadcastReceiver.a
        val parcel = Parcel.obtain()
        // unmarshall leaves the read position at the end of the data, so it is reset to 0 or
        // createFromParcel would read nothing.
        parcel.unmarshall(bytes, 0, bytes.size)
        parcel.setDataPosition(0)
        val bundle = Bundle.CREATOR.createFromParcel(parcel)
        // The Parcel is recycled as soon as the Bundle is built and must not be read after this.
        parcel.recycle()
        val params = ParamsConverter.fromBundle(bundle)
        val callbackClass = Class.forName(action)
        // The type is checked before the constructor runs, so a class that does not implement
        // CallbackContract is never created; that path reports an invalid state and returns null.
        if (CallbackContract::class.java.isAssignableFrom(callbackClass)) {
          val instance = callbackClass.getDeclaredConstructor().newInstance()
          CommonHelpers.acceptInstance(instance)
          (instance as CallbackContract).onAction(context, GlanceAppWidgetManager(context).getGlanceIdBy(proto.getWidgetId()), params)
        } else {
          Failures.invalidState("Provided class must implement ActionCallback.")
          return null
        }
      }
      request.hasManagerTask() -> androidx.glance.appwidget.e(worker.a())
        .a()
      // Here the payload is decoded only after the instance passes the type check, so a wrong
      // class costs no parsing.
      request.hasBundle() -> request.getBundle().let { proto ->
        val instance = Class.forName(proto.getClassName())
          .getDeclaredConstructor()
          .newInstance()
        (instance as? androidx.glance.appwidget.f)?.let { cb ->
          val context = worker.a()
          val widgetId = proto.getWidgetId()
          val payload = proto.getPayload()
          val size = payload.size()
          val bytes: ByteArray
          if (size == 0) {
            bytes = ByteArrays.EMPTY
          } else {
            bytes = ByteArray(size)
            payload.copyInto(size, bytes)
          }
          val parcel = Parcel.obtain()
          parcel.unmarshall(bytes, 0, bytes.size)
          parcel.setDataPosition(0)
          val bundle = Bundle.CREATOR.createFromParcel(parcel)
          parcel.recycle()
          cb.c(scope, context, widgetId, bundle)
        }
      }
    }
    return androidx.work.g.a.b()
  }
}
