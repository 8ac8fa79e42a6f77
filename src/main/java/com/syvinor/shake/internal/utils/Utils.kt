/*
 * Static helpers used across the SDK. They turn UTC timestamps into text and back, read and write
 * booleans and strings in one private preferences file, keep lists there as Gson JSON, copy files,
 * look up media paths, and check permissions against the session's context. StorageUtils stores
 * through PreferenceUtils, so saveList and loadList must use the same key and element class for a
 * list to come back.
 */
package com.syvinor.shake.internal.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syvinor.shake.internal.ShakeSession
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

object TimeUtils {
    /** Timestamps are UTC, e.g. 2024-05-01T10:15:30.250Z, so they sort as text. */
    private fun iso() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        // The 'Z' in the pattern is literal text, so the zone must be UTC for it to be true.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * A new formatter is built per call, because SimpleDateFormat keeps mutable state between
     * uses.
     */
    @JvmStatic
    fun getCurrentTime(): String = iso().format(Date())

    /**
     * Text must match the ISO pattern or parse throws, for example 2024-05-01T10:15:30.250Z gives
     * 1714558530250.
     */
    @JvmStatic
    fun toMillis(timestamp: String): Long = iso().parse(timestamp)!!.time

    /** A timestamp as a person reads it, in the device's zone. */
    @JvmStatic
    fun format(timestamp: String): String =
        SimpleDateFormat("dd MMM yyyy, HH:mm:ss.SSS", Locale.getDefault()).format(Date(toMillis(timestamp)))

    /** The current time for a file name. */
    @JvmStatic
    fun now(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
}

object StringUtils {
    /**
     * True for both null and "".
     */
    @JvmStatic
    fun isEmpty(value: String?) = value.isNullOrEmpty()
}

object PreferenceUtils {
    private fun preferences(context: Context) = context.getSharedPreferences("shake_sdk", Context.MODE_PRIVATE)

    /**
     * A missing key reads as false.
     */
    @JvmStatic
    fun getBoolean(context: Context, key: String) = preferences(context).getBoolean(key, false)

    /**
     * apply() writes to disk in the background, and the new value is visible to reads at once.
     */
    @JvmStatic
    fun putBoolean(context: Context, key: String, value: Boolean) = preferences(context).edit().putBoolean(key, value).apply()

    /**
     * A missing key reads as null.
     */
    @JvmStatic
    fun getString(context: Context, key: String): String? = preferences(context).getString(key, null)

    /**
     * Putting a null string removes the key.
     */
    @JvmStatic
    fun putString(context: Context, key: String, value: String?) = preferences(context).edit().putString(key, value).apply()
}

/** Lists kept across starts as JSON in the preferences. */
object StorageUtils {
    private val gson = Gson()

    @JvmStatic
    fun saveList(context: Context, list: List<*>, key: String) = PreferenceUtils.putString(context, key, gson.toJson(list))

    @JvmStatic
    fun <T> loadList(context: Context, key: String, type: Class<T>): CopyOnWriteArrayList<T> {
        // With nothing stored, the result is an empty list.
        val json = PreferenceUtils.getString(context, key) ?: return CopyOnWriteArrayList()
        // The parameterized type makes Gson build elements of the given class instead of generic
        // maps. The copy into a CopyOnWriteArrayList lets callers iterate while others add.
        return CopyOnWriteArrayList(gson.fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, type).type))
    }
}

object FileUtils {
    /** Copies source over target; with deleteSource the source is removed afterwards. */
    @JvmStatic
    fun copyFile(source: File, target: File, deleteSource: Boolean) {
        // Overwrites any existing target. It throws if the source is missing, and then nothing is
        // deleted.
        source.copyTo(target, overwrite = true)
        if (deleteSource) source.delete()
    }

    /**
     * The text after the last dot, or "" when the name has none.
     */
    @JvmStatic
    fun getExtension(file: File) = file.extension

    /** The file path the media store keeps for a content URI, or null. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getPathFromUri(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            // Reads the first row's DATA column. Null when there are no rows or the query returns
            // no cursor. use closes the cursor.
            if (it.moveToFirst()) it.getString(0) else null
        }
}

object PermissionUtils {
    /**
     * With no session context the comparison is false, so the permission counts as not granted.
     */
    @JvmStatic
    fun isGranted(permission: String) =
        ShakeSession.getContext()?.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
