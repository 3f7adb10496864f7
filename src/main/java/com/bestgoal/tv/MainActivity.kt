/*
 * Registers one Flutter method channel for each name in CHANNELS on the engine's messenger. Each
 * channel is answered by a MainMethodHandler, which is given this activity and the channel's
 * position in the list.
 */
package com.bestgoal.tv

import app.channel.MainMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Channel i is served by the handler of callType i.
        CHANNELS.forEachIndexed { callType, name ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
                .setMethodCallHandler(MainMethodHandler(this, callType))
        }
    }

    companion object {
        /**
         * Order is significant: a name's index is the callType its handler receives, so inserting
         * or reordering entries changes which handler serves each channel.
         */
        val CHANNELS = listOf(
            "com.bestgoal.tv/url",
            "com.bestgoal.tv/settings",
            "com.bestgoal.tv/player",
            "com.bestgoal.tv/install",
            "com.bestgoal.tv/app_info",
            "com.bestgoal.tv/temp_dir",
        )
    }
}
