// Stand-in for Flutter's BinaryMessenger: carries method calls between the channels' handlers and
// Dart's side, in this process and without encoding.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart's side: receives each call that a channel invokes, with the channel's name. */
    var dart: ((String, MethodCall) -> Unit)? = null

    /** Dart calls a channel method; notImplemented where the channel has no handler. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}
