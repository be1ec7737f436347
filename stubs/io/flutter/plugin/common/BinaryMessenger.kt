// Stand-in for Flutter's BinaryMessenger. Calls pass as objects, with no codec: each channel name
// maps to the handler registered on it, and send() is where the Dart side's call comes in.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Delivers a call from the Dart side; a channel without a handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
