// Stand-in for Flutter's FlutterActivity: creates the engine in onCreate and configures it there,
// cleans it up in onDestroy. Configuring registers the app's plugins, here the WebRTC stand-in.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        FlutterWebRTCPlugin(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
    }

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        super.onDestroy()
    }
}
