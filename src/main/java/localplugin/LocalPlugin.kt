/*
 * A Flutter plugin whose attach and detach callbacks do no work.
 */
package localplugin

import io.flutter.embedding.engine.plugins.FlutterPlugin

class LocalPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
