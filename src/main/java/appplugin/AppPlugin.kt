/*
 * A Flutter plugin whose attach and detach callbacks are both empty.
 */
package appplugin

import io.flutter.embedding.engine.plugins.FlutterPlugin

class AppPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
