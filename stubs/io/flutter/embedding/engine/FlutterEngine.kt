// Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterEngine): no Dart VM, only the
// messenger that the channels use.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Ignores context, which Flutter's engine uses.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
