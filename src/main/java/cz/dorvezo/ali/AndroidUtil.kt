/*
 * Holds the application context and wraps common Android calls on it; App.onCreate must assign
 * context before any other member is used, or the lateinit read throws.
 */
package cz.dorvezo.ali

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat

object AndroidUtil {
    lateinit var context: Context

    /**
     * Each read builds a new Handler bound to the main looper.
     */
    val handler get() = Handler(Looper.getMainLooper())

    fun getColor(resId: Int) = ContextCompat.getColor(context, resId)

    fun getAssets(): AssetManager = context.assets

    fun toast(long: Boolean, resId: Int) = toast(long, context.getString(resId))

    fun toast(long: Boolean, text: String?) =
        Toast.makeText(context, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

class Json(val value: Any?)

class Log(val type: Class<*>)
