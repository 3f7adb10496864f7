// Stand-in for Flutter's embedding (no registry here serves it): runs no Dart, only holds the
// messenger that the channels share.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
