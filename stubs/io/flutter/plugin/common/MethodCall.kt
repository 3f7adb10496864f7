// Stand-in for Flutter's embedding (no registry here serves it): a method call from the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
