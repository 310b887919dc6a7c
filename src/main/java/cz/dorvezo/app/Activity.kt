/*
 * Base activity that adds a theming hook, tracks whether it is resumed and passes permission
 * results to Permissions.
 */
package cz.dorvezo.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.dorvezo.util.Permissions

open class Activity : AppCompatActivity() {
    var isActivityResumed = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because this runs inside super.onCreate, a subclass's override runs before the rest of
        // that subclass's own onCreate.
        onThemed()
    }

    open fun onThemed() {}

    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        // Each resumed activity replaces the one Permissions holds, so it always refers to the
        // most recently resumed activity.
        Permissions.activity = this
    }

    override fun onPause() {
        isActivityResumed = false
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Permissions.onRequestPermissionsResult(requestCode, grantResults)
    }
}
