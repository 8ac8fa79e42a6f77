/*
 * A Flutter plugin that holds a Segment Analytics instance and does nothing when attached to or
 * detached from the engine.
 */
package analytics

import com.segment.analytics.kotlin.core.Analytics
import io.flutter.embedding.engine.plugins.FlutterPlugin

class AnalyticsPlugin(val analytics: Analytics) : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
