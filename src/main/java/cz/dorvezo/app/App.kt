/*
 * Stores the application context in AndroidUtil as the process starts.
 */
package cz.dorvezo.app

import android.app.Application
import cz.dorvezo.ali.AndroidUtil

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidUtil.context = this
    }
}
