/*
 * Reads the current window's insets from the WindowManager's current window metrics and wraps them
 * as WindowInsetsCompat, passing no view.
 */
package app.insets

import android.content.Context
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat

object WindowInsetsHelper {

    fun currentWindowInsets(context: Context): WindowInsetsCompat {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val windowInsets = wm.currentWindowMetrics.windowInsets
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null)
    }
}
