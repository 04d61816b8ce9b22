package cash.synapz.app

import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log

// Watches the screen-share MediaProjection held by the WebRTC plugin and tells Dart with a
// shareEnded event when it stops, whoever stopped it.
object ScreenWatch {
    private const val TAG = "ScreenWatch"
    private var watched: MediaProjection? = null

    fun watch(): Boolean {
        val projection = find() ?: return false
        if (projection == watched) return true
        // Failing to unregister from the old projection is ignored; the new one is still
        // registered.
        try { watched?.unregisterCallback(stopped) } catch (e: Exception) { }
        try {
            projection.registerCallback(stopped, Handler(Looper.getMainLooper()))
            watched = projection
            return true
        } catch (e: Exception) {
            Log.w(TAG, "watch", e)
            return false
        }
    }

    // Runs on the main thread when the watched projection stops.
    private val stopped = object : MediaProjection.Callback() {
        override fun onStop() {
            // Forget the stopped projection so the next watch() registers again.
            watched = null
            CallBridge.send("shareEnded", null)
        }
    }

    // Reads a field by name, searching the class and its superclasses.
    private fun read(target: Any?, name: String): Any? {
        // A null target yields null, so the chained reads below collapse to null when any link is
        // missing.
        var type: Class<*>? = target?.javaClass ?: return null
        while (type != null) {
            try {
                val field = type.getDeclaredField(name)
                field.isAccessible = true
                return field.get(target)
            } catch (e: NoSuchFieldException) {
                // Only a missing field moves up to the superclass; other reflection errors
                // propagate to find().
                type = type.superclass
            }
        }
        return null
    }

    // Digs the screen-capture MediaProjection out of the WebRTC plugin's private fields by
    // reflection; any failure yields null.
    private fun find(): MediaProjection? {
        try {
            val factory = Class.forName("com.cloudwebrtc.webrtc.FlutterWebRTCPlugin")
                    .getField("sharedSingleton").get(null)
            val handler = read(factory, "methodCallHandler")
            val user = read(handler, "getUserMediaImpl")
            val capturers = read(user, "mVideoCapturers") as? Map<*, *> ?: return null
            for (capturer in capturers.values) {
                // Non-screen capturers are skipped; the first screen capturer with a projection
                // wins.
                if (read(capturer, "isScreenCapture") != true) continue
                return read(read(capturer, "capturer"), "mediaProjection") as? MediaProjection ?: continue
            }
        } catch (e: Throwable) { Log.w(TAG, "find", e) }
        return null
    }
}
