/*
 * Logs under the "App" tag. report() writes at warning level, not error.
 */
package logging

import android.util.Log

object AppLogger {
    private const val TAG = "App"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String, error: Throwable?) {
        Log.e(TAG, message, error)
    }

    /** A handled error that is worth reporting. */
    fun report(error: Throwable, message: String) {
        Log.w(TAG, message, error)
    }
}
