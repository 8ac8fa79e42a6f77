/*
 * Defines the samples kept in the black box. Each sample records one measurement together with the
 * time it occurred. Because they share TimeOccurred, samples of any kind can be handled by their
 * time alone. All are Serializable, so a BlackBox can travel inside a serialized ShakeReport.
 */
package com.syvinor.shake.internal.domain.models

import java.io.Serializable

/** A sample taken at a time, in TimeUtils' format. */
interface TimeOccurred {
    val timeOccurred: String
}

class MemoryUsage(val usedMemory: Long, override val timeOccurred: String) : TimeOccurred, Serializable

class AppMemoryUsage(val usedMemory: Long, override val timeOccurred: String) : TimeOccurred, Serializable

class DiskUsage(val usedSpace: Long, override val timeOccurred: String) : TimeOccurred, Serializable

class BatteryUsage(val status: String, val level: Int, override val timeOccurred: String) : TimeOccurred, Serializable

class NetworkUsage(val type: String, val ssid: String, override val timeOccurred: String) : TimeOccurred, Serializable

class Orientation(val orientation: String, override val timeOccurred: String) : TimeOccurred, Serializable

/** The last minute of usage samples, taken when a report is built. */
class BlackBox(
    val memoryUsages: List<MemoryUsage>,
    val appMemoryUsages: List<AppMemoryUsage>,
    val diskUsages: List<DiskUsage>,
    val batteryUsages: List<BatteryUsage>,
    val networkUsages: List<NetworkUsage>,
    val orientations: List<Orientation>
) : Serializable
