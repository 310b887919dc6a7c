/*
 * Hides or shows every task of this app in the recents screen, through ActivityManager's app
 * tasks.
 */
package cz.dorvezo.softphone.util

import android.app.ActivityManager
import android.content.Context

object Utils {
    fun setExcludeFromRecents(context: Context, exclude: Boolean) =
        context.getSystemService(ActivityManager::class.java).appTasks.forEach { it.setExcludeFromRecents(exclude) }
}
