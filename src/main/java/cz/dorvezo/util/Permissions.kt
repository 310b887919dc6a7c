/*
 * Routes runtime permission requests through the activity held in the companion. Each constant's
 * ordinal is its request code, so the result that the activity forwards finds its constant again.
 * A permission that is already granted answers at once; otherwise the callback waits on the
 * constant until onRequestPermissionsResult reports once and clears it.
 */
package cz.dorvezo.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import cz.dorvezo.libsoftphone.permission.Permission

enum class Permissions(private val permission: String) {
    CAMERA(Manifest.permission.CAMERA);

    private var callback: ((Permissions, Permission.Status) -> Unit)? = null

    fun request(callback: (Permissions, Permission.Status) -> Unit) {
        val activity = activity ?: return
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(this, Permission.Status.Granted)
        } else {
            // There is one callback per constant, so a second request made before the result
            // replaces the first.
            this.callback = callback
            ActivityCompat.requestPermissions(activity, arrayOf(permission), ordinal)
        }
    }

    companion object {
        var activity: Activity? = null

        fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
            val permission = values().getOrNull(requestCode) ?: return
            // An empty result array, as after an interrupted request, counts as Denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            permission.callback?.invoke(permission, if (granted) Permission.Status.Granted else Permission.Status.Denied)
            permission.callback = null
        }
    }
}
