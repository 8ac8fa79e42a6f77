// Stand-in for Flutter's engine (not served): holds the registered plugins and the messenger
// that channels use. It runs no Dart code.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor.getBinaryMessenger()));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Detaches every plugin, newest first. */
    public void destroy() {
        plugins.removeAll();
    }

    public static class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }

    public static class PluginRegistry {
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final List<FlutterPlugin> plugins = new ArrayList<>();

        PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        /**
         * This stub adds and attaches a plugin even when one of its class is already registered.
         * Flutter's engine instead logs a warning and skips a plugin whose class it already has.
         */
        public void add(FlutterPlugin plugin) {
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
        }

        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            for (FlutterPlugin plugin : plugins) {
                if (pluginClass.isInstance(plugin)) {
                    return true;
                }
            }
            return false;
        }

        void removeAll() {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                plugins.remove(i).onDetachedFromEngine(binding);
            }
        }
    }
}
