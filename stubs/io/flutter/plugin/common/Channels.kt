// Stand-in for the Flutter engine's platform channel API (io.flutter.plugin.common), which is not
// served by any registry. It keeps the real signatures that the app calls. The engine and its Dart
// side can't run here: the messenger only keeps each channel's handler under the channel's name,
// and the host (the example and the tests) calls that handler in-process, as Dart would, without
// the binary codec.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = mutableMapOf<String, Any>()

    internal fun register(name: String, handler: Any?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, unlike Flutter's MethodCall, which throws
     * ClassCastException for them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.register(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.register(name, handler)
}
