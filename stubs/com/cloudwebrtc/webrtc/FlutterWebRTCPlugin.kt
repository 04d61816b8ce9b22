// Stand-in for the WebRTC plugin: holds a screen capture's MediaProjection in the fields that
// ScreenWatch reads by reflection, and starts one when Dart calls getDisplayMedia on its channel.
// The projection's IMediaProjection stands in for the system's: stopping it tells its callbacks.
package com.cloudwebrtc.webrtc

import android.content.Context
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterWebRTCPlugin(context: Context, messenger: BinaryMessenger) {
    val methodCallHandler = MethodCallHandlerImpl(context)

    init {
        sharedSingleton = this
        MethodChannel(messenger, "FlutterWebRTC.Method").setMethodCallHandler(methodCallHandler)
    }

    companion object {
        @JvmField var sharedSingleton: FlutterWebRTCPlugin? = null
    }
}

class MethodCallHandlerImpl(private val context: Context) : MethodChannel.MethodCallHandler {
    val getUserMediaImpl = GetUserMediaImpl()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "getDisplayMedia") return result.notImplemented()
        val projection = MediaProjection(context, object : IMediaProjection.Default() {
            private var callback: IMediaProjectionCallback? = null

            override fun start(callback: IMediaProjectionCallback) {
                this.callback = callback
            }

            override fun stop() {
                callback?.onStop()
            }
        })
        val id = "screen" + getUserMediaImpl.mVideoCapturers.size
        getUserMediaImpl.mVideoCapturers[id] = VideoCapturerInfo(true, ScreenCapturerAndroid(projection))
        // A stopped capture is disposed of.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                getUserMediaImpl.mVideoCapturers.remove(id)
            }
        }, Handler(Looper.getMainLooper()))
        result.success(id)
    }
}

class GetUserMediaImpl {
    val mVideoCapturers = LinkedHashMap<String, VideoCapturerInfo>()
}

class VideoCapturerInfo(val isScreenCapture: Boolean, val capturer: Any)

class ScreenCapturerAndroid(val mediaProjection: MediaProjection)
