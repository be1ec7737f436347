// Stand-in for Flutter's FlutterEngine: only the Dart executor's messenger, through which channels talk.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
